import java.io.IOException;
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
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class CourseCanvas extends Canvas implements Runnable {
   public static GolfMIDlet game;
   private static boolean started;
   public static Thread gameThread;
   private static byte[] keyActions;
   private static int keyBits;
   private static int heldKeys;
   private static int newPress;
   private static int pendingPress;
   // Key sequences, seven ints per entry: progress, enabled flag, then key patterns ended by -1
   private static int[] keyComboTable = {0, 1, 291, 304, 308, 310, -1, 0, 0, 291, 298, 512, 512, -1, 0, 0, 291, 313, 313, -1, -1,
         0, 0, 291, 313, 312, -1, -1, 0, 0, 291, 313, 311, -1, -1, 0, 0, 298, 291, -1, -1, -1, 0, 0, 291, 313, 310,
         -1, -1, 0, 0, 291, 313, 309, -1, -1, 0, 1, 291, 311, 307, -1, -1};
   private static int[] keyComboActive = new int[9];
   private static int[] keyArgs = new int[9];
   private static int loadStep;
   private static int loadFlags;
   private static int modeAfterLoad;
   private static int loadSet;
   public static int pageAfterLoad = -1;
   public static int loadError;
   public static int currentStage;
   public static int modeId;
   private static boolean paused;
   public static boolean commandPending;
   public static int currentCommand = -1;
   private static long startTime;
   private static int currentTick;
   public static int uptime;
   private static long frameStart;
   public static long frameDelta;
   public static int mode;
   public static int screenTicks;
   public static int arcadeState;
   public static int stateTicks;
   public static int[] counters;
   public static int[] gameState;
   public static int[][] playerStats;
   private static Image spriteSheet;
   private static byte[] spriteSheetFrames;
   private static Image[] characterImages;
   private static byte[][] characterFrames;
   private static short[] spriteFrames;
   private static int counter;
   public static String moreGamesUrl;
   public static int hasMoreGamesUrl;
   public static String[] soundNames;
   public static byte[] soundTypes;
   private static short[][] tileHeadIndex;
   private static short[] tileEntries;
   private static int[][] gridTable;
   private static int gridTableCount;
   private static int[] ballState;
   private static int[] aimLine;
   private static byte[] holeData;
   private static int spiralAngle;
   private static int spiralSpin;
   private static int spiralRadius;
   private static int spiralCenterX;
   private static int spiralCenterY;
   private static int capturedWarp;
   private static int mapWidth;
   private static int mapHeight;
   private static short[] tileFlags;
   private static int[] particleData;
   private static int particleCount;
   private static int golfState;
   private static int playPhase;
   private static short[][] cabinets;
   private static int cabinetCount;
   private static int[][] coins;
   private static int coinCount;
   private static int[] warps;
   private static short warpCount;
   private static short bounceCount;
   private static int[] config;
   private static short[] scorePopups;
   private static short scorePopupLength;
   private static short[] bonusItems;
   private static short bonusItemCount;
   private static short[] bumpers;
   private static short bumperDataLength;
   private static byte[][] flyByPath;
   private static int flyByLength;
   private static int flyByIndex;
   public static int speedRetention = 63488;
   public static int maxPower = 5120;
   public static int colorBlue = 110;
   private static int[] dirOffsets = {0, -1, 0, 1};
   private static int[][] candidates;
   private static int candidateCount;
   public static int eventTicks;
   private static int phaseTicks;
   private static byte[] shotPlans;
   private static int shotPlanLength;
   private static short[] decorationData;
   private static short decorationDataLength;
   private static short dustPhase;
   private static int mapTopY;
   private static int mapBottomY;
   private static byte[] spaceBytes;
   private static short[] spaceShorts;
   private static int[] starColors;
   private static String resourcePath = "/gx.cat";
   private static int[] mazeState;
   private static int[] digState;
   private static byte[] digTiles;
   private static int[] craneState;
   private static float[] cameraVector;
   private static float[] cameraMatrix;
   private static float[] worldToCamera;
   private static float cameraYaw;
   private static float cameraPitch;
   private static float cameraDistance;
   private static float[] cameraPos;
   private static float[] prevCameraPos;
   private static float prevYaw;
   private static float prevPitch;
   private static float prevDistance;
   private static boolean resetCamera;
   private static boolean followTarget;
   private static float smoothing;
   private static float yawStep;
   private static float pitchStep;
   private static float[][][] cameraKeyframes;
   private static int cameraStep;
   private static int prevCameraStep;
   private static int cameraSet;
   private static int lastCameraStep;
   private static int lastCameraSet;
   private static int cooldown;
   private static boolean autoSelectCamera;
   private static int nearestNode;
   private static float[] freeLookPos;
   private static boolean lookKeyHeld;
   private static float savedPitch;
   private static float savedYaw;
   private static float yawOffset;
   private static float zoomOffset;
   private static boolean cameraAdjusted;
   private static float fovTan;
   private static float focalX;
   private static float focalY;
   private static short[] atanTable;
   private static boolean assetsLoaded;
   private static float[][] courseBounds;
   private static float[] roomOffset;
   private static float[] courseOrigin;
   private static int[][][] tileGrid;
   private static int[] tileAngles;
   private static float[][] obstacleRecords;
   private static int objectCount;
   private static int sceneLevel;
   private static float[] ballPos;
   private static float[] ballGroundPos;
   private static float[] holePos;
   private static int[] hazardMeshIds;
   private static int[] objectMeshIds;
   private static int animTick;
   private static int animMask;
   private static int animEnd;
   private static int animStart;
   private static int aimPoseFrame;
   private static int goodClipStart;
   private static int goodClipEnd;
   private static int poorClipStart;
   private static int poorClipEnd;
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
   private static int swingRestStep;
   private static int swingStep;
   private static boolean backswing;
   private static float swingPower;
   private static float[] anchorPos;
   private static float heading;
   private static float[] savedPos;
   private static float spin;
   private static float[] bobOffsets;
   private static float[] bobPhases;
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
   private static Mesh[] aimPointMeshes;
   private static SkinnedMesh[] characterMeshes;
   private static byte[] cachedBytes;
   private static String cachedName;
   private static SkinnedMesh[][] characterMeshesByLevel;
   private static Mesh[] courseMeshes;
   private static Mesh[] roomMeshesA;
   private static Mesh[] roomMeshesB;
   private static Mesh[] roomMeshesC;
   private static Mesh lowBandMesh60;
   private static Mesh lowBandMesh57;
   private static Mesh midBandMesh57;
   private static Mesh highBandMesh57;
   private static Mesh midBandMesh60;
   private static Mesh highBandMesh60;
   private static SkinnedMesh characterSkin;
   private static AnimationController[] animControllers;
   private static boolean aimPoseSet;
   private static Mesh currentCourseMesh;
   private static Mesh[] hazardMeshes;
   private static Mesh holeMeshB;
   private static Mesh holeMeshA;
   private static Mesh ballShadowMesh;
   private static Mesh cabinetBlinkMeshB;
   private static Mesh cabinetBlinkMeshA;
   private static Mesh cabinetIdleMesh;
   private static Mesh coinMesh;
   private static Mesh bonusMeshA;
   private static Mesh bonusMeshB;
   private static Mesh standMesh;
   private static Mesh bonusMeshC;
   private static Mesh bannerMesh;
   private static Mesh bushMesh;
   private static Mesh[] flowerMeshes;
   private static Mesh[] barrierMeshes;
   private static Mesh roomMeshA;
   private static Mesh roomMeshB;
   private static Mesh roomMeshC;
   private static World mainWorld;
   private static Camera mainWorldCamera;
   private static Mesh[] obstacleMeshes;
   private static Mesh[] cabinetMeshes;
   private static Mesh[] cabinetLightMeshes;
   private static Mesh[] coinMeshes;
   private static Mesh[] coinStandMeshes;
   private static float[][] coinMeshPositions;
   private static int coinMeshCount;
   private static Mesh[] bonusMeshes;
   private static Mesh[] bonusMarkerMeshes;
   private static float[][] bonusPositions;
   private static int bonusCount;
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
   private static Texture2D thingsOnSticksTexture;
   private static Texture2D characterTexture;
   private static Appearance courseAppearance;
   private static Appearance characterAppearance;
   private static int[][] shadowMeshIds;
   private static Image[] spaceSheets;
   private static byte[][] spaceFrames;
   private static Image mazeSprites;
   private static byte[] mazeFrames;
   private static Image mazeImage;
   private static Graphics mazeGraphics;
   private static Image mazeFlashImage;
   private static Image digImage;
   private static Graphics digGraphics;
   private static Image digSprites;
   private static byte[] digFrames;
   private static int[] digTileFrames;
   private static Image craneSprites;
   private static byte[] craneFrames;
   private static Image craneBackground;
   private static Image softKeyImage;
   private static byte[] softKeyFrames;
   private static Image stageImage;
   private static Image hudImage;
   private static byte[] hudFrames;
   private static int hudY;
   private static int hudScoreX;
   private static int hudCoinsX;
   private static int hudStrokesX;
   public static boolean debugOn;
   private static int[] particleColors;
   private static Image logoImage;
   private static int logoIndex;
   private static int logoStartTime;

   static {
      int[] stepCounts = {0, 2, 2, 0, 2, 2, 0, 2, 2, 4, 1, 0};
      cameraVector = new float[16];
      cameraMatrix = new float[16];
      worldToCamera = new float[16];
      cameraYaw = 0.0F;
      cameraPitch = 0.0F;
      cameraDistance = 0.0F;
      cameraPos = new float[3];
      prevCameraPos = new float[3];
      prevYaw = 0.0F;
      prevPitch = 0.0F;
      prevDistance = 0.0F;
      resetCamera = false;
      followTarget = false;
      smoothing = 5.0F;
      yawStep = 0.5F;
      pitchStep = 0.5F;
      cameraKeyframes = new float[][][]{{{0.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, 45.0F, 90.0F, 2900.0F},
            {0.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, 45.0F, 90.0F, 2000.0F}},
            {{2.0F, -2000.0F, 2000.0F, 1500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 2000.0F, 2000.0F, 1500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 1500.0F, -1000.0F, 1500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, -2000.0F, -2000.0F, 1500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F}}};
      cameraStep = 0;
      prevCameraStep = 0;
      cameraSet = 0;
      lastCameraStep = 0;
      lastCameraSet = 0;
      cooldown = 0;
      autoSelectCamera = true;
      nearestNode = 1;
      freeLookPos = new float[3];
      lookKeyHeld = false;
      savedPitch = 0.0F;
      savedYaw = 0.0F;
      yawOffset = 0.0F;
      zoomOffset = 0.0F;
      cameraAdjusted = false;
      fovTan = 0.0F;
      focalX = 0.0F;
      focalY = 0.0F;
      new Random();
      assetsLoaded = false;
      courseBounds = new float[50][4];
      roomOffset = new float[3];
      courseOrigin = new float[3];
      tileAngles = new int[]{-1, 180, 180, 90, 90, 270, 270, 0, 0, 0, 0, 180, 270, 270, 270, 270};
      objectCount = 0;
      sceneLevel = 0;
      ballPos = new float[3];
      ballGroundPos = new float[3];
      holePos = new float[3];
      hazardMeshIds = new int[]{50, 48, 49, 47, 55, 57, 58, 59, 61, 62, 60, 56, 51, 52, 53, 54};
      objectMeshIds = new int[]{47, 49, 48, 50, 55, 56, 51, 52, 53, 54, -1, -1, 57, 60, -1, -1};
      animTick = 0;
      animMask = 31;
      aimPoseFrame = 1122;
      goodClipStart = 1597;
      goodClipEnd = 2079;
      poorClipStart = 2244;
      poorClipEnd = 2720;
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
      swingRestStep = 9;
      swingStep = 0;
      backswing = true;
      swingPower = 0.0F;
      anchorPos = new float[3];
      heading = 0.0F;
      savedPos = new float[3];
      spin = 0.0F;
      bobOffsets = new float[5];
      bobPhases = new float[5];
      fadeStep = 0;
      graphics3D = Graphics3D.getInstance();
      aimPoseSet = false;
      shadowMeshIds = new int[][]{{-1, -1}, {681, 684}, {681, 684}, {681, 684}, {681, 684}, {681, 684}, {681, 684}, {681, 684},
            {681, 684}, {681, 684}, {685, 687}, {685, 687}, {685, 687}, {685, 687}, {685, 687}, {685, 687},
            {685, 687}, {685, 687}, {685, 687}, {686, 688}, {686, 688}, {686, 688}, {686, 688}, {686, 688},
            {686, 688}, {686, 688}, {686, 688}, {686, 688}, {686, 688}, {686, 688}, {686, 688}, {686, 688}};
      int[] slotOrder = {5, 6, 7, 8, 9, 10, 11, 13, 12, 14, 16, 17};
      digTileFrames = new int[]{-1, -1, 118, 118, 111, 111, 114, 120, 117, 117, -1, -1, 110, 119, -1, -1, 112, 112, 113, 116,
            -1, -1, -1, -1, 109, 115, -1, -1, -1, -1, -1, -1};
      particleColors = new int[]{16711706, 39423, 16748544, 3133952, 11993294, 16770304};
   }

   /**
    * setScreen(1) sets started so paint begins drawing. Loading waits until the thread processes
    * stage 1.
    */
   public CourseCanvas(GolfMIDlet midlet) {
      this.setFullScreenMode(true);
      game = midlet;
      initSoundNames();
      new SoundPlayer(game);
      new ResourceLoader(game);
      startTime = System.currentTimeMillis();
      setScreen(1);
   }

   private static void initGameData() {
      // Maps the low byte of a key code to its action bits
      keyActions = new byte[256];

      for(int key = 0; key < 256; ++key) {
         keyActions[key] = 0;
      }

      keyActions[50] = 4;
      keyActions[56] = 8;
      keyActions[52] = 1;
      keyActions[54] = 2;
      keyActions[53] = 16;
      keyActions[42] = -128;
      keyActions[49] = 5;
      keyActions[51] = 6;
      keyActions[55] = 9;
      keyActions[57] = 10;
      // Low bytes 249-255 are reached by negative key codes after the & 255 in the key handlers.
      keyActions[253] = 1;
      keyActions[252] = 2;
      keyActions[255] = 4;
      keyActions[254] = 8;
      keyActions[251] = 16;
      keyActions[250] = 64;
      keyActions[249] = 32;
      // Runs on the game thread through stage 1, not in the constructor, so loading happens after
      // the canvas is shown. It ends by moving to stage 2, so it runs only once.
      ResourceLoader.init();
      new GameData();
      loadResources();
      resetMode();
      System.gc();
      setMode(2);
      if(GameData.values[0] == -1) {
         pageAfterLoad = 0;
      } else {
         pageAfterLoad = 1;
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
    * Called from hideNotify. A running stage 2 moves to stage 3 and marks commandPending, so the selection
    * is applied again on returning to mode 8.
    */
   private static void pauseGame() {
      paused = false;
      if(currentStage == 2) {
         SoundPlayer.stop();
         setScreen(3);
         commandPending = true;
         loadStep = -4;
      } else if(currentStage == 4) {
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
      heldKeys = 0;
      GameData.hold = 10;
      if(currentStage == 3) {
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
      // Releasing one key clears only that key's bits from heldKeys, but drops the single-press
      // keyBits completely.
      heldKeys &= ~(keyActions[key & 255] & 255);
      keyBits = 0;
   }

   /**
    * keyActions is a byte table, so values are masked with 255. The entry -128 for key 42 becomes
    * action bit 128.
    */
   public final void keyPressed(int key) {
      // heldKeys keeps the bits of every held key. keyBits keeps only the latest press.
      heldKeys |= keyActions[key & 255] & 255;
      keyBits = keyActions[key & 255] & 255;
      pendingPress = keyActions[key & 255] & 255;
      pendingPress &= 255;
      // Packs this press for processKeyInput: action bits in the low byte, key low byte above.
      // Negative game-key codes reach table slots 249-255 through the same mask.
      pendingPress |= (key & 255) << 8;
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
      if(currentStage == 1) {
         initGameData();
      }

      if(currentStage == 6) {
         game.shutdown();
         stopThread();
      }

      if(currentStage == 3 && paused) {
         paused = false;
         if(SoundPlayer.isReady()) {
            setScreen(4);
         } else {
            setScreen(2);
         }
      }

      // Stage 4 lasts while the sound the interruption stopped starts again.
      if(currentStage == 4 && !SoundPlayer.isReady()) {
         setScreen(2);
      }

   }

   /**
    * Loops until stopThread clears gameThread. Only stage 2 updates and draws. serviceRepaints
    * makes paint finish before the frame timing is taken.
    */
   public final void run() {
      while(gameThread != null) {
         // Milliseconds since the canvas was constructed.
         uptime = (int)(System.currentTimeMillis() - startTime);
         markFrameStart();
         checkStateTransition();
         if(currentStage == 2) {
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
      currentTick = (int)(System.currentTimeMillis() - startTime);
      if(started) {
         switch(currentStage) {
         case 2:
            switch(modeId) {
            case 1:
               drawLogo(graphics);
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
               if(playPhase == 4) {
                  fadeStep = 5;
               }

               fadeStep = 0;
               if(playPhase != 1 && playPhase != 1048576 && playPhase != 4) {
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
      heldKeys = 0;
      currentStage = stage;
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
      heldKeys = 0;
      modeId = newMode;
      switch(newMode) {
      case 1:
         resetLogos();
         return;
      case 2:
         loadFlags = 5;
         loadStep = -2;
         loadSet = 2;
         modeAfterLoad = 3;
         return;
      case 3:
      case 5:
      default:
         break;
      case 4:
         loadFlags = 1;
         loadStep = -2;
         loadSet = 1;
         modeAfterLoad = 5;
         return;
      case 6:
         loadFlags = 3;
         loadStep = -2;
         if(mode == 1) {
            loadSet = 3;
         } else {
            loadSet = 4;
         }

         modeAfterLoad = 7;
         return;
      case 7:
         prepareRound();
         return;
      case 8:
         // Applies the command queued by mode 9 or pauseGame. Exceptions are swallowed so a
         // failing selection cannot stop the game loop. commandPending is always cleared so the command is
         // applied only once.
         if(commandPending && currentCommand != -1) {
            try {
               GameData.applySelection(currentCommand);
            } catch (Exception ex) {
            }
         }

         commandPending = false;
         break;
      case 9:
         // Queues a changed selection for mode 8 and then applies lastSelection for this mode.
         if(GameData.mainState != 3 && GameData.mainState != 4 || GameData.selectedIndex == -1) {
            currentCommand = -1;
         } else if(GameData.selectedIndex != GameData.lastSelection) {
            commandPending = true;
            currentCommand = GameData.selectedIndex;
         }

         GameData.applySelection(GameData.lastSelection);
         return;
      }

   }

   private static void updateState() {
      // Takes and clears the press packed by keyPressed, so each press feeds processKeyInput
      // exactly once.
      newPress = pendingPress;
      pendingPress = 0;
      processKeyInput(newPress);
      switch(modeId) {
      case 1:
         updateLogo();
         return;
      case 2:
      case 4:
      case 6:
         updateLoading();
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
         if((keyBits & 32) != 0 || commandPending) {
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
      applyKeyCombos();
      GameData.handleInput(keyBits);
      if(updateMenuAnimation(GameData.mainState, GameData.selectedIndex)) {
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
      GameData.drawTitleBar(graphics, loadStep, 20);
   }

    private static void updateLoading()
    {
        commandPending = false;
        
        loadStep++;
        // Runs on the call that brings loadStep to 0. Request flag 8 keeps what is already
        // loaded.
        if ( loadStep == 0 && (loadFlags & 8) == 0 )
        {
            try {
                loadError = 0;
                unloadModeResources();
                resetAll();
                resetState();
                freeImages();
                GameData.release();
                SoundPlayer.release();
            } catch ( Exception | OutOfMemoryError e){

            } catch(Error e ){ 
                
            }
            System.gc();
        }
        // A non-zero loadError here means a load step threw. Setting -2 lets one call pass
        // idle at -1, and the call after that, at 0, releases everything and restarts the load.
        if (loadError != 0)
        {
            loadStep = -2;
            loadError = 0;
            return;
        }
        // Steps 20 and 21 do nothing, so the sequence ends two calls after the last load group.
        if (loadStep == 22)
        {
            if ((loadFlags&0x10) != 0 ){
                setScreen(2);
                return;
            }
            GameData.finishLoading();
            pageAfterLoad = -1;
            // The request flags are cleared only on completion, so a retry repeats the same
            // groups.
            loadFlags = 0;
            setMode(modeAfterLoad);
            return;
        }

        // loading runs in groups of four sub-steps, one group per kind of data
        if ( loadStep >= 0 && loadStep < 20 )
        {
            try {
                switch (loadStep >> 2)
                {
                    case 0:
                        if ((loadFlags & 4) != 0)
                        {
                            SoundPlayer.load(loadStep & 3);
                            return;
                        }
                        // With the group's flag clear, setting the low two bits makes the next
                        // increment jump to the next group: 4 becomes 7, and the next call starts
                        // at 8.
                        loadStep |= 3;
                        return;

                    case 1:
                        if((loadFlags &  1) != 0) {
                                loadImages(loadStep & 3 , loadSet);
                                GameData.load(loadSet, loadStep & 3,  pageAfterLoad);
                                // For subModes 3 and 4 the last sub-step resets stateIndex; the
                                // break leaves the switch and the method ends just as it would on
                                // return.
                                if ( (loadStep & 3) == 3 ){
                                    if ( loadSet == 3){
                                        GameData.stateIndex = 0;
                                        break;
                                    }
                                    else if ( loadSet == 4 ){
                                        GameData.stateIndex = 0;
                                        break; 
                                    }   
                                }                   
                                return;
                        }
                        else 
                        {
                            loadStep |= 3;
                            return;
                        }

                    case 2:
                        if((loadFlags & 2) != 0){
                            setupLevel(loadStep & 3);
                            return; 
                        }
                        else{
                            loadStep |= 3;
                            return;
                        }
                    case 3:
                        if ((loadFlags & 2) != 0)
                        {
                            loadSceneResources(loadStep & 3);
                            return;
                        }
                        else
                        {
                            loadStep |= 3;
                            return;
                        }
                    case 4:
                        if ((loadFlags & 2) != 0)
                        {
                            loadModeResources(loadStep & 3);
                            return;
                        }
                        else
                        {
                            loadStep |= 3;
                            return;
                        }
                    
                    default:
                        return;
            }
            } 
            catch (Exception e){
                // Any failure, including OutOfMemoryError, is reported through loadError and
                // handled on the next call.
                loadError = -1;
                return;


            } catch (java.lang.OutOfMemoryError o){
                loadError = -1;
                return; 
            }
            catch (java.lang.Error e){
                loadError = -1;
                return; 
            }

    
            
        }
    }

    public static void openUrl(){
        try{
            // A failed request is ignored, and screen 6 is set either way.
            game.platformRequest(moreGamesUrl);
        } catch(Exception e){


        }
        setScreen(6);
    }
    public static void setDefaultRecords() {
        GameData.values[0] = -1;
        GameData.values[50] = 1081076;
        GameData.values[51] = 29050;
        GameData.values[52] = 2122552;
        GameData.values[53] = 3169628;
        GameData.values[54] = 2118452;
        GameData.values[55] = 2116852;
        GameData.values[56] = 1064626;
        GameData.values[57] = 0x35E8;
        GameData.values[58] = 11650;
        GameData.values[59] = 0x1029CC;
        
        GameData.values[2] = 1;
        // A value of 5 opens slots 0 and 1 of the row, and 141..144 = 2 counts them.
        GameData.values[97] = 5;
        GameData.values[141] = 2;

        GameData.values[98] = 5; 
        GameData.values[142] = 2;

        GameData.values[99] = 5;
        GameData.values[143] = 2;

        GameData.values[100] = 5;
        GameData.values[144] = 2;

        // Entries 101..140 form four rows of ten, read by applyEvent as 101 + 10 * modeIndex +
        // slot; index ends at 140.
        int index = 101;
        GameData.values[index++] = 12;
        GameData.values[index++] = 12;
        GameData.values[index++] = 13;
        GameData.values[index++] = 42;
        GameData.values[index++] = 24;
        GameData.values[index++] = 25;
        GameData.values[index++] = 35;
        GameData.values[index++] = 36;
        GameData.values[index++] = 48;
        GameData.values[index++] = 49;

        index = 111;
        GameData.values[index++] = 30;
        GameData.values[index++] = 31;
        GameData.values[index++] = 32;
        GameData.values[index++] = 33;
        GameData.values[index++] = 34;
        GameData.values[index++] = 35;
        GameData.values[index++] = 36;
        GameData.values[index++] = 37;
        GameData.values[index++] = 38;
        GameData.values[index++] = 39;
        GameData.values[index++] = 40;
        GameData.values[index++] = 41;
        GameData.values[index++] = 42;
        GameData.values[index++] = 43;
        GameData.values[index++] = 44;
        GameData.values[index++] = 54;
        GameData.values[index++] = 64;
        GameData.values[index++] = 74;
        GameData.values[index++] = 84;
        GameData.values[index++] = 94;

        GameData.values[index++] = 12;
        GameData.values[index++] = 23;
        GameData.values[index++] = 35;
        GameData.values[index++] = 36;
        GameData.values[index++] = 48;
        GameData.values[index++] = 49;
        GameData.values[index++] = 73;

        GameData.values[index++] = 25;
        GameData.values[index++] = 15;
        GameData.values[index] = 26;

        GameData.values[96] = 0;

        GameData.values[60] = 8100;
        GameData.values[61] = 860;
        GameData.values[62] = 1020;
        GameData.values[63] = 980;
        GameData.values[64] = 990;
        GameData.values[65] = 1000;
        GameData.values[66] = 930;
        GameData.values[67] = 1050;
        GameData.values[68] = 1000;

        GameData.values[69] = 1000;
        GameData.values[70] = 9000;
        GameData.values[71] = 1000;
        GameData.values[72] = 1000;
        GameData.values[73] = 1000;
        GameData.values[74] = 1000;
        GameData.values[75] = 1000;
        GameData.values[76] = 1000;
        GameData.values[77] = 1000;
        GameData.values[78] = 1000;
        GameData.values[79] = 1000;
        GameData.values[80] = 9500;
        GameData.values[81] = 1000;
        GameData.values[82] = 1000;
        GameData.values[83] = 1000;
        GameData.values[84] = 1000;
        GameData.values[85] = 1000;
        GameData.values[86] = 1000;
        GameData.values[87] = 1000;
        GameData.values[88] = 1000;
        GameData.values[89] = 1000;     
    }

    private static void loadResources() {
        ResourceLoader.option = GameData.values[4];
        gameState = new int[35];
        playerStats = new int[4][15];

        counters = new int[5];
        counters[0] = 0;
        counters[1] = 64;

        gameState[28] = 2;
        gameState[29] = 4;
        gameState[30] = 8;
        gameState[31] = 16;
        GameData.values[171] = -1;

        try{
            spriteSheet = Image.createImage("/mpac.png");
            spriteSheetFrames = ResourceLoader.loadBytes("/mpac.bin", 72);
        } catch(Exception e){

        }
        
        spriteFrames = new short[9];
        spriteFrames[6] = 0;
        spriteFrames[0] = 191;
        spriteFrames[2] = 221;
        spriteFrames[4] = 231;
    
    }

    private static void setupLevel(int step)
    {
        if (mode == 1)
        {
            loadStage(step);
            return;
        }

        // 0x1e matches the single-bit modes 2, 4, 8 and 16.
        if ((mode & 0x1e) != 0)
        {
            if (step == 0)
            {
                gameState[32] = 1;
            }

            if (mode == 4)
            {
                setupStage(step);
                return;
            }

            if (mode == 2)
            {
                setStage(step);
                return;
            }

            if (mode == 8)
            {
                initLevel(step);
                return;
            }

            if (mode == 16)
            {
                loadLevel(step);
                return;
            }
        }
        return;
    }

    /**
     * Each release group is followed by System.gc() so the collector can run between groups.
     */
    private static void resetState(){
        releaseSection();
        System.gc();
        clearArrays();
        releaseStage();
        System.gc();
        releaseData();
        clearLevelData();
        System.gc();
    }
    private static void loadImages(int index, int subMode) throws IOException{

        // Only sub-step 2 of loadSet 1 loads anything.
        if ( subMode == 1 &&  index == 2 ){

            characterImages = new Image[5];
            characterFrames = new byte[5][];
            
            characterImages[0] = Image.createImage("/gfch1w.png");
            characterFrames[0] = ResourceLoader.loadBytes("/gfch1w.bin", 24);
            characterImages[1] = Image.createImage("/gfch2w.png");
            characterFrames[1] = ResourceLoader.loadBytes("/gfch2w.bin", 24);
            characterImages[2] = Image.createImage("/gfch3w.png");
            characterFrames[2] = ResourceLoader.loadBytes("/gfch3w.bin", 24);
            characterImages[3] = Image.createImage("/gfch4w.png");
            characterFrames[3] = ResourceLoader.loadBytes("/gfch4w.bin", 24);
            // values[151] selects the fifth image and map; a value outside 0..3 leaves entry 4
            // null.
            if ( GameData.values[151] == 0){
                characterImages[4] = Image.createImage("/gfch1l.png");
                characterFrames[4] = ResourceLoader.loadBytes("/gfch1l.bin", 24);
            }
            else if ( GameData.values[151] == 1 ){
                characterImages[4] = Image.createImage("/gfch2l.png");
                characterFrames[4] = ResourceLoader.loadBytes("/gfch2l.bin", 24);
            }
            else if ( GameData.values[151] == 2 ){
                characterImages[4] = Image.createImage("/gfch3l.png");
                characterFrames[4] = ResourceLoader.loadBytes("/gfch3l.bin", 24);
            }
            else if ( GameData.values[151] == 3 ){
                characterImages[4] = Image.createImage("/gfch4l.png");
                characterFrames[4] = ResourceLoader.loadBytes("/gfch4l.bin", 24);
            }

            particleCount = 0;
            // 350 ints hold at most 50 particles of seven ints each.
            particleData = new int[350];
        }
    }

    private static void freeImages(){
        particleData = null;
        characterImages = null;
        characterFrames = null;
    }
    private static void resetMode(){
        if ((mode & 0x1e) != 0)
        {
            applyEvent(Integer.MIN_VALUE);
        }
        return;
    }

    // Mode 7: a mini-game opens on its title page; golf has already raised its first event while
    // loading.
    private static void prepareRound(){
        resetMode();
    }

    private static void updateLogic(){
        int result = 0;
        screenTicks++;
        stateTicks++;
        if (mode == 1 )
        {
            result = updateGame();
        }
        else if ( (mode & 0x1e) != 0 )
        {
            int prev = arcadeState;

            // A pending combo 2 forces a finish with gameState[7] = 1 and gameState[8] = 150, then
            // records it as event 0x20000000.
            if (keyComboActive[2] != 0)
            {
                keyComboActive[2] = 0;
                gameState[7] = 1;
                gameState[8] = 150;
                result = applyEvent(0x20000000);
            }

            // 0xa0000000 matches a last event of Integer.MIN_VALUE or 0x20000000. stateTicks counts
            // calls since the last event, so input is dropped for the first 15 calls after it, and
            // only bit 0x20 carries into the next call.
            if ((arcadeState & 0xa0000000) != 0)
            {
                if (stateTicks <= 15)
                {
                    keyBits = 0;
                }
                GameData.handleInput(keyBits);
                keyBits &= 0x20;
                
                // After a MIN_VALUE event this moves on to 0x8000000; after 0x20000000 it returns
                // 32 for switchGame.
                if (GameData.values[210] != 0)
                {
                    if (arcadeState == Integer.MIN_VALUE)
                    {
                        result = applyEvent(0x8000000);
                    }
                    else 
                    {
                        result = 32;
                    }
                }
            }
            else if (mode == 4)
            {
                // Event 0x8000000 turns into 0x4000000 after 60 calls; until then, and after it,
                // the mode's own update runs.
                if (arcadeState == 0x8000000 && stateTicks >= 60)
                {
                    result = applyEvent(0x4000000);
                }
                else 
                {
                    result = updateMaze();
                }
            }
            else if (mode == 2)
            {
                if (arcadeState == 0x8000000 && stateTicks >= 60)
                {
                    result = applyEvent(0x4000000);
                }
                else 
                {
                    result = updateSpaceGame();
                }
            }
            else if (mode == 8)
            {    
                if (arcadeState == 0x8000000 && stateTicks >= 60)
                {
                    result = applyEvent(0x4000000);
                }
                else 
                {
                    result = updateDigGame();
                }
            }
            else if (mode == 16)
            {
                if (arcadeState == 0x8000000 && stateTicks >= 60)
                {
                    result = applyEvent(0x4000000);
                }
                else 
                {
                    result = updateCraneGame();
                }
            }

        if (arcadeState != prev)
        {
            stateTicks = 0;
        }
        }
        // 0x40 restarts in mode 4 without the release switchGame performs; any other non-zero
        // result goes to switchGame.
        if (result == 0x40)
        {
            screenTicks = 0;
            setMode(4);
            return;    
        }
        else if ( result != 0 )
        {
            switchGame(result);
            screenTicks = 0;
        }
        
        return;
    
    }

    public static void switchGame(int screen)
    {
        // 32 and 0x80 route by gameState[9]; any other value is stored as the mode before
        // setMode(6).
        if (screen == 32)
        {
            resetState();
            if (gameState[9] == 1)
            {
                mode = 1;
                setMode(6);
            }
            else 
            {
                pageAfterLoad = 9;
                setMode(4);
            }
        }
        else if (screen == 0x80)
        {
            if ((mode & 0x1e) != 0)
            {
               if (gameState[9] == 0)
               {
                   pageAfterLoad = 9;
                   setMode(4);
               }
               else{
                   gameState[9] = 0;
                   pageAfterLoad = 2;
                   setMode(4);
               }
            }
            else 
            {
                pageAfterLoad = 2;
                setMode(4);
            }
        }
        else {
            resetState();
            mode = screen;
            setMode(6);
        }
        screenTicks = 0;
    }
    /**
     * Every event is stored in arcadeState with stateTicks reset, which updateLogic uses to time the
     * next step. Other event values are only stored, and the result is always 0.
     */
    private static int applyEvent(int event)
    {
        int modeIndex = 0;
        if (event == Integer.MIN_VALUE)
        {
            gameState[8] = 0;
            gameState[7] = 0;
            if (mode == 2)
            {
                GameData.values[214] = 0xa;
            }
            else if (mode == 4)
            {
                GameData.values[214] = 0xb;
            }
            else if (mode == 8)
            {
                GameData.values[214] = 0xd;
            }
            else if (mode == 16)
            {
                GameData.values[214] = 0xf;
            }
            GameData.setState(3);
        }
        else if (event == 0x20000000)
        {

    
            modeIndex = mapModeIndex(mode);
            int slot = gameState[10];
            int shift = slot << 1;

            // Best values sit at 101 + 10 * modeIndex + slot, four rows of ten. Mode must be 2, 4,
            // 8 or 16 here, since a modeIndex of -1 would index below that table. values[187]
            // keeps the old best and 188 flags a new one.
            GameData.values[187] = GameData.values[101 + 10 * modeIndex + slot];
            GameData.values[188] = 0;


            // Only a strictly higher value replaces the stored best; a tie leaves 188 at 0.
            if (gameState[8] > GameData.values[187])
            {
                GameData.values[101 + 10 * modeIndex + slot] = gameState[8];
                GameData.values[188] = 1;
            }

            // Each of entries 97..100 packs ten 2-bit slot states, with slot n at bits 2n..2n+1;
            // state 1 is open and 2 is cleared. Clearing an open slot while gameState[9] is 0
            // marks it 2 and opens the next slot, whose index is the row's count in 141..144. No
            // slot opens once the count reaches ten.
            if (gameState[9] == 0 && gameState[7] == 1 && (GameData.values[97 + modeIndex] >> shift & 3) == 1)
            {

                GameData.values[97 + modeIndex ] &= ~(3 << shift);
                GameData.values[97 + modeIndex ] |= 2 << shift;

                if (GameData.values[141 + modeIndex] < 10)
                {
                    // Example: a row value of 5 (slots 0 and 1 open) with count 2. Clearing slot 0
                    // gives 6, opening slot 2 sets bit 4 for 22, and the count becomes 3.
                    int r = GameData.values[141 + modeIndex] << 1;
                    GameData.values[97 + modeIndex ] |= 1 << r;
                    GameData.values[141 + modeIndex ]++;
                }

            }

            GameData.save();
            ResourceLoader.vibrate(1000);

            if (gameState[9] == 0)
            {
                GameData.setState(5);
            }
            else 
            {
                GameData.setState(4);
            }
        }

        else if (event == 0x8000000)
        {

            gameState[32] |= 1;
        
            if (mode == 4)
            {
                SoundPlayer.play(4, false, false);
            }
            else if (mode == 2)
            {
                SoundPlayer.play(3, false, false);
            }
            else if (mode == 8)
            {
                SoundPlayer.play(5, false, false);
            }
            else if (mode == 16)
            {
                SoundPlayer.play(6, false, false);
            }
        }
        stateTicks = 0;
        arcadeState = event;
        return 0;
    }

    private static int mapModeIndex(int mode)
    {
        if (mode == 2)
        {
            return 0;
        }
        if (mode == 4)
        {
            return 1;
        }
        if (mode == 8)
        {
            return 2;
        }
        if (mode == 16)
        {
            return 3;
        }
        // Any other mode returns -1.
        return -1;
    }

    private static void applyKeyCombos()
    {
        if (keyComboActive[1] != 0)
        {
            if (keyArgs[1] >= 1 && keyArgs[1] <= 27)
            {
                GameData.values[8] = 1;
                resetPlayerState();
                // keyArgs[1] from 1 to 27 gives gameState[3] 0..2 and gameState[4] 0..8; 11 gives
                // 1 and 1. Out-of-range values are dropped, but the combo is still cleared.
                gameState[3] = (keyArgs[1] - 1) / 9;
                gameState[4] = (keyArgs[1] - 1) % 9;
                switchGame(1);
                setMode(6);
            }
            keyComboActive[1] = 0;
            keyArgs[1] = 0;
        }

        if (keyComboActive[4] != 0)
        {
            keyComboActive[4] = 0;
            // 0x55555 sets all ten 2-bit slots to 1, and counts of 10 stop further slots from
            // opening.
            GameData.values[97] = 0x55555;
            GameData.values[141] = 10;
            GameData.values[98] = 0x55555;
            GameData.values[142] = 10;
            GameData.values[99] = 0x55555;
            GameData.values[143] = 10;
            GameData.values[100] = 0x55555;
            GameData.values[144] = 10;
            GameData.values[42] = 0x5555;
            GameData.values[41] = 8;
            GameData.values[96] = 3;
        }
    }

    private static boolean updateMenuAnimation(int kind, int phase)
    {
            
        boolean changed = false;
       
        if (kind == 1 && (phase == 5 || phase == 15))
        {
            int elapsed = uptime - GameData.layout[209];
            GameData.layout[209] = uptime;
            // layout[210] is a 12-bit phase, 4096 being one turn, that cycles once per 800
            // units of uptime. The shift overflows once elapsed exceeds about 524,000.
            GameData.layout[210] += (elapsed << 12) / 800;
            GameData.layout[210] &= 4095;
            if (phase == 15)
            {
                GameData.layout[208] += elapsed;
                // Every 100 units of accumulated time emit two particles with mirrored x offset
                // and velocity, so a long frame emits several pairs in one call.
                while (GameData.layout[208] > 100)
                {
                    GameData.layout[208] -= 100;
                    spawnParticles(1, -0x10000, 0, 0, 15000, 0, 131000, 3750, 0, 8733);
                    spawnParticles(1, 0x10000, 0, 0, -15000, 0, 131000, 3750, 0, 8733);
                }
                // dt is elapsed rescaled so 1000 units become 4096; elapsed 250 gives 1024.
                applyGravity((elapsed << 12) / 1000);
            }
        }
        if (kind == 2 || kind == 1)
        {
            int elapsed = uptime - GameData.layout[239];
            GameData.layout[237] = elapsed;

            // layout[240] ramps 0..4096 over the first 1000 units and sets 244 at the top.
            // Past halfway, 242 ramps over units 500..1500 and sets 245. Once 242 reaches 4096,
            // neither updates again.
            if (GameData.layout[242] < 4096)
            {
                GameData.layout[240] = elapsed * 4096 / 1000;
                if (GameData.layout[240] >= 4096)
                {
                    GameData.layout[240] = 4096;
                    GameData.layout[244] = 1;
                }
                if (GameData.layout[240] > 2048)
                {
                    GameData.layout[242] = (elapsed - 500) * 4096 / 1000;
                    
                    if (GameData.layout[242] >= 4096)
                    {
                       GameData.layout[242] = 4096;
                       GameData.layout[245] = 1;
                    }
                }
            }

            // A 3000-unit cycle, wrapped to 12 bits.
            GameData.layout[236] = GameData.layout[237] * 4096 / 3000;
            GameData.layout[236] &= 4095;
            changed = true;
        }
        if (kind == 1 && phase != 5 || kind == 2)
        {
            
            spriteFrames[7] = (short) (4095 & GameData.layout[237] * 4096 / 660);
            // The 660-unit phase maps to frames 0..2; a phase of 2048 gives 1. The frame fields
            // are rewritten, and a change reported, only when the frame index moves.
            int frame = 3 * spriteFrames[ 7] >> 12;
            if (GameData.layout[100] != 17 + frame)
            {
                GameData.layout[100] = 17 + frame;
                GameData.layout[101] = 29 + frame;
                changed = true;
            }
        }
     
        return changed;
    }

    // particles take 7 ints each; one that falls below zero is replaced by the last one
    private static void applyGravity(int dt)
    {
        int index = 0;
    

        while (index < particleCount)
        {
            // Offsets 3 and 5 are velocities for positions 0 and 2, scaled by dt/4096. Offset 5
            // also loses 8192 * dt / 256 each call, and the height update already includes that
            // change.
            particleData[index + 0] += particleData[index + 3] * dt >> 12;
            particleData[index + 2] += (particleData[index + 5] * dt >> 12) + ((-8192 * dt >> 8) * dt >> 12);
            particleData[index + 5] += -8192 * dt >> 8;
            
            // Removal copies the last particle into this slot and does not advance index, so the
            // moved particle is still processed in this pass. Removing the last one just shrinks
            // the count.
            if (particleData[index + 2] < 0)
            {
              
                if (index < particleCount - 7)
                {
                    int k = 0;
                    while (k < 7)
                    {
                        particleData[index +  k] = particleData[particleCount - 7 +  k];
                        k++;
                    }
                }
                particleCount -= 7;
                
            }
            else 
            {
                index += 7;
            }
        }

    }

    public static void readUrlSetting(){
        hasMoreGamesUrl = 0;
        moreGamesUrl = ResourceLoader.readProperty("NAMCO-AD-URL");
        // hasMoreGamesUrl is 1 only when the property exists.
        if ( moreGamesUrl != null){
            hasMoreGamesUrl = 1;
        }
    }

    public static void resetPlayerState()
    {
        GameData.values[185] = 0;
        GameData.values[186] = 0;
        
        switch (GameData.values[8])
        {
            case 1:
            {
      
                GameData.values[10] = 0;
                GameData.values[11] = 0;
                GameData.values[12] = 0;
                // Scales the low 16 random bits to 0..5; for example 0x8000 gives 3.
                int pick = 6 * (0xffff & ResourceLoader.nextRandom()) >> 16;
                GameData.values[45] = pick;
                int i = 0;
                while (i < 4)
                {
                    GameData.values[13 + i] = i;
                    GameData.values[17 + i] = 0;
                    i++;
                }
                break;
            }
            case 2:
            {

                GameData.values[21] = 0;
                GameData.values[22] = 0;
                GameData.values[23] = 0;
                int i = 0;
                while (i < 4)
                {
                    GameData.values[26 + i] = i;
                    GameData.values[30 + i] = 0;
                    i++;
                }
                break;
            }
            default:
                break;
        }
    }

    public static void refreshCounters()
    {
        switch (GameData.values[8])
        {
            case 1:
            {
           

                int i = 1;
                while (i < 4)
                {
                 
                    // Rows 1..3 get their own index, except the row equal to values[13], which
                    // gets 0.
                    if ( i == GameData.values[13] )
                    {
                        GameData.values[13 + i] = 0;
                    }
                    else 
                    {
                        GameData.values[13 + i] = i;
                    }
                    i++;
                }
                break;
            }
            case 2:
            {

                if (GameData.values[34] == 0)
                {
                    GameData.values[23] = 0;
                }
                else 
                {
                   GameData.values[23] = GameData.values[34] - 1;
                }
                break;
            }
            default:
                break;
        }
        playPhase = 16384;
    }

    private static void saveState()
    {
        switch (gameState[0])
        {
            case 1:
            {
               // gameState[6] == 4 only clears the resume flag and leaves the stored fields as
               // they were.
               if ( gameState[6]  == 4){
                   GameData.values[10] = 0;
               }
               else {
                    GameData.values[10] = 1;
                    GameData.values[11] = gameState[3];
                    GameData.values[12] = gameState[4];
                    GameData.values[44] = playerStats[0][7];
    
                    int i = 0;
                    while (i < 4)
                    {
                        GameData.values[13 + i] = playerStats[i][0];
                        GameData.values[17 + i] = playerStats[i][1];
                        i++;
                    }
               }
                
                break;
            }
            case 2:
            {
              
               
                if (gameState[6] == 4)
                {
                    GameData.values[21] = 0;
                    
                }
                else 
                {
                    
                    GameData.values[21] = 1;
                    GameData.values[22] = gameState[3];
                    GameData.values[23] = gameState[4];
                    GameData.values[24] = gameState[1];
                    GameData.values[25] = gameState[2];
    
                    int i = 0;
                    // gameState[1] must stay within 0..4: playerStats has four rows, and 26..29 and
                    // 30..33 hold four slots each.
                    while (i < gameState[1])
                    {
                        GameData.values[26 + i] = playerStats[i][0];
                        GameData.values[30 + i] = playerStats[i][1];
                        i++;
                    }
                }
                break;
            }
            default:
                break;
        }
        GameData.save();
        return;
    }

    public static void loadState()
    {
       
        gameState[5] = 0;
        
            if (gameState[0] == 1)
            {
                gameState[1] = 4;
                gameState[3] = GameData.values[11];
                gameState[4] = GameData.values[12];
                int i = 0;
                while (i < 4)
                {
                    playerStats[i][0] = GameData.values[13 + i];
                    playerStats[i][1] = GameData.values[17 + i];
                    i++;
                }
                int first = GameData.values[45] >> 1;
                int stride = (GameData.values[45] & 1) + 1;
                // values[45] holds 0..5, giving first 0..2 and stride 1 or 2. Stepping by 1 or 2
                // modulo 3 visits all three rows, so rows 1..3 get the three value pairs in one of
                // six orders. Example: 3 gives first 1, stride 2, second 0, third 2.
                playerStats[first + 1][10] = 100;
                playerStats[first + 1][11] = 100;
                int second = (first + stride) % 3;
                playerStats[second + 1][10] = 75;
                playerStats[second + 1][11] = 60;
                int third = (second + stride) % 3;
                playerStats[third + 1][10] = 50;
                playerStats[third + 1][11] = 30;
            }
            else if (gameState[0] == 2)
            {
                
                gameState[3] = GameData.values[22];
                gameState[4] = GameData.values[23];
                gameState[1] = GameData.values[24];
                gameState[2] = GameData.values[25];

                // A 0 in values[34] stands for 9.
                if (GameData.values[34] == 0)
                {
                    gameState[18] = 9;
                }
                else 
                {
                   gameState[18] = GameData.values[34];
                }
                int i = 0;
                while (i < gameState[1])
                {
                    
                    playerStats[i][0] = GameData.values[26 + i];
                    playerStats[i][1] = GameData.values[30 + i];
                    i++;
                }
            }
      
        return;
    }

  

    private static void initSoundNames(){
        soundNames = new String[13];
        soundTypes = new byte[13];
        int index = 0;
        // Each name pairs with the soundTypes value at the same index.
        soundNames[index] = "theme" ;
        soundTypes[index++] = 2;
        soundNames[index] = "gf_hit" ;
        soundTypes[index++] = 1;
        soundNames[index] = "gf_hole" ;
        soundTypes[index++] = 1;
        soundNames[index] = "gx_theme" ;
        soundTypes[index++] = 2;
        soundNames[index] = "pm_theme" ;
        soundTypes[index++] = 2;
        soundNames[index] = "dd_theme" ;
        soundTypes[index++] = 2;
        soundNames[index] = "cl_theme" ;
        soundTypes[index++] = 2;
        soundNames[index] = "gf_good" ;
        soundTypes[index++] = 1;
        soundNames[index] = "gf_bad" ;
        soundTypes[index++] = 1;
        soundNames[index] = "gf_coin" ;
        soundTypes[index++] = 1;
    }

    private static final int MASK_OPT_0 = 0;
    private static final int MASK_OPT_1 = 8388608;
    private static final int MASK_OPT_2 = 32768;
    private static final int MASK_OPT_3 = 128;
    private static final int MASK_OPT_4 = 4194368;

    private static final int FLY_BY_SIZE = 8;

    private static void loadStage(int stage) {
        // While golfState equals 16777216, every stage does nothing and no load flag changes.
        if (golfState == 16777216) {
            return;
        }
        switch (stage) {
            case 0:
                if ((counters[0] & 1) == 0) {
                    counters[0] |= 1;
                    ballState = new int[63];
                    gridTable = new int[30][6];
                    gridTableCount = 0;
                    aimLine = new int[56];
                    aimLine[48] = MASK_OPT_0;
                    aimLine[50] = MASK_OPT_1;
                    aimLine[51] = MASK_OPT_2;
                    aimLine[52] = MASK_OPT_3;
                    aimLine[53] = MASK_OPT_4;
                    gameState[22] = 0;
                    cabinets = new short[5][9];
                    cabinetCount = 0;
                    coins = new int[10][3];
                    coinCount = 0;
                    warps = new int[24];
                    warpCount = 0;
                    bounceCount = 0;
                    config = new int[53];
                    shotPlans = new byte[9];
                    shotPlanLength = 0;
                    scorePopups = new short[40];
                    scorePopupLength = 0;
                    bonusItems = new short[80];
                    bonusItemCount = 0;
                    bumpers = new short[30];
                    bumperDataLength = 0;
                    decorationData = new short[100];
                    decorationDataLength = 0;
                    flyByPath = new byte[FLY_BY_SIZE][2];
                    // config[49..52] must be filled before loadHeader, which writes only
                    // config[0..14] and [21..48].
                    config[49] = 1;
                    config[50] = 2;
                    config[51] = 0;
                    config[52] = 3;

                    // This must run before loadHeader, which indexes config[49 + gameState[17]].
                    // The value must be 0..3.
                    gameState[17] = playerStats[gameState[5]][0];

                    loadHeader();

                    playerStats[gameState[5]][2] = gameState[20];
                    return;
                }
                break;
            case 1:
                if ((counters[0] & 2) == 0) {
                    // 0x80 is set together with 0x02 so that the reload-only branch below is
                    // skipped after a full load.
                    counters[0] |= 0x82;
                    int levelIndex;
                    // Example: level 12 reads entry 11 and level 31 reads entry 28. counters[2] is
                    // written by loadHeader in stage 0.
                    if ((levelIndex = counters[2]) >= 30) {
                        levelIndex -= 3;
                    } else {
                        levelIndex--;
                    }

                    byte[] array;
                    loadLevel(array = ResourceLoader.loadBytes("/lv.cat", levelIndex), true);
                    loadLevel(array);
                    System.gc();
                    ballState[6] = ballState[0];
                    ballState[7] = ballState[1];
                    ballState[2] = terrainHeight(ballState[0], ballState[1]);
                    ballState[3] = 0;
                    ballState[4] = 0;
                    ballState[5] = 0;
                    ballState[10] = 1;
                    ballState[37] = 0;
                    ballState[38] = 256;
                    ballState[35] = terrainHeight(ballState[33], ballState[34]);
                    ballState[36] = 0;
                    ballState[37] = 64 * gameState[19];
                    playPhase = 1;
                } else if ((counters[0] & 0x80) == 0) {
                    counters[0] |= 0x80;
                    int levelIndex;
                    byte[] array;
                    // Levels 1–15 read l1.c entries 0–14. Level 16 and above read l2.c starting at
                    // entry 0.
                    if ((levelIndex = counters[2]) <= 15) {
                        array = ResourceLoader.loadBytes("/l1.c", levelIndex - 1);
                    } else {
                        array = ResourceLoader.loadBytes("/l2.c", levelIndex - 16);
                    }

                    loadLevel(array, false);
                }

                // This is checked on every stage-1 call, including calls where neither level
                // branch ran.
                if ((counters[0] & 0x100) == 0) {
                    counters[0] |= 0x100;
                    holeData = new byte[136];
                    for (int i = 0; i < 136; i++) {
                        holeData[i] = -1;
                    }
                    candidates = new int[10][7];
                    return;
                }
                break;
            case 2:
                if ((counters[0] & 0x40) == 0) {
                    counters[0] |= 0x40;
                    particleData = new int[350];
                    particleCount = 0;
                    return;
                }
                break;
            case 3: {
                System.gc();
                releaseAll();
                if (gameState[9] == 0) {
                    handleEvent(16384);
                    return;
                }
                handleEvent(1024);
                break;
            }
            default:
                break;
        }
    }

    // The level parser's cell lists are not read once the hole is loaded.
    private static void releaseAll() {
        tileEntries = null;
        tileHeadIndex = null;
    }

    private static void releaseSection() {
        int section = counters[0];
        if (gameState[9] != 0) {
            // With gameState[9] set, counters[1] acts as a mask: only sections whose bits are in
            // both words are released.
            section &= counters[1];
        }

        if ((section & 0x40) != 0) {
            particleData = null;
            counters[0] &= ~0x40;
        }

        if ((section & 0x82) != 0) {
            tileEntries = null;
            tileFlags = null;
            tileHeadIndex = null;
            // Only the bits present in section are cleared. A mask can therefore leave 0x02 set
            // with 0x80 clear, and stage 1 then takes its reload-only branch.
            counters[0] &= ~(section & 0x82);
        }

        if ((section & 1) != 0) {
            if (flyByPath != null) {
                int i = FLY_BY_SIZE - 1;
                while (true) {
                    if (i < 0) break;
                    flyByPath[i] = null;
                    i--;
                }
            }

            flyByPath = null;
            decorationData = null;
            bumpers = null;
            bonusItems = null;
            scorePopups = null;
            shotPlans = null;
            config = null;
            warps = null;

            // The fixed bounds 9, 4 and 29 match the row counts 10, 5 and 30 allocated in
            // loadStage. Change them together.
            if (coins != null) {
                int i = 9;
                while (true) {
                    if (i < 0) break;
                    coins[i] = null;
                    i--;
                }
            }

            coins = null;

            if (cabinets != null) {
                int i = 4;
                while (true) {
                    if (i < 0) break;
                    cabinets[i] = null;
                    i--;
                }
            }

            cabinets = null;
            aimLine = null;

            if (gridTable != null) {
                int i = 29;
                while (true) {
                    if (i < 0) break;
                    gridTable[i] = null;
                    i--;
                }
            }

            gridTable = null;
            ballState = null;
            counters[0] &= ~1;
        }

        if ((section & 0x100) != 0) {
            if (candidates != null) {
                int i = 9;
                while (true) {
                    if (i < 0) break;
                    candidates[i] = null;
                    i--;
                }
            }
            candidates = null;
            holeData = null;
            counters[0] &= ~0x100;
        }
    }

    private static void loadHeader() {
        byte[] data = ResourceLoader.loadBytes("/gf.lvc", 597);
        int pos = 2;
        int i = 0;
        // 15 little-endian 16-bit values into config[0..14]
        while (i < 15) {
            // Example: bytes 0x34, 0x12 give 0x1234.
            config[i] = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
            i++;
            pos += 2;
        }
        // 28 single bytes into config[21..48]
        int j = 21;
        while (j < 49) {
            config[j] = data[pos] & 0xff;
            j++;
            pos++;
        }
        // Two bytes are skipped before the group table. config[15..20] is not filled here.
        pos++;
        int reserved = 0;
        pos++;
        int tableBase = pos;
        // The entry table starts 8 bytes after the group table, so there are four 16-bit group
        // offsets and gameState[3] must be 0..3.
        int entryBase = 8 + pos;
        // pick the course entry from the group table using gameState[3] and gameState[4]
        int groupOffset = data[tableBase + 2 * gameState[3]] & 0xff | (data[tableBase + 2 * gameState[3] + 1] & 0xff) << 8;
        int groupSize = data[groupOffset] & 0xff;
        // Group entries are 1-based course numbers and gameState[4] wraps modulo the group's
        // count. A group size byte of 0 makes this throw ArithmeticException.
        int entryIndex = (data[groupOffset + 1 + gameState[4] % groupSize] & 0xff) - 1;
        int p = data[entryBase + 2 * entryIndex] & 0xff | (data[entryBase + 2 * entryIndex + 1] & 0xff) << 8;
        counters[2] = data[p] & 0xff;
        p++;
        // The low nibble goes to gameState[14] and the high nibble to gameState[19]. Example: 0x53
        // gives 3 and 5.
        int packed = data[p] & 0xff;
        p++;
        gameState[14] = packed >> 0 & 0xf;
        gameState[19] = packed >> 4 & 0xf;
        int packed16 = data[p] & 0xff | (data[p + 1] & 0xff) << 8;
        p += 2;
        gameState[15] = packed16 & 0xff;
        // packed16 is at most 0xFFFF, so gameState[16] stays within 0..255.
        gameState[16] = packed16 >> 8;
        // shotPlans holds 9 bytes, so the plan count byte can be at most 3.
        shotPlanLength = (data[p] & 0xff) * 3;
        p++;
        for (int k = 0; k < shotPlanLength; k += 3) {
            shotPlans[k + 0] = (byte) (data[p] & 0xff);
            shotPlans[k + 1] = (byte) (data[p + 1] & 0xff);
            shotPlans[k + 2] = (byte) (data[p + 2] & 0xff);
            p += 3;
        }
        // cabinets has 5 rows, so at most 5 cabinets fit.
        cabinetCount = data[p] & 0xff;
        p++;
        int k = 0;
        // each cabinet: one flag byte followed by a 16-bit value
        while (k < cabinetCount) {
            if ((data[p] & 1) == 0) {
                cabinets[k][0] = 1;
            } else {
                cabinets[k][0] = 2;
            }
            cabinets[k][1] = -1;
            cabinets[k][2] = -1;
            cabinets[k][4] = (short) (data[p] >> 1 & 1);
            cabinets[k][5] = (short) (data[p] >> 2 & 3);
            // Bits 2–3 of the flag byte are rotated by the table in config[49..52] and wrapped to
            // 0..3. Example: flag 0x2D with gameState[17] = 1 gives 3 + config[50] (2) = 5, and 5
            // & 3 = 1.
            cabinets[k][5] += config[49 + gameState[17]];
            cabinets[k][5] &= 3;
            cabinets[k][6] = (short) (data[p] >> 4 & 0xf);
            // This is an unsigned 16-bit value stored in a short, so values above 32767 read back
            // negative.
            cabinets[k][3] = (short) (data[p + 1] & 0xff | (data[p + 1 + 1] & 0xff) << 8);
            k++;
            p += 3;
        }
    }

    /**
     * 游戏具体逻辑，在需要的地方调用函数
     * @return 返回事件
     */
    private static int updateGame() {
        int temp = 0;

        if (keyBits != 0) {
            fadeStep = 10;
        }
        //游戏进行中 进入瞄准状态
        if (golfState == 16 && (playPhase == 1 || playPhase == 1048576)) {
            //瞄准模式
            int state = 0;
            // 自由视角
            if (playPhase == 1048576) {
                if ((keyBits & 4) != 0) {
                    freeLookPos[1] += 50.0F;
                } else if ((keyBits & 8) != 0) {
                    freeLookPos[1] -= 50.0F;
                } else if ((keyBits & 1) != 0) {
                    freeLookPos[0] -= 50.0F;
                } else if ((keyBits & 2) != 0) {
                    freeLookPos[0] += 50.0F;
                }
                // Keeps the free-look point inside the course rectangle with a 250 margin. In each
                // pair the second check runs last, so it wins when the range is empty.
                if (freeLookPos[0] < courseOrigin[0] + 250.0F) {
                    freeLookPos[0] = courseOrigin[0] + 250.0F;
                }
                if (freeLookPos[0] > courseOrigin[0] - courseBounds[0][1] * 2.0F - 250.0F) {
                    freeLookPos[0] = courseOrigin[0] - courseBounds[0][1] * 2.0F - 250.0F;
                }
                if (freeLookPos[1] > courseOrigin[1] - 250.0F) {
                    freeLookPos[1] = courseOrigin[1] - 250.0F;
                }
                if (freeLookPos[1] < courseOrigin[1] - courseBounds[0][2] * 2.0F + 250.0F) {
                    freeLookPos[1] = courseOrigin[1] - courseBounds[0][2] * 2.0F + 250.0F;
                }
            } else {
                // 普通瞄准
                boolean moveBallToward = false;
                // Chords are tested before single keys: 6 is keys 4 and 2, 5 is 4 and 1, 9 is 8
                // and 1, and 10 is 8 and 2.
                if ((keyBits & 6) == 6) {
                    yawOffset += 3.0F;
                    moveBallToward = true;
                } else if ((keyBits & 5) == 5) {
                    yawOffset -= 3.0F;
                    moveBallToward = true;
                } else if ((keyBits & 9) == 9) {
                    zoomOffset += 25.0F;
                    moveBallToward = true;
                } else if ((keyBits & 0xa) == 10) {
                    zoomOffset -= 25.0F;
                    moveBallToward = true;
                } else {
                    // The first plain key after a camera chord only snaps yaw and zoom back. It is
                    // then dropped, so it neither pitches nor aims in this call.
                    if (keyBits != 0 && cameraAdjusted) {
                        yawOffset = 0.0F;
                        zoomOffset = 0.0F;
                        cameraAdjusted = false;
                        keyBits = 0;
                    }
                    // Keys 4 and 8 tilt the view; pitch stays within 0..75.
                    if ((keyBits & 4) != 0) {
                        cameraPitch -= 3.0F;
                        if (cameraPitch < 0.0F) {
                            cameraPitch = 0.0F;
                        }
                    } else if ((keyBits & 8) != 0) {
                        cameraPitch += 3.0F;
                        if (cameraPitch > 359.0F) {
                            cameraYaw -= 360.0F;
                        }
                        if (cameraPitch > 75.0F) {
                            cameraPitch = 75.0F;
                        }
                    }
                }
                if (moveBallToward) {
                    if (!cameraAdjusted) {
                        cameraAdjusted = true;
                        savedYaw = cameraYaw;
                    }
                    // The zoom offset stays within -1000..0.
                    if (zoomOffset < -1000.0F) {
                        zoomOffset = -1000.0F;
                    } else if (zoomOffset > 0.0F) {
                        zoomOffset = 0.0F;
                    }
                }
            }
            // Key 0x100 switches between aiming and free look once per press, and
            // lookKeyHeld blocks repeats while the key is held. Entering free look saves
            // pitch and yaw and starts at ballPos; leaving restores only pitch.
            if ((keyBits & 0x100) != 0) {
                if (!lookKeyHeld) {
                    if (playPhase == 1) {
                        playPhase = 1048576;
                        freeLookPos[0] = ballPos[0];
                        freeLookPos[1] = ballPos[1];
                        freeLookPos[2] = ballPos[2];
                        savedPitch = cameraPitch;
                        savedYaw = cameraYaw;
                    } else if (playPhase == 1048576) {
                        playPhase = 1;
                        cameraPitch = savedPitch;
                    }
                    lookKeyHeld = true;
                }
            } else {
                lookKeyHeld = false;
            }
        }
        eventTicks++;
        // if game started
        if (golfState == 16) {
            // i keeps the state on entry. A change resets phaseTicks below, so a limit of n means
            // the n-th call after entering the state.
            int i = playPhase;
            phaseTicks++;
            updateFrame();

            line_1549:
            switch (playPhase) {
                // Below 37 calls this falls through into the aiming code, which tests playPhase ==
                // 4096 itself and leaves early on any key in 83.
                case 4096:
                    if (phaseTicks >= 37) {
                        playPhase = 262144;
                        break;
                    }
                case 1:
                    if(keyComboActive[5]==1)
                    {
                        temp = 0x80000000;
                    }else{
                        // Two-key chords are camera moves, so the aim is left alone while one is
                        // held; updateRotation still runs.
                        if(    (keyBits & 6 )!=6
                                && (keyBits & 5 )!=5
                                && (keyBits & 10)!=10
                                && (keyBits & 9 )!=9
                        )
                        {
                            if (playPhase == 4096 && (keyBits & 83) !=0) {
                                playPhase = 262144;
                            } else {
                                // The turn step grows with how long left or right is held: 4 below
                                // 5 calls, 8 from 5 and 16 from 10. ballState[44] counts those
                                // calls and resets when neither key is held.
                                int mobility_1 = 4;
                                if (ballState[44] >= 10) {
                                    mobility_1 = 16;
                                } else if (ballState[44] >= 5) {
                                    mobility_1 = 8;
                                }
                                if ((keyBits & 1) != 0) {
                                    // Addition binds before the mask, so the angle wraps within
                                    // 0..511: 510 + 4 gives 2, and 2 - 4 gives 510.
                                    ballState[37] = ballState[37] + mobility_1 & 0x1ff;
                                }
                                if ((keyBits & 2) != 0) {
                                    ballState[37] = ballState[37] - mobility_1 & 0x1ff;
                                }
                                if ((keyBits & 3) != 0) {
                                    predictTrajectory();
                                    ballState[44] = ballState[44] + 1;
                                } else {
                                    ballState[44] = 0;
                                }
                                // Keys 0x50 start the power meter at 0, rising. Clearing keyBits
                                // keeps later checks in this call from seeing the press.
                                if ((keyBits & 0x50) != 0) {
                                    keyBits = 0;
                                    ballState[39] = 300;
                                    ballState[38] = 0;
                                    playPhase = 2;
                                }
                            }
                        }
                        updateRotation();

                    }
                    break;
                case 2:
                    if ((keyBits & 0x50) != 0) {
                        ballState[6] = ballState[0];
                        ballState[7] = ballState[1];
                        // Launch velocity uses half the meter power along angle ballState[37]:
                        // [3] takes the cosine (index + 128) and [4] the negated sine. The start
                        // point is kept in [6] and [7], where screen 0x40000 later sends the ball
                        // back.
                        ballState[4] = -(ballState[38] / 2 * ResourceLoader.sinTable[ballState[37]] >> 8);
                        ballState[3] = ballState[38] / 2 * ResourceLoader.sinTable[128 + ballState[37] & 0x1ff] >> 8;
                        keyBits = 0;
                        playPhase = 65536;
                        break;
                    }
                    if ((keyBits & 32) != 0) {
                        keyBits = 0;
                        playPhase = 1;
                        break;
                    }
                
                    // The meter step is a ninth of the current power, but at least 100: that gives
                    // 100 at 256 and 300 at 2700. Power bounces between 256 and maxPower, with the
                    // sign of ballState[39] as the direction. From 0, the first step gives 100,
                    // which is clamped to 256.
                    int meterStep = ballState[38] / 9;
                    if (meterStep < 100) {
                        meterStep = 100;
                    }
                    if (ballState[39] > 0) {
                        ballState[38] += meterStep;
                    } else {
                        ballState[38] -= meterStep;
                    }
                    if (ballState[38] >= maxPower) {
                        ballState[38] = maxPower;
                        ballState[39] = -1;
                    }
                    if (ballState[38] <= 256) {
                        ballState[38] = 256;
                        ballState[39] = 1;
                    }
                    break;

                case 4:
                    simulateBall();
                    // ball state 2: out of range
                    if (ballState[10] == 2) {
                        playPhase = 512;
                        // Out of range: the player's stat [2] drops by one, and state 512 raises
                        // event 4 on the next call.
                        playerStats[gameState[5]][2]--;
                        break;
                    }

                    if (ballState[10] == 3) {
                        temp = 262144;
                        break;
                    }

                    // Each bit of GameData.values[9] gates a one-time event; once its bit is set, that
                    // check never fires again while the bit stays set. The event puts a code from
                    // 22 to 27 in GameData.values[211] and returns 536870912 through handleEvent.
                    if ((GameData.values[9] & 8) == 0 && playerStats[gameState[5]][2] == 0)
                    {
                        // Dividing by 655360 (10 << 16) gives the tile index, so a position of
                        // 3276800 falls in tile 5.
                        int hitIndex = findCabinetAt(ballState[0] / 655360, ballState[1] / 655360, 1, 1);
                        int hitFlag = 0;
                        if (hitIndex != -1) {
                            hitFlag = 1;
                        }

                        if (hitFlag != 0) {
                            GameData.values[9] |= 8;
                            GameData.values[211] = 25;
                            temp = 536870912;
                            break;
                        }
                    }
                    if ((GameData.values[9] & 0x20) == 0x0 && ballState[31] != 0) {
                        GameData.values[9] |= 0x20;
                        GameData.values[211] = 27;
                        temp = 536870912;
                        break;
                    }
                    // Velocity is reduced by 8 bits before squaring so the sum stays inside int.
                    int velX = ballState[3] >> 8;
                    int velY = ballState[4] >> 8;
                    int speedSquared = velX * velX + velY * velY;
                    // Offsets from the hole in whole units. Capture needs a distance below 5
                    // (squared 25), speed squared below 692224 (832 squared) and ballState[10] ==
                    // 0.
                    int dx = ballState[0] - ballState[33] >> 16;
                    int dy = ballState[1] - ballState[34] >> 16;

                    //radius & speed judgement
                    if (ballState[10] == 0 && dx * dx + dy * dy < 25 && speedSquared < 692224) {
                        capturedWarp = -1;
                        spiralCenterX = ballState[33];
                        spiralCenterY = ballState[34];
                        spiralAngle = ResourceLoader.atan2(dy,dx)<<1;
                        int reverseHeading = ResourceLoader.atan2(-ballState[4],-ballState[3])<<1;
                        // Signed gap between the ball's bearing from the centre and its reversed
                        // heading, wrapped into -255..256 on the 512-step circle.
                        spiralSpin = spiralAngle-reverseHeading+512 & 0x1ff;
                        if (spiralSpin>256){
                            spiralSpin = spiralSpin - 512;
                        }
                        // Scales the signed angle gap by three times speed squared over the
                        // capture limit, so at that limit a gap of 256 gives a spin near 768. The
                        // gap is at most 256 and speed squared is below 692224 here, so the
                        // product stays under 2^31.
                        spiralSpin = ((spiralSpin*3*speedSquared) / 692224);
                        spiralRadius = 1280;
                        playPhase = 64;
                    }
                    if ((GameData.values[9] & 0x10) == 0) {
                        int tileX = ballState[0] / 655360;
                        int tileY = ballState[1] / 655360;
                        // tileFlags is row-major with mapWidth tiles per row. Bits 3..5 of a tile
                        // hold its type.
                        if ((tileFlags[tileY * mapWidth + tileX] >> 3 & 7) == 2) {
                            GameData.values[9] |= 0x10;
                            GameData.values[211] = 26;
                            temp = 536870912;
                            break;
                        }
                    }
                    if ((GameData.values[9] & 0x4) == 0) {
                        // Hazard entries are five shorts. The first two are a position in whole
                        // units, matched within distance 10 (squared 100).
                        for (int entry = 0; entry < decorationDataLength; entry += 5) {
                            dx = decorationData[entry + 0] - (ballState[0] >> 16);
                            dy = decorationData[entry + 1] - (ballState[1] >> 16);
                            if (dx * dx + dy * dy < 100) {
                                GameData.values[9] |= 4;
                                GameData.values[211] = 24;
                                temp = 536870912; 
                                // Labelled break: it leaves the whole switch, not only the hazard
                                // loop.
                                break line_1549;
                            }
                        }
                    }

                    if (ballState[10] == 0) {
                        // Warps are four ints each: x and y in raw units, then the packed exit
                        // read in case 1024. The loop does not stop on a match, so the last
                        // matching warp wins, and a warp match overrides a hole capture set above.
                        for (int warp = 0; warp < warpCount; warp++) {
                            int warpBase = warp << 2;
                            dx = ballState[0] - warps[warpBase + 0] >> 16;
                            int warpDy = ballState[1] - warps[warpBase + 1] >> 16;
                            if (dx * dx + warpDy * warpDy < 25) {
                                capturedWarp = warp;
                                spiralCenterX = warps[warpBase + 0];
                                spiralCenterY = warps[warpBase + 1];
                                spiralAngle = ResourceLoader.atan2(warpDy,dx)<<1;
                                int reverseHeading = ResourceLoader.atan2(-ballState[4],-ballState[3])<<1;
                                spiralSpin = spiralAngle-reverseHeading+512 & 0x1ff;
                                if (spiralSpin>256){
                                    spiralSpin = spiralSpin - 512;
                                }
                                spiralSpin = ((spiralSpin*3*speedSquared) / 692224);
                                spiralRadius = 1280;
                                SoundPlayer.play(2, false, false);
                                ballState[17] = warp;
                                playPhase = 1024;
                            }
                        }
                    }

                    int coin = 0;
                    while (coin < coinCount) {
                        dx = ballState[0] - coins[coin][0] >> 16;
                        dy = ballState[1] - coins[coin][1] >> 16;
                        int heightAboveGround = ballState[2] - terrainHeight(ballState[0], ballState[1]);
                        // A coin is taken within distance 6 (squared 36) and less than 655360
                        // above the terrain.
                        if (dx * dx + dy * dy >= 36 || heightAboveGround >= 655360) {
                            coin++;
                            continue;
                        }
                        playerStats[gameState[5]][2]++;
                        // move the collected coin behind the active ones
                        if (coin < coinCount - 1) {
                            int[] taken = coins[coin];
                            coins[coin] = coins[coinCount - 1];
                            coins[coinCount - 1] = taken;
                        }
                        // The index is not advanced after a pickup, so the coin swapped in from
                        // the end is tested in the same pass. Slots from coinCount up hold coins
                        // already collected.
                        coinCount--;
                        playerStats[gameState[5]][3] += config[48];
                        spawnScorePopup(config[48], ballState[0], ballState[1], 22);
                        if (playerStats[gameState[5]][2] == 1) {
                            spawnScorePopup(-1, ballState[0], ballState[1], 22);
                        }
                        spawnParticles(15, ballState[0], ballState[1], ballState[2], 0, 0, 185536, 35536, 35536, 65536);
                        SoundPlayer.play(9, false, false);
                        if ((GameData.values[9] & 0x2) == 0) {
                            GameData.values[9] |= 0x2;
                            GameData.values[211] = 23;
                            temp = 536870912;
                            // This break leaves only the coin loop; the item and stop checks below
                            // still run in this call.
                            break;
                        }
                    }

                    int itemIndex = 0;
                    // Items are four shorts each: x and y in whole units, then a type that selects
                    // config[45 + type].
                    while (itemIndex < bonusItemCount) {
                        int itemDx = (ballState[0] >> 16) - bonusItems[itemIndex + 0];
                        int itemDy = (ballState[1] >> 16) - bonusItems[itemIndex + 1];
                        int itemDistSquared = itemDx * itemDx + itemDy * itemDy;
                        int heightAboveGround = ballState[2] - terrainHeight(ballState[0], ballState[1]);
                        if (itemDistSquared < 36 && heightAboveGround < 655360) {
                            int itemPoints = config[45 + bonusItems[itemIndex + 2]];
                            playerStats[gameState[5]][3] += itemPoints;
                            spawnScorePopup(itemPoints, ballState[0], ballState[1], 22);
                            // With 12 entries, taking item 0 moves entries 8..11 into 0..3 and
                            // leaves a length of 8. The index stays put so the moved item is
                            // tested next.
                            bonusItemCount -= 4;
                            // fill the gap with the last item's four entries
                            if (itemIndex != bonusItemCount) {
                                for (int i_15 = 0; i_15 < 4; i_15++) {
                                    bonusItems[itemIndex + i_15] = bonusItems[bonusItemCount + i_15];
                                }
                            }
                            continue;
                        }
                        itemIndex += 4;
                    }

                    if (ballState[10] == 1) {
                        playPhase = 256;
                        break;
                    }

                    break;
                case 8:
                case 8192:
                    int moveX = ballState[28] - ballState[0];
                    int moveY = ballState[29] - ballState[1];
                    int speedFactor = 0;
                    // Snaps onto the target once within about 7 units (squared distance below 50),
                    // then hands over to state 32768.
                    if ((moveX >> 16) * (moveX >> 16) + (moveY >> 16) * (moveY >> 16) < 50) {
                        ballState[0] = ballState[28];
                        ballState[1] = ballState[29];
                        ballState[2] = 3276800;
                        playPhase = 32768;
                        break;
                    }
                    // Subtraction binds before the shift, so height closes half the gap to 3276800
                    // each call: from 0 it goes to 1638400, then 2457600.
                    int rise = 3276800 - ballState[2] >> 1;
                    int absDx = moveX > 0 ? moveX : -moveX;
                    int absDy = moveY > 0 ? moveY : -moveY;
                    // The ball moves at most 262144 (4 units) per call along the longer axis. The
                    // shorter axis is scaled in whole units to keep the ratio. With dx 1310720 and
                    // dy 327680, dy becomes (1280 * 1024 / 1310720) << 16 = 65536, a step of 4 by
                    // 1.
                    if (absDx > absDy && absDx > 262144) {
                        moveY = (moveY >> 8) * 1024 / absDx << 16;
                        moveX = moveX > 0 ? 262144 : -262144;
                    } else if (absDy > 262144) {
                        moveX = (moveX >> 8) * 1024 / absDy << 16;
                        moveY = moveY > 0 ? 262144 : -262144;
                    }
                    ballState[0] += moveX;
                    ballState[1] += moveY;
                    ballState[2] += rise;
                    break;
                case 16:
                    if (phaseTicks >= 5) {
                        // Lowers ballState[60] from 983040 above the terrain at [58], [59] to
                        // terrain level over five calls: 786432 at timer 6, 0 at timer 10, when
                        // state 8 takes over.
                        ballState[60] = 983040 - 983040 * (phaseTicks - 5) / 5 + terrainHeight(ballState[58], ballState[59]);
                    }
                    if (phaseTicks >= 10) {
                        ballState[62] = 0;
                        playPhase = 8;
                        break;
                    }
                    simulateBall();
                    break;
                case 32:
                    if (phaseTicks >= 15) {
                        playPhase = 16;
                        break;
                    }
                    break;

                case 256:
                    playerStats[gameState[5]][4]++;
                    if(playerStats[gameState[5]][4]==gameState[14]+1)
                    {spawnScorePopup(-6, ballState[0], ballState[1], 22);}
                    playPhase = 1;
                    break;

                case 512:
                    temp = 4;
                    break;
                case 64:
                case 1024:
                    // The spin share grows from nothing at radius 1280 to the full spiralSpin at
                    // radius 0, so the ball curls tighter as it closes in. Index plus 128 is a
                    // quarter turn of the 0x1ff circle, which gives the cosine for x.
                    int spiralIndex = (spiralAngle + ((1280 - spiralRadius) * spiralSpin) / 1280 + 512) & 0x1ff;
                    ballState[0] = spiralCenterX + (ResourceLoader.sinTable[spiralIndex + 128 & 0x1ff] * spiralRadius >> 8);
                    ballState[1] = spiralCenterY + (ResourceLoader.sinTable[spiralIndex & 0x1ff] * spiralRadius >> 8);
                    // Starting at 1280 and shrinking by 128 per call, the spiral lasts ten calls
                    // before the hole or warp handling below runs.
                    spiralRadius -= 128;
                    if (spiralRadius > 0) {
                        break;
                    }
                    if (playPhase == 64) {
                        temp = 32;
                        SoundPlayer.play(2, false, false);
                        break;
                    }
                    // The Bezier starts at the warp at height 0 and ends at the packed exit: low
                    // byte is x and high byte is y, each times 327680 (half a tile). For 0x0304
                    // the exit is x 1310720, y 983040.
                    int warpBase = ballState[17] << 2;
                    ballState[11] = warps[warpBase + 0];
                    ballState[12] = warps[warpBase + 1];
                    ballState[13] = 0;
                    ballState[14] = (warps[warpBase + 2] & 255) * 327680;
                    ballState[15] = (warps[warpBase + 2] >> 8) * 327680;
                    ballState[16] = 16384;
                    updateViewpoints();
                    playPhase = 131072;
                    if ((GameData.values[9] & 0x1) == 0) {
                        GameData.values[9] |= 0x1;
                        GameData.values[211] = 22;
                        temp = 536870912;
                        break line_1549;
                    }
                    break;
                case 262144:
                   if(    (keyBits & 5 )!=5
                            && (keyBits & 6 )!=6
                            && (keyBits & 9 )!=9
                            && (keyBits & 10)!=10
                   )
                   {    if(ballState[57] != 0)
                       {   ballState[57] = 0;
                           playPhase = 1;
                       }
                   }
                   else{
                       playPhase = 4096;
                   }
                   ballState[57] = 0;
                   playPhase = 1;
                   break;

                case 131072:
                    if (phaseTicks == 2) {
                        spawnScorePopup(-3, ballState[11], ballState[12], 5);
                    } else if (phaseTicks == 5) {
                        spawnScorePopup(-4, ballState[11], ballState[12], 5);
                    } else if (phaseTicks == 10) {
                        spawnScorePopup(-5, ballState[11], ballState[12], 5);
                    }
                    if (phaseTicks >= 15) {
                        playPhase = 2048;
                    }
                    break;
                case 2048:
                    // cubic Bezier flight from the warp entry to its exit over 30 frames
                    ballState[18]++;
                    // The counter is raised before use, so the first call already uses step 1 and
                    // step 30 comes after 30 calls.
                    int step = ballState[18];
                    int rest = 30 - ballState[18];
                    int steps = 30;

                    // Cubic Bezier weights are scaled so they sum to about 128; at step 15 they
                    // are 16, 48, 48 and 16. Each coordinate is shifted right by 7 before
                    // multiplying so the product stays inside int. At step 30 only the last weight
                    // is left (128), so the ball lands on the end point minus its low 7 bits.
                    int w0 = (rest * rest * rest << 7) / (steps * steps * steps);
                    int w1 = (3 * step * rest * rest << 7) / (steps * steps * steps);
                    int w2 = (3 * step * step * rest << 7) / (steps * steps * steps);
                    int w3 = (step * step * step << 7) / (steps * steps * steps);
                    ballState[0] = (ballState[11] >> 7) * w0;
                    ballState[0] += (ballState[19] >> 7) * w1;
                    ballState[0] += (ballState[22] >> 7) * w2;
                    ballState[0] += (ballState[14] >> 7) * w3;
                    ballState[1] = (ballState[12] >> 7) * w0;
                    ballState[1] += (ballState[20] >> 7) * w1;
                    ballState[1] += (ballState[23] >> 7) * w2;
                    ballState[1] += (ballState[15] >> 7) * w3;
                    ballState[2] = (ballState[13] >> 7) * w0;
                    ballState[2] += (ballState[21] >> 7) * w1;
                    ballState[2] += (ballState[24] >> 7) * w2;
                    ballState[2] += (ballState[16] >> 7) * w3;

                    // After 30 steps the ball continues as a plain flight with no horizontal speed
                    // and a vertical speed of -327680.
                    if (ballState[18] >= 30) {
                        ballState[3] = 0;
                        ballState[4] = 0;
                        ballState[5] = -327680;
                        playPhase = 4;
                        break;
                    }
                    break;
                case 32768:
                    // After 5 calls the ball stops, and its position is recorded in [58..60] for
                    // state 16.
                    if (phaseTicks >= 5) {
                        ballState[3] = 0;
                        ballState[4] = 0;
                        ballState[5] = 0;

                        ballState[58] = ballState[0];
                        ballState[59] = ballState[1];
                        ballState[60] = ballState[2];
                        ballState[61] = 0;
                        ballState[62] = 8;
                        playPhase = 4;
                    }
                    break;
                case 65536:
                    playPhase = 99;
                    animating = true;
                    animMode = 0;
                    animFrame = 0;
                    swingPower = (float)ballState[38]/maxPower;
                    backswing = true;
                    swingStep = swingRestStep;
                    break;

                case 99:
                    // The shot only flies once animating is false.
                    if (!animating) {
                        SoundPlayer.play(1, false, false);
                        ResourceLoader.vibrate(1000);
                        playPhase = 4;
                    }
                    break;

            }
            if (playPhase != i) {
                if (playPhase == 1) {
                    predictTrajectory();
                }
                phaseTicks = 0;
            }
        } else if (golfState == 4) {
            updateFrame();
            if (keyBits != 0 || eventTicks >= 45) {
                // Setting bit 8 here means the code-25 check during flight will not fire later.
                GameData.values[9] |= 0x8;
                temp = 256;
            }
        } else if (golfState == 0x40000) {
            if (keyBits != 0 || eventTicks >= 15) {
                // Sends the ball back toward the last shot's start; state 8 then moves it there.
                ballState[28] = ballState[6];
                ballState[29] = ballState[7];
                playPhase = 8;
                temp = 16;
            }
        } else if (golfState == 0x400000) {
            updateFrame();
            if (keyBits != 0 || eventTicks >= 22) {
                temp = 64;
            }
        } else if (golfState == 0x20) {
            updateFrame();
            if (keyBits != 0 || eventTicks >= 30) {
                if (GameData.values[194] > 0) {
                    temp = 0x800000;
                } else {
                    temp = 0x2000000;
                }
            }
        } else if (golfState == 0x800000) {
            updateFrame();
            if (keyBits != 0 || eventTicks >= 75) {
                temp = 0x2000000;
            }
        } else if ((golfState & 0xa6000003) != 0) {
            updateFrame();
            GameData.handleInput(keyBits);
            keyBits &= 32;
            heldKeys = 0;
            if (GameData.values[210] == 0) {
                if (golfState == 2) {
                    // Demo path points are tile coordinates times 655360. The next point is taken
                    // when moveBallToward returns true, wrapping back to the start.
                    int targetX = flyByPath[flyByIndex][0] * 655360;
                    int targetY = flyByPath[flyByIndex][1] * 655360;
                    if (moveBallToward(targetX, targetY, terrainHeight(targetX, targetY))) {
                        flyByIndex++;
                        if (flyByIndex >= flyByLength) {
                            flyByIndex = 0;
                        }
                    }
                }
            } else if (golfState == 1) {
                temp = 0x800;
            } else if (golfState == 0x4000000) {
                temp = 0x8000000;
            } else if (golfState == 2) {
                if (gameState[0] == 1) {
                    temp = 0x4000000;
                } else if (gameState[0] == 2) {
                    temp = 0x2000;
                }
            } else if (golfState == 0x2000000) {
                if (gameState[0] == 2 && gameState[6] == 5) {
                    setMode(6);
                } else {
                    temp = 64;
                }
            } else if ((golfState & 0x20000000) != 0) {
                temp = 16;
            } else if (golfState == 0x80000000) {
                switch (GameData.values[200]) {
                    case 0:
                    case 1:
                        // speedRetention becomes (value + 206) << 8 and maxPower becomes (value + 10)
                        // << 8.
                        speedRetention = (GameData.values[202] + 206) << 16 >> 8;
                        maxPower = (GameData.values[201] + 10) << 8;
                        temp = 16;

                        break;
                    case 2:
                        // Splits a flat index into a group of nine and a slot: 13 gives 1 and 4.
                        gameState[3] = GameData.values[6] / 9;
                        gameState[4] = GameData.values[6] % 9;
                        temp = 512;

                        break;
                }

            }
        } else if ((golfState & 0x18048) != 0) {
            GameData.handleInput(keyBits);
            keyBits &= 32;
            heldKeys = 0;
            if (golfState == 0x8000) {
                // The particle source alternates between left and right each tick.
                if ((eventTicks & 1) == 0) {
                    spawnParticles(1, -65536, 0, 0, 15000, 0, 131000, 3750, 0, 8733);
                } else {
                    spawnParticles(1, 65536, 0, 0, -15000, 0, 131000, 3750, 0, 8733);
                }
                applyGravity(273);
            }
            if (GameData.values[210] != 0) {
                if (golfState == 0x8000) {
                    if (gameState[6] == 3) {
                        temp = 128;
                    } else {
                        temp = 0x1000000;
                    }
                } else if (golfState == 0x40) {
                    // In this branch no event is raised; setMode switches the mode directly.
                    if (gameState[0] == 2 && GameData.values[34] != 0) {
                        pageAfterLoad = 2;
                        setMode(4);
                    }
                    else
                        temp = 8;
                } else if (golfState == 0x8) {
                    if (gameState[6] == 2) {
                        temp = 128;
                    } else if (gameState[0] == 1) {
                        temp = 0x8000;
                    } else if (gameState[0] == 2) {
                        temp = 0x1000000;
                    }
                } else if (golfState == 0x10000) {
                    // Returns directly, skipping the command slots below and handleEvent.
                    return 0x40;
                }
            }
        } else if (golfState == 0x2000) {
            updateFrame();
            if (keyBits != 0 || eventTicks >= 30) {
                temp = 0x8000000;
            }
        }
        // Command slots are checked in this order and each overwrites temp, so slot 7 beats 3, 3
        // beats 6, 6 beats 1, and all of them beat the screen logic above.
        if (keyComboActive[1] != 0) {
            // The index is one-based from 1 to 27: 14 gives group 1, slot 4. Out-of-range values
            // are dropped, but the slot is still cleared.
            if (keyArgs[1] >= 1 && keyArgs[1] <= 27) {
                gameState[3] = (keyArgs[1] - 1) / 9;
                gameState[4] = (keyArgs[1] - 1) % 9;
                temp = 512;
            }
            keyComboActive[1] = 0;
            keyArgs[1] = 0;
        }

        if (keyComboActive[6] != 0) {
            temp = 0x40000000;
            keyComboActive[6] = 0;
        }
        if (keyComboActive[3] != 0) {
            int i = gameState[5];
            playerStats[i][5] = 0;
            for (int i_16 = 0; i_16 < cabinetCount; i_16++) {
                playerStats[i][5] += cabinets[i_16][3];
            }
            playerStats[i][4] = 1;
            temp = 32;
            keyComboActive[3] = 0;
        }
        if (keyComboActive[7] != 0) {
            int i = gameState[5];
            playerStats[i][5] = 0;
            playerStats[i][4] = gameState[14] + 20;
            temp = 32;
            keyComboActive[7] = 0;
        }

        // Only a nonzero event goes through handleEvent; otherwise the result is 0.
        if (temp != 0) {
            return handleEvent(temp);
        }
        return 0;

    }

    /**
     * Advances every per-frame animation by one tick. Phases masked with 65535 wrap in 16 bits,
     * and those masked with 4095 wrap in 12 bits. For example, 324 per frame on a 4095 mask wraps
     * about every 12.6 frames.
     */
    private static void updateFrame() {
        int parItemIndex = CourseCanvas.gameState[34];
        int height = CourseCanvas.playerStats[parItemIndex][4] - CourseCanvas.gameState[14];
        if (height < 0) {
            height = 0;
        }
        else if (height > 10) {
            height = 10;
        }
        height = CourseCanvas.config[4 + height] + CourseCanvas.playerStats[parItemIndex][5];
        height += CourseCanvas.playerStats[parItemIndex][3];

        // A ramp counter of -1 means "snap": the start and the target both take the new value, so
        // no blend is shown.
        if (CourseCanvas.gameState[25] == -1) {
            CourseCanvas.gameState[26] = height;
            CourseCanvas.gameState[11] = height;
        }
        // gameState[26] is the ramp start and gameState[11] the target, blended at fraction
        // gameState[25]/22. A new target rebases the start to the current blended point so the
        // value does not jump. With start 100, target 200 and counter 11, the new start is 150.
        if (CourseCanvas.gameState[11] != height) {
            CourseCanvas.gameState[26] += (CourseCanvas.gameState[11] - CourseCanvas.gameState[26]) * CourseCanvas.gameState[25] / 22;
            CourseCanvas.gameState[11] = height;
            CourseCanvas.gameState[25] = 0;
        }
        final int n = 25;
        ++CourseCanvas.gameState[n];
        // Once the counter reaches 22 it stays there and the start equals the target, so later
        // frames hold steady until the height changes.
        if (CourseCanvas.gameState[25] >= 22) {
            CourseCanvas.gameState[25] = 22;
            CourseCanvas.gameState[26] = CourseCanvas.gameState[11];
        }
        
        CourseCanvas.ballState[36] += 8738;
        CourseCanvas.ballState[36] &= 65535;

        for (int coin = 0; coin < CourseCanvas.coinCount; ++coin) {
            CourseCanvas.coins[coin][2] += 4369;
            CourseCanvas.coins[coin][2] &= 65535;
        }
        for (int warp = 0; warp < CourseCanvas.warpCount; ++warp) {
            final int phaseIndex = (warp << 2) + 3;
            CourseCanvas.warps[phaseIndex] += 8738;
            CourseCanvas.warps[phaseIndex] &= 65535;
        }
        for (int cabinet = 0; cabinet < CourseCanvas.cabinetCount; ++cabinet) {
            CourseCanvas.cabinets[cabinet][8] += 2184;
            CourseCanvas.cabinets[cabinet][8] &= 65535;
        }
        for (int i = 3; i < CourseCanvas.bonusItemCount; i += 4) {
            CourseCanvas.bonusItems[i] += 324;
            CourseCanvas.bonusItems[i] &= 4095;
        }
        for (int i = 2; i < CourseCanvas.bumperDataLength; i += 3) {
            CourseCanvas.bumpers[i] += 546;
            CourseCanvas.bumpers[i] &= 4095;
        }

        int particle = 0;
        // Particles are 7-int records. Fields 0..2 are position, 3..5 are velocity, and field 6 is
        // not touched here. Each frame the z velocity loses 16383, just under a quarter unit.
        while (particle < CourseCanvas.particleCount) {
            CourseCanvas.particleData[particle + 0] += CourseCanvas.particleData[particle + 3];
            CourseCanvas.particleData[particle + 1] += CourseCanvas.particleData[particle + 4];
            CourseCanvas.particleData[particle + 2] += CourseCanvas.particleData[particle + 5];
            CourseCanvas.particleData[particle + 3] += 0;
            CourseCanvas.particleData[particle + 4] += 0;
            CourseCanvas.particleData[particle + 5] -= 16383;
            // A particle survives only while it is inside the map and not below the terrain.
            // Otherwise it is removed.
            if (CourseCanvas.particleData[particle + 0] >= 0 && CourseCanvas.particleData[particle + 0] < CourseCanvas.mapWidth * 655360 && CourseCanvas.particleData[particle + 1] >= 0 && CourseCanvas.particleData[particle + 1] < CourseCanvas.mapHeight * 655360 && CourseCanvas.particleData[particle + 2] >= terrainHeight(CourseCanvas.particleData[particle + 0], CourseCanvas.particleData[particle + 1])) {
                particle += 7;
            }
            else {
                // Removal is swap-with-last. The index is not advanced, so the record moved in is
                // tested in the same pass. Record order is therefore not kept.
                if (particle < CourseCanvas.particleCount - 7) {
                    for (int k = 0; k < 7; ++k) {
                        CourseCanvas.particleData[particle + k] = CourseCanvas.particleData[CourseCanvas.particleCount - 7 + k];
                    }
                }
                CourseCanvas.particleCount -= 7;
            }
        }
        int offset = 0;
        // Sprite slots are 4 shorts each: lifetime, value, packed cell x|y<<8, and height. An
        // expired slot is replaced by the last slot without advancing, the same way particles are
        // removed.
        while (offset < CourseCanvas.scorePopupLength) {
            if (CourseCanvas.scorePopups[offset + 0] <= 0) {
                if (offset + 4 < CourseCanvas.scorePopupLength) {
                    CourseCanvas.scorePopups[offset + 0] = CourseCanvas.scorePopups[CourseCanvas.scorePopupLength - 4 + 0];
                    CourseCanvas.scorePopups[offset + 1] = CourseCanvas.scorePopups[CourseCanvas.scorePopupLength - 4 + 1];
                    CourseCanvas.scorePopups[offset + 2] = CourseCanvas.scorePopups[CourseCanvas.scorePopupLength - 4 + 2];
                    CourseCanvas.scorePopups[offset + 3] = CourseCanvas.scorePopups[CourseCanvas.scorePopupLength - 4 + 3];
                }
                CourseCanvas.scorePopupLength -= 4;
                continue;
            }
            else {
                --CourseCanvas.scorePopups[offset + 0];
                // Height rises by one per frame except for values -5..-3, which stay at their
                // spawn height.
                if (CourseCanvas.scorePopups[offset + 1] > -3 || CourseCanvas.scorePopups[offset + 1] < -5) {
                    ++CourseCanvas.scorePopups[offset + 3];
                }
            }
            offset += 4;
        }

        for (int i = 0; i < CourseCanvas.decorationDataLength; i += 5) {
            CourseCanvas.decorationData[i + 4] += 546;
            CourseCanvas.decorationData[i + 4] &= 4095;
        }
        dustPhase += 341;
        dustPhase &= 4095;
        
        // Ball effect states: state 8 runs phase [61] to 4096 in steps of 273 (about 15 frames),
        // then restarts at 0 in state 4. State 4 runs in steps of 585 (about 7 frames) and then
        // returns to state 0.
        if (CourseCanvas.ballState[62] == 4) {
            CourseCanvas.ballState[61] += 585;
            if (CourseCanvas.ballState[61] >= 4096) {
                CourseCanvas.ballState[62] = 0;
            }
            return;
        }
        if (CourseCanvas.ballState[62] == 8) {
            CourseCanvas.ballState[61] += 273;
            if (CourseCanvas.ballState[61] >= 4096) {
                CourseCanvas.ballState[61] = 0;
                CourseCanvas.ballState[62] = 4;
            }
        }
    }


    // The ball rests where it stands, ready for a first shot at the hole's start angle, as
    // loadStage leaves it.
    private static void resetBall() {
        CourseCanvas.ballState[6] = CourseCanvas.ballState[0];
        CourseCanvas.ballState[7] = CourseCanvas.ballState[1];
        CourseCanvas.ballState[3] = 0;
        CourseCanvas.ballState[4] = 0;
        CourseCanvas.ballState[5] = 0;
        CourseCanvas.ballState[10] = 1;
        CourseCanvas.ballState[38] = 256;
        CourseCanvas.ballState[37] = 64 * CourseCanvas.gameState[19];
    }

    // Dispatches a game event code and updates the game state; some events chain into follow-up events.
    public static int handleEvent(final int event) {
        // Event codes are single bits. Chained calls return the follow-up's result, so the tail at
        // the end of this method runs only for the last event in the chain, and golfState ends
        // up as that event.
        if (event == 134217728) {
            CourseCanvas.ballState[0] = CourseCanvas.ballState[25];
            CourseCanvas.ballState[1] = CourseCanvas.ballState[26];
            CourseCanvas.ballState[2] = terrainHeight(CourseCanvas.ballState[0], CourseCanvas.ballState[1]);
            resetBall();
            playPhase = 262144;
            return handleEvent(16);
        }
        if (event == 8) {
            GameData.values[210] = 0;
            if (CourseCanvas.gameState[1] == 1) {
                GameData.setState(9);
            }
            else {
                GameData.setState((CourseCanvas.gameState[1] == 2) ? 8 : ((CourseCanvas.gameState[1] == 3) ? 7 : 6));
            }
        }
        else if (event == 64) {
            GameData.values[210] = 0;
            final int page = (CourseCanvas.gameState[1] == 1) ? 5 : ((CourseCanvas.gameState[1] == 2) ? 4 : ((CourseCanvas.gameState[1] == 3) ? 3 : 2));
            GameData.setState(page);
        }
        else if (event == 16777216) {
            CourseCanvas.pageAfterLoad = 15;
            setMode(4);
        }
        else if (event == 16384) {
            // Mode 1 also copies the hole index into gameState[12]. Both modes reset the current
            // row's level, bonus and extras, and set ramp -1 so the height display snaps.
            if (CourseCanvas.gameState[0] == 1) {
                final int player = CourseCanvas.gameState[5];
                CourseCanvas.playerStats[player][4] = 1;
                CourseCanvas.playerStats[player][3] = 0;
                CourseCanvas.playerStats[player][5] = 0;
                CourseCanvas.gameState[12] = CourseCanvas.gameState[4];
                CourseCanvas.gameState[25] = -1;
                CourseCanvas.gameState[34] = player;
            }
            else if (CourseCanvas.gameState[0] == 2) {
                final int player = CourseCanvas.gameState[5];
                CourseCanvas.playerStats[player][4] = 1;
                CourseCanvas.playerStats[player][3] = 0;
                CourseCanvas.playerStats[player][5] = 0;
                CourseCanvas.gameState[34] = player;
                CourseCanvas.gameState[25] = -1;
            }
            if (CourseCanvas.gameState[0] == 2) {
                return handleEvent(2048);
            }
            if (CourseCanvas.gameState[4] == 0) {
                return handleEvent(4096);
            }
            return handleEvent(2048);
        }
        else if (event == 2048) {
            if (CourseCanvas.gameState[0] == 1) {
                final int player = CourseCanvas.gameState[5];
                CourseCanvas.playerStats[player][3] = 0;
                CourseCanvas.playerStats[player][5] = 0;
                CourseCanvas.gameState[12] = CourseCanvas.gameState[4];
                planShots();
                return handleEvent(2);
            }
            else if (CourseCanvas.gameState[0] == 2) {
                // In mode 2 only row 0 goes on to event 2; any other current row stops at event
                // 8192, which has no branch and only runs the common tail.
                return handleEvent((CourseCanvas.gameState[5] != 0) ? 8192 : 2);
            }
        }
        else if (event == 4096) {
            return handleEvent(1);
        }
        else if (event == 32768) {
            GameData.values[210] = 0;
            GameData.setState(11);
        }
        else if (event == 1) {
            GameData.values[210] = 0;
            GameData.values[211] = 12;
            GameData.values[212] = CourseCanvas.gameState[3];
            GameData.setState(10);
        }
        else if (event == 2) {
            GameData.values[211] = 13 + CourseCanvas.gameState[3];
            GameData.values[212] = CourseCanvas.gameState[4];
            GameData.setState(10);
        }
        else if (event == 67108864) {
            int bestPlayer = CourseCanvas.playerStats[1][0];
            int bestScore = CourseCanvas.playerStats[1][8];
            // Only rows 1..3 compete, and a strict > keeps the earliest row on ties.
            for (int i = 2; i < 4; ++i) {
                if (CourseCanvas.playerStats[i][8] > bestScore) {
                    bestPlayer = CourseCanvas.playerStats[i][0];
                    bestScore = CourseCanvas.playerStats[i][8];
                }
            }
            GameData.values[191] = bestPlayer;
            GameData.values[192] = bestScore;
            GameData.values[211] = 38;
            // Takes 12 random bits times 3, >> 12, giving an index of 0..2.
            final int pick = 3 * (ResourceLoader.nextRandom() & 0xFFF) >> 12;
            GameData.values[212] = pick;
            GameData.setState(10);
        }
        else if (event == 536870912) {
            GameData.values[212] = 0;
            GameData.setState(10);
        }
        else if (event == 32) {
            GameData.values[195] = CourseCanvas.gameState[4] + 1;
            final int player = CourseCanvas.gameState[5];
            int n8 = CourseCanvas.playerStats[player][4] - CourseCanvas.gameState[14];
            if (CourseCanvas.playerStats[player][4] == 1) {
                spawnScorePopup(-2, CourseCanvas.ballState[33], CourseCanvas.ballState[34], 22);
            }
            // Heights below the reference are clamped at -4. The difference config[4+n8] -
            // config[4] becomes a bonus added to the row's extras, and the lookup then uses height
            // 0.
            if (n8 < 0) {
                if (n8 < -4) {
                    n8 = -4;
                }
                final int bonus = CourseCanvas.config[4 + n8] - CourseCanvas.config[4];
                CourseCanvas.playerStats[player][3] += bonus;
                spawnScorePopup(bonus, CourseCanvas.ballState[33], CourseCanvas.ballState[34], 22);
                n8 = 0;
            }
            if (n8 > 10) {
                n8 = 10;
            }
            CourseCanvas.playerStats[player][6] = CourseCanvas.config[4 + n8];
            // Hole score is base + extras + bonus. It is added to the running total in column 1.
            CourseCanvas.playerStats[player][8] = CourseCanvas.playerStats[player][6] + CourseCanvas.playerStats[player][5] + CourseCanvas.playerStats[player][3];
            CourseCanvas.playerStats[player][1] += CourseCanvas.playerStats[player][8];
            GameData.values[194] = -1;
            if (CourseCanvas.gameState[0] == 1 || CourseCanvas.gameState[0] == 2) {
                final int recordSlot = 60 + 10 * CourseCanvas.gameState[3] + CourseCanvas.gameState[4] + 1;
                if (CourseCanvas.playerStats[player][8] > GameData.values[recordSlot]) {
                    GameData.values[recordSlot] = CourseCanvas.playerStats[player][8];
                    GameData.values[194] = CourseCanvas.playerStats[player][8];
                }
            }

            // Random value in 0..65535. After << 2 or * 3 and the later >> 16 it becomes 0..3 or
            // 0..2. For example, 65535 << 2 >> 16 = 3, and 65535 * 3 >> 16 = 2.
            GameData.values[174] = (0xFFFF & ResourceLoader.nextRandom());
            if (CourseCanvas.playerStats[player][8] < 900) {
                GameData.values[172] = 0;
                GameData.values[173] = 35;
                GameData.values[174] <<= 2;
                SoundPlayer.play(8, false, false);
            }
            else {
                GameData.values[172] = 1;
                if (CourseCanvas.playerStats[player][8] > 1100) {
                    GameData.values[173] = 33;
                    GameData.values[174] *= 3;
                }
                else {
                    GameData.values[173] = 34;
                    GameData.values[174] *= 3;
                }
                SoundPlayer.play(7, false, false);
            }
            GameData.values[174] >>= 16;
            // In mode 2 each row plays the hole in turn. Until the last row, this moves to the
            // next row and repeats the common tail inline, because it returns early.
            if (CourseCanvas.gameState[0] == 2 && player < CourseCanvas.gameState[1] - 1) {
                ++CourseCanvas.gameState[5];
                CourseCanvas.gameState[6] = 5;
                golfState = event;
                keyBits = 0;
                eventTicks = 0;
                if ((golfState & 0x20000010) == 0x0) {
                    playPhase = 0;
                }
                return 0;
            }
            if (CourseCanvas.gameState[0] == 2) {
                CourseCanvas.gameState[5] = 0;
            }
            GameData.values[183] = -1;
            GameData.values[184] = -1;
            for (int row = 0; row < CourseCanvas.gameState[1]; ++row) {
                int totalRank = 0;
                final int total = CourseCanvas.playerStats[row][1];
                for (int j = 0; j < CourseCanvas.gameState[1]; ++j) {
                    // Rank is the number of rows with a higher total, where equal totals rank the
                    // lower index first. Ranks are therefore distinct, 0..players-1. Totals 50,
                    // 70, 50 give ranks 1, 0, 2.
                    if (total < CourseCanvas.playerStats[j][1] || (total == CourseCanvas.playerStats[j][1] && row > j)) {
                        ++totalRank;
                    }
                }
                CourseCanvas.playerStats[row][7] = totalRank;
                if (totalRank == 0) {
                    CourseCanvas.gameState[23] = row;
                }
                if (CourseCanvas.gameState[0] == 1 && row == player) {
                    GameData.values[184] = totalRank;
                }
                // The ranked tables are written by rank position, so every slot 0..players-1 is
                // filled exactly once.
                GameData.values[179 + totalRank] = CourseCanvas.playerStats[row][0];
                GameData.values[175 + totalRank] = total;
                int holeRank = 0;
                final int holeScore = CourseCanvas.playerStats[row][8];
                for (int k = 0; k < CourseCanvas.gameState[1]; ++k) {
                    if (holeScore < CourseCanvas.playerStats[k][8] || (holeScore == CourseCanvas.playerStats[k][8] && row > k)) {
                        ++holeRank;
                    }
                }
                if (CourseCanvas.gameState[0] == 1 && row == player) {
                    GameData.values[183] = holeRank;
                }
                GameData.values[152 + holeRank] = CourseCanvas.playerStats[row][0];
                GameData.values[156 + holeRank] = holeScore;
                GameData.values[160 + holeRank] = CourseCanvas.playerStats[row][6] + CourseCanvas.playerStats[row][3];
                GameData.values[164 + holeRank] = CourseCanvas.playerStats[row][5];
            }
            GameData.values[150] = -1;
            GameData.values[151] = -1;
            if (CourseCanvas.gameState[0] == 1) {
                ++CourseCanvas.gameState[4];
                // Mode 1 plays 9 holes per course. After course 3 the course counter resets and
                // state 4 is set; otherwise state 3 is set.
                if (CourseCanvas.gameState[4] >= 9) {
                    GameData.values[168] = CourseCanvas.gameState[3];
                    CourseCanvas.gameState[4] = 0;
                    ++CourseCanvas.gameState[3];
                    if (CourseCanvas.gameState[3] > GameData.values[96]) {
                        GameData.values[96] = CourseCanvas.gameState[3];
                    }
                    if (CourseCanvas.gameState[3] >= 3) {
                        GameData.values[150] = CourseCanvas.playerStats[CourseCanvas.gameState[23]][0];
                        if (CourseCanvas.gameState[23] != CourseCanvas.gameState[5]) {
                            GameData.values[151] = CourseCanvas.playerStats[CourseCanvas.gameState[5]][0];
                        }
                        GameData.values[171] = -1;
                        for (int l = 0; l < 10; ++l) {
                            // The high-score table is 10 entries, kept in descending order, packed
                            // as id << 20 | score, and compared on the low 20 bits. Scores must
                            // stay under 1048576. Using >= places a new entry ahead of equal
                            // scores, and the tenth entry drops off.
                            if (CourseCanvas.playerStats[player][1] >= (0xFFFFF & GameData.values[50 + l])) {
                                for (int slot = 9; slot > l; --slot) {
                                    GameData.values[50 + slot] = GameData.values[50 + slot - 1];
                                }
                                GameData.values[50 + l] = (CourseCanvas.playerStats[player][0] << 20 | CourseCanvas.playerStats[player][1]);
                                GameData.values[171] = l;
                                break;
                            }
                        }
                        CourseCanvas.gameState[3] = 0;
                        CourseCanvas.gameState[6] = 4;
                    }
                    else {
                        CourseCanvas.gameState[6] = 3;
                    }
                }
                else {
                    CourseCanvas.gameState[6] = 2;
                }
            }
            else if (CourseCanvas.gameState[0] == 2) {
                ++CourseCanvas.gameState[4];
                if (CourseCanvas.gameState[4] >= CourseCanvas.gameState[18]) {
                    if (GameData.values[34] == 0) {
                        GameData.values[150] = CourseCanvas.playerStats[CourseCanvas.gameState[23]][0];
                        GameData.values[168] = CourseCanvas.gameState[3];
                        GameData.values[193] = 0;
                        // Slot 60 + 10 * course holds the best course total. Slot +hole+1 holds
                        // the best score for each hole, as written above.
                        final int recordSlot = 60 + 10 * CourseCanvas.gameState[3];
                        if (CourseCanvas.playerStats[player][1] > GameData.values[recordSlot]) {
                            GameData.values[recordSlot] = CourseCanvas.playerStats[player][1];
                            GameData.values[193] = 1;
                        }
                    }
                    CourseCanvas.gameState[6] = 4;
                }
                else {
                    CourseCanvas.gameState[6] = 2;
                }
            }
            ResourceLoader.vibrate(1000);
            saveState();
            spawnParticles(25, CourseCanvas.ballState[33], CourseCanvas.ballState[34], CourseCanvas.ballState[35], 0, 0, 212000, 65000, 65000, 80000);
        }
        else if (event == 33554432) {
            GameData.values[191] = CourseCanvas.playerStats[0][0];
            GameData.values[211] = GameData.values[173];
            GameData.values[212] = GameData.values[174];
            GameData.setState(10);
        }
        else if (event == 256) {
            CourseCanvas.gameState[9] = 1;
            CourseCanvas.gameState[27] = CourseCanvas.cabinets[CourseCanvas.ballState[8]][3];
            CourseCanvas.gameState[7] = 0;
            CourseCanvas.gameState[10] = CourseCanvas.cabinets[CourseCanvas.ballState[8]][6];
            // This branch returns without the common tail, so golfState, keyBits and playPhase
            // keep their values.
            return CourseCanvas.gameState[28 + CourseCanvas.cabinets[CourseCanvas.ballState[8]][5]];
        }
        else if (event == 1024) {
            CourseCanvas.gameState[9] = 0;
            if (CourseCanvas.gameState[7] == 1) {
                CourseCanvas.playerStats[CourseCanvas.gameState[5]][5] += CourseCanvas.gameState[8] + CourseCanvas.gameState[27];
            }
            else {
                CourseCanvas.playerStats[CourseCanvas.gameState[5]][5] += CourseCanvas.gameState[8];
            }
            if (CourseCanvas.cabinets[CourseCanvas.ballState[8]][0] == 1) {
                // The 32768 offset centres the ball on the axis across the frame. The direction
                // goes along y when field 0 is 1 and along x otherwise.
                CourseCanvas.ballState[0] = (CourseCanvas.cabinets[CourseCanvas.ballState[8]][1] + 1) * 655360;
                CourseCanvas.ballState[1] = (CourseCanvas.cabinets[CourseCanvas.ballState[8]][2] + 2) * 655360 + 32768;
                CourseCanvas.ballState[3] = 0;
                CourseCanvas.ballState[4] = 93622;
            }
            else {
                CourseCanvas.ballState[0] = (CourseCanvas.cabinets[CourseCanvas.ballState[8]][1] + 2) * 655360 + 32768;
                CourseCanvas.ballState[1] = (CourseCanvas.cabinets[CourseCanvas.ballState[8]][2] + 1) * 655360;
                CourseCanvas.ballState[3] = 93622;
                CourseCanvas.ballState[4] = 0;
            }
            CourseCanvas.ballState[2] = terrainHeight(CourseCanvas.ballState[0], CourseCanvas.ballState[1]);
            CourseCanvas.ballState[5] = 0;
            CourseCanvas.particleCount = 0;
            CourseCanvas.scorePopupLength = 0;
            final int points = (CourseCanvas.gameState[7] == 1) ? (CourseCanvas.gameState[8] + CourseCanvas.gameState[27]) : CourseCanvas.gameState[8];
            spawnScorePopup(points, CourseCanvas.ballState[0] + CourseCanvas.ballState[3] * 4, CourseCanvas.ballState[1] + CourseCanvas.ballState[4] * 4, 22);
            if (CourseCanvas.gameState[7] == 1) {
                CourseCanvas.ballState[58] = CourseCanvas.ballState[0] + CourseCanvas.ballState[3] * 8;
                CourseCanvas.ballState[59] = CourseCanvas.ballState[1] + CourseCanvas.ballState[4] * 8;
                CourseCanvas.ballState[60] = CourseCanvas.ballState[2] + 983040;
                CourseCanvas.ballState[62] = 1;
                CourseCanvas.ballState[61] = 0;
                // Field 7 packs two bytes, low for x and high for y. Each byte is scaled by
                // 327680, which is 5 << 16.
                CourseCanvas.ballState[28] = (CourseCanvas.cabinets[CourseCanvas.ballState[8]][7] & 0xFF) * 327680;
                CourseCanvas.ballState[29] = (CourseCanvas.cabinets[CourseCanvas.ballState[8]][7] >> 8) * 327680;
                spawnParticles(10, CourseCanvas.ballState[0] + CourseCanvas.ballState[3] * 1 + CourseCanvas.ballState[4] * 5, CourseCanvas.ballState[1] + CourseCanvas.ballState[4] * 1 - CourseCanvas.ballState[3] * 5, CourseCanvas.ballState[2], -CourseCanvas.ballState[4] / 10, CourseCanvas.ballState[3] / 10, 165000, 50000, 50000, 50000);
                spawnParticles(10, CourseCanvas.ballState[0] + CourseCanvas.ballState[3] * 1 - CourseCanvas.ballState[4] * 5, CourseCanvas.ballState[1] + CourseCanvas.ballState[4] * 1 + CourseCanvas.ballState[3] * 5, CourseCanvas.ballState[2], CourseCanvas.ballState[4] / 10, -CourseCanvas.ballState[3] / 10, 160000, 15000, 15000, 50000);
                playPhase = 32;
            }
            else {
                playPhase = 4;
            }
            return handleEvent(16);
        }
        else if (event == 16) {
            GameData.adjust(4, 1);
        }
        else if (event == 512) {
            setMode(6);
        }
        else if (event == 1073741824) {
            GameData.values[210] = 0;
            GameData.values[211] = 12;
            GameData.values[212] = 0;
            GameData.setState(12);
        }
        else if (event == Integer.MIN_VALUE) {
            GameData.values[210] = 0;
            GameData.values[200] = 0;
            GameData.setState(12);
        }
        else if (event == 128) {
            setMode(6);
        }
        
        golfState = event;
        keyBits = 0;
        eventTicks = 0;
        // playPhase survives only events 16, 536870912 and the options dialog's MIN_VALUE, so play
        // goes on aiming after their dialogs. Every other event zeroes it.
        if ((golfState & 0xa0000010) == 0x0) {
            playPhase = 0;
        }
        return 0;
    }

    
    /**
     * For rows 1..3, picks the shotPlans entry with the lowest cost. Entries are 3 bytes:
     * level, value and a 5-bit mask. A <= keeps the last of equal costs. playerStats[n][10] and
     * playerStats[n][11] must be nonzero, and so must each level's config value, or the division throws.
     */
    private static void planShots() {
        for (int n = 1; n < 4; ++n) {
            int n2 = Integer.MAX_VALUE;
            int n3 = 0;
            for (int i = 0; i < CourseCanvas.shotPlanLength; i += 3) {
                int n4 = CourseCanvas.config[4 + CourseCanvas.shotPlans[i + 0] - CourseCanvas.gameState[14]];
                int n5 = (CourseCanvas.shotPlans[i + 1] << 12) / CourseCanvas.playerStats[n][10];
                for (int k = 0; k < 5; ++k) {
                    if ((CourseCanvas.shotPlans[i + 2] & 1 << k) != 0x0) {
                        n5 += 163840 / CourseCanvas.playerStats[n][11] >> 1;
                        n4 += CourseCanvas.cabinets[k][3] + 150;
                    }
                }
                final int n6 = n5 + (4096000 / n4 * 1000 / n4 << 1);
                if (n6 <= n2) {
                    n2 = n6;
                    n3 = i;
                }
            }
            CourseCanvas.playerStats[n][4] = CourseCanvas.shotPlans[n3 + 0] + 4;
            // Random percentage 0..99. The level drops by one for each of up to 6 thresholds it
            // exceeds, and is then clamped to gameState[15]..gameState[16].
            int n7 = (ResourceLoader.nextRandom() & 0xFFFF) * 100 >> 16;
            int n8 = 0;
            while (n8 < 6 && n7 > interpolateConfig(21, n8, CourseCanvas.shotPlans[n3 + 1], CourseCanvas.playerStats[n][10])) {
                --CourseCanvas.playerStats[n][4];
                ++n8;
            }
            if (CourseCanvas.playerStats[n][4] < CourseCanvas.gameState[15]) {
                CourseCanvas.playerStats[n][4] = CourseCanvas.gameState[15];
            }
            else if (CourseCanvas.playerStats[n][4] > CourseCanvas.gameState[16]) {
                CourseCanvas.playerStats[n][4] = CourseCanvas.gameState[16];
            }
            CourseCanvas.playerStats[n][5] = 0;
            for (int l = 0; l < 5; ++l) {
                if ((CourseCanvas.shotPlans[n3 + 2] & 1 << l) != 0x0) {
                    // Random roll in 20..99. It adds 130% of itself to the extras.
                    final int n10 = 20 + ((ResourceLoader.nextRandom() & 0xFFFF) * 80 >> 16);
                    if (n10 > interpolateConfig(42, 0, CourseCanvas.cabinets[l][6] * 10, CourseCanvas.playerStats[n][11])) {
                        CourseCanvas.playerStats[n][5] += CourseCanvas.cabinets[l][3];
                    }
                    else {
                        ++CourseCanvas.playerStats[n][4];
                    }
                    CourseCanvas.playerStats[n][5] += n10 * 130 / 100;
                }
            }
            // Bonus is 15 times a random index in 0..bonusItemCount/4 - 1.
            CourseCanvas.playerStats[n][3] = 15 * ((ResourceLoader.nextRandom() & 0xFFFF) * (CourseCanvas.bonusItemCount / 4) >> 16);
            scoreHole(n);
        }
    }

    /**
     * Same scoring as event 32 but without clamping the height, so 4 + level - gameState[14] must
     * be a valid config index.
     */
    private static void scoreHole(final int player) {
        CourseCanvas.playerStats[player][6] = CourseCanvas.config[4 + CourseCanvas.playerStats[player][4] - CourseCanvas.gameState[14]];
        CourseCanvas.playerStats[player][8] = CourseCanvas.playerStats[player][6] + CourseCanvas.playerStats[player][3] + CourseCanvas.playerStats[player][5];
        CourseCanvas.playerStats[player][1] += CourseCanvas.playerStats[player][8];
    }

    /**
     * Steps the ball toward (x, y, z). When the squared whole-unit distance is under 50 it snaps
     * to the target and returns true.
     */
    private static boolean moveBallToward(final int x, final int y, final int z) {
        int moveX = x - CourseCanvas.ballState[0];
        int moveY = y - CourseCanvas.ballState[1];
        if ((moveX >> 16) * (moveX >> 16) + (moveY >> 16) * (moveY >> 16) < 50) {
            CourseCanvas.ballState[0] = x;
            CourseCanvas.ballState[1] = y;
            CourseCanvas.ballState[2] = z;
            return true;
        }
        // Height closes half of the remaining gap each call.
        final int rise = z - CourseCanvas.ballState[2] >> 1;

        int absX = moveX; if (absX < 0) absX = -absX;
        int absY = moveY; if (absY < 0) absY = -absY;
        // The dominant axis steps at most 4 units (262144). The other axis is scaled by the ratio,
        // but the formula rounds it toward zero to whole units. dx 8, dy 2 gives steps of 4 and 1.
        // dx 8, dy 3 gives 4 and 1, not 1.5.
        if (absX > absY && absX > 262144) {
            moveY = (moveY >> 8) * 1024 / absX << 16;
            moveX = ((moveX > 0) ? 262144 : -262144);
        }
        else if (absY > 262144) {
            moveX = (moveX >> 8) * 1024 / absY << 16;
            moveY = ((moveY > 0) ? 262144 : -262144);
        }
        CourseCanvas.ballState[0] += moveX;
        CourseCanvas.ballState[1] += moveY;
        CourseCanvas.ballState[2] += rise;
        return false;
    }
    
    private static void updateViewpoints() {
        // This adds the terrain to whatever is already stored, so it must run once per setup of
        // [11..16].
        CourseCanvas.ballState[13] += terrainHeight(CourseCanvas.ballState[11], CourseCanvas.ballState[12]);
        CourseCanvas.ballState[16] += terrainHeight(CourseCanvas.ballState[14], CourseCanvas.ballState[15]);
        // Each viewpoint sits 1/8 of the way from one end toward the other, at a fixed height of
        // 100 << 16.
        CourseCanvas.ballState[19] = CourseCanvas.ballState[11] + (CourseCanvas.ballState[14] - CourseCanvas.ballState[11] >> 3);
        CourseCanvas.ballState[20] = CourseCanvas.ballState[12] + (CourseCanvas.ballState[15] - CourseCanvas.ballState[12] >> 3);
        CourseCanvas.ballState[21] = 6553600;
        CourseCanvas.ballState[22] = CourseCanvas.ballState[14] + (CourseCanvas.ballState[11] - CourseCanvas.ballState[14] >> 3);
        CourseCanvas.ballState[23] = CourseCanvas.ballState[15] + (CourseCanvas.ballState[12] - CourseCanvas.ballState[15] >> 3);
        CourseCanvas.ballState[24] = 6553600;
        CourseCanvas.ballState[18] = 0;
    }


    private static void spawnScorePopup(final int value, final int x, final int y, final int lifetime) {
        // In mode 3, positive values and -6 are not shown.
        if (CourseCanvas.gameState[0] == 3 && (value > 0 || value == -6)) {
            return;
        }
        // The pool holds 10 slots of 4 shorts. Starting the search at 65535 guarantees a slot is
        // chosen, because every short lifetime is lower.
        int slot = CourseCanvas.scorePopupLength;
        if (CourseCanvas.scorePopupLength >= 40) {
            // all slots in use: reuse the one with the lowest remaining lifetime
            int lowest = 65535;
            for (int i = 0; i < 40; i += 4) {
                if (CourseCanvas.scorePopups[i + 0] < lowest) {
                    lowest = CourseCanvas.scorePopups[i + 0];
                    slot = i;
                }
            }
        }
        else {
            CourseCanvas.scorePopupLength += 4;
        }
        CourseCanvas.scorePopups[slot + 0] = (short) lifetime;
        // Cell x and y are packed into one byte each. Coordinates must be non-negative and under
        // 256 cells.
        CourseCanvas.scorePopups[slot + 2] = (short) (x / 655360 | y / 655360 << 8);
        CourseCanvas.scorePopups[slot + 3] = (short) ((terrainHeight(x, y) >> 16) + 3);
        CourseCanvas.scorePopups[slot + 1] = (short) value;
    }

    // Linear interpolation between the middle config value and one of its neighbours, by |to - from| percent
    private static int interpolateConfig(int base, int row, int from, int to) {
        int mid = config[base + 3 * row + 1];
        int percent;
        int target;
        if ((percent = to - from) < 0) {
            percent = -percent;
            target = config[base + 3 * row];
        } else {
            target = config[base + 3 * row + 2];
        }
        // With mid 100, high 200 and a difference of 25, the result is 125. A negative difference
        // uses the low neighbour instead, and values above 100 go past the neighbour.
        return mid + (target - mid) * percent / 100;
    }

    /**
     * Advances the 12-bit phase by 273 per call. From the segment table at aimLine[0..] (eight
     * ints per segment, length in aimLine[55]), it fills up to 8 samples of four ints from
     * aimLine[16], with the count in aimLine[48].
     */
    private static void updateRotation() {
        aimLine[49] += 273;
        aimLine[49] &= 0xfff;
        aimLine[54] += 91;
        aimLine[54] &= 0xfff;

        // Equals aimLine[49] * 2, so 0..8190.
        int i = (aimLine[49] * 0x10000 / 8) >> 12;
        int prevAngle = 0;
        int j = 0;
        int k = 0;
        int l = 16;
        while (k < 8) {
            // j is not reset, because i only grows between samples.
            for (; j < aimLine[55] && i > aimLine[j + 3]; j += 8) {
                prevAngle = aimLine[j + 3];
            }

            if (j >= aimLine[55]) {
                break;
            }

            int k1 = i - prevAngle;
            // Splitting the shifts (4, 8, 4) keeps the fixed-point product inside 32 bits.
            aimLine[l + 0] = aimLine[j + 0] + ((k1 >> 4) * (aimLine[j + 4] >> 8) >> 4);
            aimLine[l + 1] = aimLine[j + 1] + ((k1 >> 4) * (aimLine[j + 5] >> 8) >> 4);

            if (aimLine[l + 0] < 0 || aimLine[l + 0] > mapWidth * 655360 || aimLine[l + 1] < 0 ||
                    aimLine[l + 1] > mapHeight * 655360) {
                break;
            }

            aimLine[l + 2] = terrainHeight(aimLine[l + 0], aimLine[l + 1]);

            // Sampling stops at the first point below 0x8000 or off the map, so later samples are
            // never kept.
            if (aimLine[l + 2] < 0x8000) {
                break;
            }
            aimLine[l + 3] = i >> 4;
            i += 0x2000;
            k++;
            l += 4;
        }
        aimLine[48] = k;
    }

    /**
     * Returns the first cabinet whose box, from its (x, y) with size 2+extraWidth by 2+extraHeight,
     * contains (cellX, cellY), or -1 if none does.
     */
    private static int findCabinetAt(int cellX, int cellY, int extraWidth, int extraHeight) {
        for (int cabinet = 0; cabinet < cabinetCount; cabinet++) {
            int left = cabinets[cabinet][1];
            int top = cabinets[cabinet][2];
            if (cellX >= left && cellX < left + 2 + extraWidth && cellY >= top && cellY < top + 2 + extraHeight) {
                return cabinet;
            }
        }
        return -1;
    }

    /**
     * Appends one packed entry as two shorts in tileEntries: the packed value, then the index of the
     * next entry in the same cell. Returns the next free index.
     */
    private static int addTileEntry(int x, int y, int type, int v, int h, int index) {
        // Projects the map cell onto the cell grid: the column follows mapHeight - y + x and the
        // row follows x + y lowered by the height h.
        int halfW = mapHeight - y + x;
        int halfH = y + x;
        if (type == 2 || type == 5 && (v & 1) != 0) {
            halfW++;
        }

        if (type == 1 || type == 2 || type == 5 && v != 7) {
            halfH--;
        }

        int dh = halfH - h;
        dh++;
        if (type == 5 && (v == 2 || v == 3) && (dh & 1) == 1) {
            dh--;
            v += 8;
            h += 2;
        }
        if (type == 5 && v == 7 && (dh & 1) == 1) {
            dh--;
            v += 8;
        }
        // For odd dh, the extra v+8 entry two levels up goes into the list before this one.
        if (type == 4 && (v < 2 || v > 4 && v < 6) && (dh & 1) != 0) {
            index = addTileEntry(x, y, 4, v + 8, h + 2, index);
        }
        int col = halfW >> 1;
        int row = dh >> 1;
        if (type == 1) {
            x--;
        }
        if (type == 2) {
            y--;
        }
        int varOrd = ((y + x) - (row << 1)) + 1;

        if (type == 0 || type == 6) {
            h--;
        }
        // h has only a 3-bit field in the packed entry.
        if (h > 7) {
            h = 7;
        }

        // Entries that project to a negative column or row are dropped and do not use up an index.
        if (col >= 0 && row >= 0) {
            // Entry layout, high to low: type in bits 13-15, halfW parity in bit 12, inverted dh
            // parity in bit 11, v in bits 7-10, h in bits 4-6, varOrd in bits 0-3. For mapHeight
            // 10, x 3, y 4, type 0, v 8, h 2: halfW 9, dh 6, col 4, row 3, h becomes 1, varOrd 2.
            tileEntries[(index << 1) + 0] = (short) ((type & 7) << 13 | (halfW & 1) << 12 | ((dh & 1) ^ 1) << 11 | (v & 0xf) << 7 | (h & 7) << 4 | varOrd & 0xf);
            tileEntries[(index << 1) + 1] = 0;
            // Each cell's list is appended at its tail, so list order is call order. Index 0 ends
            // a list, which is why loadLevel numbers entries from 1.
            if (tileHeadIndex[row][col] != 0) {
                short j1;
                for (j1 = tileHeadIndex[row][col]; j1 != 0; j1 = tileEntries[(j1 << 1) + 1]) {
                    if (tileEntries[(j1 << 1) + 1] == 0) {
                        tileEntries[(j1 << 1) + 1] = (short) index;
                        break;
                    }
                }
            } else {
                tileHeadIndex[row][col] = (short) index;
            }
            index++;
        }
        return index;
    }

    /**
     * Picks a tile variant: 3 for the bottom level, 1 or 4 for the top, 2 between, and 0 for a
     * single flat level.
     */
    private static int classifyTile(int h, int maxHeight, int dir, int v, int slope) {
        if (maxHeight == 1 && dir == 0) {
            return 0;
        } else if (h == 0) {
            return 3;
        } else if (h == maxHeight - 1 && dir != 0 && (slope == 1 && v == 2 || slope == 2 && v == 3)) {
            return 4;
        } else if (h == maxHeight - 1 && dir == 0) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Adds wall entries for each level by which the neighbour rises above the cell. Data indices are 4
     * more than tileFlags indices. A slope on the cell toward that side raises its start level by
     * one.
     */
    private static int collectEdgeTiles(int x, int y, int dx, byte[] data, int cell, int neighbour, int index) {
        int cellLevel = data[cell] >> 4 & 7;
        int neighbourLevel = data[neighbour] >> 4 & 7;
        if (dx == 1) {
            if ((tileFlags[cell - 4] >> 6 & 1) != 0 && (tileFlags[cell - 4] >> 8 & 3) == 1) {
                cellLevel++;
            }
        } else if (dx == 2 && (tileFlags[cell - 4] >> 6 & 1) != 0 && (tileFlags[cell - 4] >> 8 & 3) == 0) {
            cellLevel++;
        }
        if (neighbourLevel - cellLevel > 0 && (tileFlags[neighbour - 4] & 0x80) == 0) {
            for (int level = cellLevel; level < neighbourLevel; level++) {
                index = addTileEntry(x, y, dx, classifyTile(level, neighbourLevel, dx, tileFlags[neighbour - 4] & 0x40, tileFlags[neighbour - 4] >> 8 & 3), level, index);
            }

        }
        return index;
    }

    /**
     * data holds width and height in bytes 0 and 1, then width*height cell bytes from offset 4 in
     * row order. Each cell byte has its variant in bits 0-3, its height in bits 4-6 and a
     * has-records flag in bit 7. With flag false only tile flags and draw lists are rebuilt;
     * object placement is skipped.
     */
    private static void loadLevel(byte[] data, boolean flag) {
        int i = data[0] & 0xff;
        int j = data[1] & 0xff;
        mapWidth = i;
        mapHeight = j;
        int k = mapWidth + mapHeight;
        int l = 0;
        if (flag) {
            flyByLength = 1;
        }
        tileHeadIndex = new short[j + 1][i + 1];
        for (int k1 = 0; k1 < j + 1; k1++) {
            for (int i2 = 0; i2 < i + 1; i2++) {
                tileHeadIndex[k1][i2] = 0;
            }

        }

        tileFlags = new short[i * j];
        tileEntries = new short[4800];
        // Entry index 0 is the list terminator, so numbering starts at 1.
        int j1 = 1;
        int l2 = 4 + (i * j);

        // Walk the map diagonally: first the diagonals starting in the left column, then those starting in the bottom row
        for (int i3 = 0; i3 < 2; i3++) {
            int l1;
            int j2;
            int k2;
            int i5;

            if (i3 == 1) {
                l1 = i;
                k2 = 1;
            } else {
                l1 = j;
                k2 = 0;
            }

            for (j2 = k2; j2 < l1; j2++) {
                if (i3 == 0) {
                    k2 = 0;
                    i5 = j2;
                } else {
                    k2 = j2;
                    i5 = j - 1;
                }

                int j5 = i5;

                for (int i6 = 4 + (j5 * i); k2 <= i5; k2++) {
                    int j3 = 0;
                    boolean flag1 = false;
                    int i4 = 0;
                    int k5 = 0;
                    int k6 = data[i6 + k2] & 0xf;
                    int l6 = data[i6 + k2] >> 4 & 7;
                    tileFlags[(i6 + k2) - 4] |= l6 << 0;

                    if (l6 > 0) {
                        int l3;
                        // k tracks the lowest x+y minus height and l the highest x+y plus 2 over
                        // raised cells only. With no raised cell they stay at mapWidth+mapHeight
                        // and 0.
                        if ((l3 = k2 + j5) - l6 < k) {
                            k = l3 - l6;
                        }

                        if (l3 + 2 > l) {
                            l = l3 + 2;
                        }
                    }

                    // Records for flagged cells are read from one stream after the cell bytes, in
                    // this method's visiting order. Bit 7 marks the last record of a cell, so
                    // writers must keep both that order and the marker.
                    if ((data[i6 + k2] & 0x80) != 0) {
                        do {
                            switch (data[l2] >> 4 & 7) {
                                case 0:

                                    j3 = 1;
                                    tileFlags[(i6 + k2) - 4] |= 0x40;
                                    tileFlags[(i6 + k2) - 4] |= (k6 & 3) << 8;
                                    break;

                                case 1:

                                    i4 = data[l2] & 0xf;
                                    flag1 = true;
                                    tileFlags[(i6 + k2) - 4] |= 0x80;
                                    tileFlags[(i6 + k2) - 4] |= (3 & (i4 - 1)) << 8;
                                    break;

                                case 2:

                                    if (!flag) {
                                        break;
                                    }

                                    int k3 = data[l2] & 7;
                                    boolean flag2 = ((data[l2] >> 3) & 1) == 1;

                                    if (k3 < 6) {
                                        int i8;
                                        int parity = k3 & 1;
                                        int i7 = (i8 = k3 >> 1) << 2;

                                        if (parity == 0) {
                                            if (flag2) {
                                                warps[i7 + 0] = k2 * 655360;
                                                warps[i7 + 1] = j5 * 655360;
                                            } else {
                                                warps[i7 + 0] = k2 * 655360 + 327680;
                                                warps[i7 + 1] = j5 * 655360 + 327680;
                                            }

                                            if (i8 + 1 > warpCount) {
                                                warpCount = (short) (i8 + 1);
                                            }
                                        } else {
                                            // Packed cell: x << 1 | y << 9. The 0x101 bits mark a
                                            // cell-centred point rather than a corner.
                                            if (flag2) {
                                                warps[i7 + 2] = k2;
                                                warps[i7 + 2] <<= 1;
                                                warps[i7 + 2] |= j5 << 9;
                                            } else {
                                                warps[i7 + 2] = k2;
                                                warps[i7 + 2] <<= 1;
                                                warps[i7 + 2] |= j5 << 9;
                                                warps[i7 + 2] |= 0x101;
                                            }
                                        }
                                    } else if (k3 == 6) {
                                        // Positions are 16.16 fixed point with 655360 (10 << 16)
                                        // per cell, and 327680 is half a cell. flag2 moves the
                                        // point from the cell centre to its corner.
                                        ballState[25] = (k2 * 655360 + 327680) - 6553;
                                        ballState[26] = (j5 * 655360 + 327680) + 13107;

                                        if (flag2) {
                                            ballState[25] -= 327680;
                                            ballState[26] -= 327680;
                                        }

                                        ballState[0] = ballState[25];
                                        ballState[1] = ballState[26];
                                        flyByPath[0][0] = (byte) k2;
                                        flyByPath[0][1] = (byte) j5;
                                    } else if (k3 == 7) {
                                        ballState[33] = k2 * 655360 + 327680;
                                        ballState[34] = j5 * 655360 + 327680;

                                        if (flag2) {
                                            ballState[33] -= 327680;
                                            ballState[34] -= 327680;
                                        }
                                    }
                                    break;

                                case 3:

                                    if (!flag) {
                                        break;
                                    }

                                    // Gives the same 16.16 value as k2 * 655360.
                                    gridTable[gridTableCount][1] = ((20 * k2) / 2) << 16;
                                    gridTable[gridTableCount][2] = ((20 * j5) / 2) << 16;
                                    gridTable[gridTableCount][3] = 0;

                                    int l7;
                                    // A low nibble of 0 wraps to 15 and so takes the type-3
                                    // branch.
                                    if ((l7 = data[l2] - 1 & 0xf) < 12) {
                                        gridTable[gridTableCount][0] = 2;

                                        int j7;
                                        if (l7 >= 4) {
                                            // Variants 0-11 map to 0-9: 0-3 keep their value, and
                                            // from 4 on they repeat with period 6, so 11 gives 5.
                                            j7 = 4 + (l7 - 4) % 6;
                                        } else {
                                            j7 = (l7 * 4) >> 2;
                                        }

                                        gridTable[gridTableCount][5] = j7;
                                        gridTable[gridTableCount][4] = 0;
                                    } else {
                                        gridTable[gridTableCount][0] = 3;
                                        l7 -= 12;
                                        int k7 = l7 % 2;
                                        gridTable[gridTableCount][5] = k7;
                                        gridTable[gridTableCount][4] = 0;
                                    }
                                    gridTableCount++;
                                    break;

                                case 4:

                                    if (!flag) {
                                        break;
                                    }

                                    // Values 0-3 name a cabinet directly, 4 names the
                                    // last one, and 5-10 fill flyByPath 1-6. 11-15 are ignored.
                                    if ((l7 = data[l2] & 0xf) < 5) {
                                        if (l7 == 4) {
                                            l7 = cabinetCount - 1;
                                            cabinets[l7][5] = (short) config[49 + gameState[17]];
                                        }
                                        cabinets[l7][1] = (short) (k2 - 1);
                                        cabinets[l7][2] = (short) (j5 - 1);
                                    } else if (l7 >= 5 && l7 <= 10) {
                                        int slot = l7 - 4;
                                        flyByPath[slot][0] = (byte) k2;
                                        flyByPath[slot][1] = (byte) j5;
                                        flyByLength = Math.max(flyByLength, slot + 1);
                                    }
                                    break;

                                case 5:

                                    k5 = data[l2] & 0xf;
                                    tileFlags[(i6 + k2) - 4] |= k5 << 12;
                                    break;


                                case 6:

                                    if (!flag) {
                                        break;
                                    }

                                    int i9 = data[l2] & 7;
                                    boolean flag3 = (data[l2] & 8) != 0;

                                    if (i9 < 3) {
                                        if (gameState[0] != 3) {
                                            // Each item takes four shorts, of which three are
                                            // written, on the 10-units-per-cell grid. The +5
                                            // centres it.
                                            bonusItems[bonusItemCount + 0] = (short) (k2 * 10);
                                            bonusItems[bonusItemCount + 1] = (short) (j5 * 10);
                                            bonusItems[bonusItemCount + 2] = (short) i9;
                                            if (!flag3) {
                                                bonusItems[bonusItemCount + 0] += 5;
                                                bonusItems[bonusItemCount + 1] += 5;
                                            }
                                            bonusItemCount += 4;
                                        }
                                    } else {
                                        i9 -= 3;
                                        if (i9 == 4) {
                                            i9 = cabinetCount - 1;
                                        }
                                        if (flag3) {
                                            cabinets[i9][7] = (short) k2;
                                            cabinets[i9][7] <<= 1;
                                            cabinets[i9][7] |= j5 << 9;
                                        } else {
                                            cabinets[i9][7] = (short) k2;
                                            cabinets[i9][7] <<= 1;
                                            cabinets[i9][7] |= j5 << 9;
                                            cabinets[i9][7] |= 0x101;
                                        }
                                    }
                                    break;

                                case 7:

                                    if (!flag) {
                                        break;
                                    }

                                    int j9 = data[l2] & 7;
                                    boolean flag4 = ((data[l2] >> 3) & 1) == 1;

                                    if (j9 < 6) {
                                        int l8;
                                        int parity = j9 & 1;
                                        int k8 = ((l8 = j9 >> 1) + 3) << 2;

                                        if (parity == 0) {
                                            if (flag4) {
                                                warps[k8 + 0] = k2 * 655360;
                                                warps[k8 + 1] = j5 * 655360;
                                            } else {
                                                warps[k8 + 0] = k2 * 655360 + 327680;
                                                warps[k8 + 1] = j5 * 655360 + 327680;
                                            }

                                            bounceCount = (short) Math.max(bounceCount, l8 + 1);
                                        } else {
                                            if (flag4) {
                                                warps[k8 + 2] = k2;
                                                warps[k8 + 2] <<= 1;
                                                warps[k8 + 2] |= j5 << 9;
                                            } else {
                                                warps[k8 + 2] = k2;
                                                warps[k8 + 2] <<= 1;
                                                warps[k8 + 2] |= j5 << 9;
                                                warps[k8 + 2] |= 0x101;
                                            }
                                        }
                                    } else if (j9 == 6) {
                                        if ((gameState[22] & 8) == 0) {
                                            coins[coinCount][0] = k2 * 655360 + 327680;
                                            coins[coinCount][1] = j5 * 655360 + 327680;

                                            if (flag4) {
                                                coins[coinCount][0] -= 327680;
                                                coins[coinCount][1] -= 327680;
                                            }

                                            coinCount++;
                                        }
                                    } else if (j9 == 7) {
                                        tileFlags[(i6 + k2) - 4] |= 0x400;
                                        bumpers[bumperDataLength + 0] = (short) (10 * k2);
                                        bumpers[bumperDataLength + 1] = (short) (10 * j5);

                                        if (flag4) {
                                            // The corner form marks the 2x2 block ending at this
                                            // cell. The centred form marks this cell and its four
                                            // edge neighbours.
                                            tileFlags[(i6 + k2) - 4 - 1] |= 0x400;
                                            tileFlags[(i6 - i + k2) - 4] |= 0x400;
                                            tileFlags[(i6 - i + k2) - 4 - 1] |= 0x400;
                                        } else {
                                            tileFlags[(i6 + k2) - 4 - 1] |= 0x400;
                                            tileFlags[(i6 - i + k2) - 4] |= 0x400;
                                            tileFlags[(i6 + i + k2) - 4] |= 0x400;
                                            tileFlags[(i6 + k2) - 4 + 1] |= 0x400;
                                            bumpers[bumperDataLength + 0] += 5;
                                            bumpers[bumperDataLength + 1] += 5;
                                        }
                                        bumperDataLength += 3;
                                    }
                                    break;
                            }
                        } while ((data[l2++] & 0x80) == 0);
                    }

                    if (k2 > 0) {
                        j1 = collectEdgeTiles(k2, j5, 1, data, i6 + k2, (j5 * i + k2) - 1 + 4, j1);
                    }

                    if (j5 > 0) {
                        j1 = collectEdgeTiles(k2, j5, 2, data, i6 + k2, ((j5 - 1) * i + k2) + 4, j1);
                    }

                    if (j3 != 0) {
                        tileFlags[(i6 + k2) - 4] |= 0x8;
                        j1 = addTileEntry(k2, j5, 4, k6, l6, j1);
                    } else if (flag1) {
                        tileFlags[(i6 + k2) - 4] |= 0x8;
                        j1 = addTileEntry(k2, j5, 6, i4, l6, j1);
                    } else if (l6 > 0) {
                        // Variants 8 and up are stored in tileFlags bits 3-5. Variants 10 and up
                        // also become a decoration and are drawn as variant 8.
                        if (k6 >= 8) {
                            tileFlags[(i6 + k2) - 4] |= ((k6 - 7) & 7) << 3;
                        }

                        if (k6 >= 10) {
                            decorationData[decorationDataLength + 0] = (short) (k2 * 10 + 5);
                            decorationData[decorationDataLength + 1] = (short) (j5 * 10 + 5);
                            decorationData[decorationDataLength + 2] = (short) (l6 * 5);
                            decorationData[decorationDataLength + 3] = (short) (k6 - 10);
                            decorationData[decorationDataLength + 4] = (short) (ResourceLoader.nextRandom() & 0xfff);
                            decorationDataLength += 5;
                            k6 = 8;
                        }
                        j1 = addTileEntry(k2, j5, 0, k6, l6, j1);
                    }

                    if (flag1 && i4 == 3) {
                        for (int l5 = 0; l5 < l6; l5++) {
                            j1 = addTileEntry(k2, j5, 3, classifyTile(l5, l6, 0, 0, 0), l5, j1);
                        }

                    }

                    // Each set bit of the edge mask adds one type-5 entry. For the first two
                    // edges, a neighbour at the same or a greater level supplies the kind and
                    // level.
                    for (int l4 = 0; l4 < 4; l4++) {
                        if ((k5 & (1 << l4)) != 0) {
                            int i1 = getTileLevel(k2, j5, l4);
                            int j4 = getEdgeKind(k2, j5, l4);

                            if (l4 < 2 && getTileLevel((k2 - (l4 ^ 1)), j5 - l4, l4) >= i1) {
                                j4 = getEdgeKind(k2 - (l4 ^ 1), j5 - l4, l4);
                                i1 = getTileLevel((k2 - (l4 ^ 1)), j5 - l4, l4);
                            }

                            if (j4 == 2 || j4 == 3) {
                                i1--;
                            }
                            j1 = addTileEntry(k2, j5, 5, j4, i1, j1);
                        }
                    }
                    // Next cell on the diagonal: x rises, y falls, and i6 moves back one row.
                    j5--;
                    i6 -= i;
                }
            }
        }

        if (!flag) {
            return;
        }
        // The end cell becomes the last flyByPath entry, so flyByLength ends as that entry count.
        flyByPath[flyByLength][0] = (byte) (ballState[33] / 655360);
        flyByPath[flyByLength][1] = (byte) (ballState[34] / 655360);
        flyByLength++;

        int j4 = 12;
        int k4 = warpCount << 2;
        int k9;

        // Moves the kind-7 slots, stored from warps[12], down to follow the kind-2 slots. The
        // target start, warpCount*4, is at most 12, so a forward copy never overwrites an unread
        // value. With 2 and 1 slots, [12..15] moves to [8..11].
        for (k9 = bounceCount + 3; j4 < k9 << 2; j4++) {
            warps[k4++] = warps[j4];
        }

        // warpCount becomes the total, and bounceCount becomes the index of the first moved slot:
        // with 2 and 1, the results are 3 and 2.
        warpCount += bounceCount;
        bounceCount = (short) (warpCount - bounceCount);
        mapTopY = ((k - 20) * 10) / 2;
        mapBottomY = ((l + 12) * 10) / 2;

        // Keeps the span at least 208 by widening both sides equally. For k 15 and l 20 the span
        // is 185, so each side moves 11 and the span becomes 207, because the odd remainder is
        // dropped.
        if (mapBottomY - mapTopY < 208) {
            int l9;
            mapTopY -= ((l9 = 208 - mapBottomY + mapTopY) >> 1);
            mapBottomY += (l9 >> 1);
        }
    }

    private static int getEdgeKind(int x, int y, int dir) {
        int i = dir;
        // Cells on row 0 or column 0 are treated as flat.
        if (x > 0 && y > 0 && (tileFlags[(y * mapWidth + x)] & 0x40) != 0) {
            if (dir == 0) {
                i = 0;

                int j = (tileFlags[(y * mapWidth + x)] >> 8 & 3);
                switch (j) {
                    case 0:
                        i = 2;
                        break;

                    case 2:
                        i = 4;
                        break;

                }
            } else if (dir == 1) {
                i = 1;

                int k = (tileFlags[(y * mapWidth + x)] >> 8 & 3);

                switch (k) {
                    case 1:
                        i = 3;
                        break;

                    case 3:
                        i = 5;
                        break;
                }
            }
        } else if (dir >= 2) {
            if (dir == 3) {
                i = 6;
            } else {
                i = 7;
            }

        }

        return i;
    }

    private static int getTileLevel(int x, int y, int dir) {
        int i;
        if (x > 0 && y > 0) {
            i = (tileFlags[(y * mapWidth + x)] >> 0) & 7;
            if ((tileFlags[(y * mapWidth + x)] & 0x40) != 0) {
                int j = (tileFlags[(y * mapWidth + x)] >> 8 & 3);
                // A slope raises the edge by one unless its direction runs away from that edge.
                if (dir == 0 && j != 3 || dir == 1 && j != 2) {
                    i++;
                }
            }
        } else {
            i = 0;
        }

        return i;
    }

    private static void spawnParticles(int count, int x, int y, int z, int velX, int velY, int velZ, int spreadX, int spreadY, int spreadZ) {
        // The first random value is discarded, which only advances the sequence.
        ResourceLoader.nextRandom();

        // particleCount counts ints at seven per particle, so the cap of 350 allows 50 particles.
        for (int p = 0; p < count && particleCount < 350; p++) {
            particleData[particleCount + 0] = x;
            particleData[particleCount + 1] = y;
            particleData[particleCount + 2] = z;
            particleData[particleCount + 3] = velX + ((spreadX * ResourceLoader.nextRandom()) >> 15);
            particleData[particleCount + 4] = velY + ((spreadY * ResourceLoader.nextRandom()) >> 15);
            particleData[particleCount + 5] = velZ + ((spreadZ * ResourceLoader.nextRandom()) >> 15);
            particleData[particleCount + 6] = particleColors[p % 6];
            particleCount += 7;
        }

    }

    /**
     * Returns the ground height under a fixed-point point. Bits 0-2 of a tile give its level in
     * half-cell steps. Bit 6 adds a ramp rising half a cell across the tile in the direction from
     * bits 8-9. Bit 7 instead cuts the tile on a diagonal.
     */
    private static int terrainHeight(final int x, final int y) {
        int height = 0;
        final int cellX = x / 655360;
        int cellY;
        final int cellIndex = (cellY = y / 655360) * mapWidth + cellX;
        int h = (tileFlags[cellIndex] >> 0 & 7) * 327680;
        if ((tileFlags[cellIndex] >> 6 & 1) != 0) {
            switch (tileFlags[cellIndex] >> 8 & 3) {
                case 0: {
                    // The ramp falls as y grows. A point halfway in (offset 327680) gets 327680 -
                    // 163840 = 163840 above the base.
                    h += 327680 - (y % 655360 >> 1);
                    break;
                }
                case 1: {
                    h += 327680 - (x % 655360 >> 1);
                    break;
                }
                case 2: {
                    h += y % 655360 >> 1;
                    break;
                }
                case 3: {
                    h += x % 655360 >> 1;
                    break;
                }
            }
        } else if ((tileFlags[cellIndex] >> 7 & 1) != 0) {
            final int localX = x - cellX * 655360;
            final int localY = y - cellY * 655360;
            final int slopeDir;
            // Each direction keeps one triangle of the tile. Beyond the diagonal the height is 0,
            // which simulateBall ends with result 3.
            if (((slopeDir = tileFlags[cellIndex] >> 8 & 3) == 0 && localX < localY) || (slopeDir == 1 && localX > localY) || (slopeDir == 2 && localX + localY > 655360) || (slopeDir == 3 && localX + localY < 655360)) {
                h = 0;
            }
        }
        return h;
    }

    /**
     * Takes whole-cell coordinates, not fixed point. A ramp tile adds half a cell only at the
     * corners selected by layer plus direction.
     */
    private static int tileBaseHeight(final int x, final int y, final int layer) {
        int height = 0;
        final int index = y * mapWidth + x;
        int h = (tileFlags[index] >> 0 & 7) * 327680;
        if ((tileFlags[index] >> 6 & 1) != 0 && (layer + (tileFlags[index] >> 8 & 3) & 3) >= 2) {
            h += 327680;
        }
        return h;
    }

    // Advances the ball, resolving ground contact and collisions with nearby edges and objects.
    private static void simulateBall() {
        // One frame is 65536 step units. Each pass spends the distance to the nearest collision,
        // so a frame can take several passes.
        int steps = 65536;
        final int[] state;
        (state = ballState)[31] = 0;
        state[32] = 0;
        // Slots 45-50 hold a working copy of position and velocity. They are copied back to slots
        // 0-5 only after the loop.
        state[45] = state[0];
        state[46] = state[1];
        state[47] = state[2];
        state[48] = state[3];
        state[49] = state[4];
        state[50] = state[5];
        int stepLen;
        while (steps > 0) {
            final int cellX = state[45] / 655360;
            int cellY;
            final int cellIdx = (cellY = state[46] / 655360) * mapWidth + cellX;
            // The outermost ring of cells counts as off the course. Stopping here also keeps the
            // lookups at cellX - 1 and cellX + 1 inside the map.
            if (state[45] < 655360 || state[46] < 655360 || state[45] >= (mapWidth - 1) * 655360 || state[46] >= (mapHeight - 1) * 655360) {
                state[10] = 3;
                return;
            }
            state[54] = 0;
            state[55] = 0;
            state[56] = -32768;
            final int groundY = terrainHeight(state[45], state[46]);
            state[10] = 4;
            // Being within one unit above the ground counts as contact.
            if (state[47] - groundY < 65536) {
                final int surfaceType;
                if ((surfaceType = tileFlags[cellIdx] >> 3 & 7) == 0 || groundY == 0) {
                    state[10] = 3;
                    return;
                }
                if (state[47] < groundY) {
                    state[47] = groundY + 32768;
                    state[50] = getSlopeForce();
                    state[10] = 0;
                }
                final int slope;
                final int diff;
                // If vertical speed is within 1.0 of what the slope demands, the ball sticks to
                // the surface instead of hopping.
                if (((diff = state[50] - (slope = getSlopeForce())) > 0 ? diff : -diff) < 65536) {
                    state[47] = groundY + 32768;
                    state[50] = slope;
                    state[10] = 0;
                }
                // Each component is cut by >> 4 before squaring so the sum fits in int. The result
                // is squared speed in 16.16, so 65536 means speed 1.0.
                final int speedSq = ((state[48] >> 4) * (state[48] >> 4) >> 8) + ((state[49] >> 4) * (state[49] >> 4) >> 8) + ((state[50] >> 4) * (state[50] >> 4) >> 8);
                // Drag is a fraction of velocity per unit of step. It is 10922/65536, about a
                // sixth, on surface type 2, and 6553/65536, about a tenth, below speed 1.0.
                // Otherwise it is (65536 - speedRetention)/65536, which with the default 63488 is
                // 2048/65536, a thirty-second.
                if (surfaceType == 2) {
                    state[54] -= 10922 * (state[48] >> 4) >> 12;
                    state[55] -= 10922 * (state[49] >> 4) >> 12;
                    state[56] -= 10922 * (state[50] >> 4) >> 12;
                }
                else if (speedSq < 65536) {
                    state[54] -= 6553 * (state[48] >> 4) >> 12;
                    state[55] -= 6553 * (state[49] >> 4) >> 12;
                    state[56] -= 6553 * (state[50] >> 4) >> 12;
                }
                else {
                    state[54] -= (65536 - speedRetention) * (state[48] >> 4) >> 12;
                    state[55] -= (65536 - speedRetention) * (state[49] >> 4) >> 12;
                    state[56] -= (65536 - speedRetention) * (state[50] >> 4) >> 12;
                }
                // Types 3 to 6 push with acceleration 1.0 toward -y, -x, +y and +x respectively,
                // and set slot 32.
                if (surfaceType >= 3 && surfaceType <= 6) {
                    state[32] = 1;
                    if (surfaceType == 3) {
                        state[55] -= 65536;
                    }
                    else if (surfaceType == 4) {
                        state[54] -= 65536;
                    }
                    else if (surfaceType == 5) {
                        state[55] += 65536;
                    }
                    else if (surfaceType == 6) {
                        state[54] += 65536;
                    }
                }
                if ((tileFlags[cellIdx] >> 6 & 1) != 0) {
                    final int slopeDir = tileFlags[cellIdx] >> 8 & 3;
                    state[54] -= 14648 * dirOffsets[slopeDir];
                    state[55] -= 14648 * dirOffsets[slopeDir + 1 & 3];
                    state[56] += 29304;
                }
                else {
                    state[56] += 32768;
                }
                state[56] = 0;
            }
            // The 0x1FF mask gives the table 512 steps per turn, so adding 128, a quarter turn,
            // reads the cosine.
            state[51] = ResourceLoader.atan2(state[49], state[48]) << 1;
            state[52] = ResourceLoader.sinTable[state[51] + 128 & 0x1FF];
            state[53] = ResourceLoader.sinTable[state[51]];
            // candidateCount counts this pass's collision candidates. Only the cell edges ahead of the ball
            // in x and y are added.
            candidateCount = 0;
            if (state[48] > 0) {
                addEdgeCandidate(cellX + 1, cellY);
            }
            else if (state[48] < 0) {
                addEdgeCandidate(cellX, cellY);
            }
            if (state[49] > 0) {
                addTileEntry(cellX, cellY + 1);
            }
            else if (state[49] < 0) {
                addTileEntry(cellX, cellY);
            }
            addLadderEntries(cellX, cellY);
            addLadderEntries(cellX + 1, cellY);
            addLadderEntries(cellX - 1, cellY);
            addLadderEntries(cellX, cellY + 1);
            addLadderEntries(cellX, cellY - 1);
            addFixedEntry(cellX, cellY);
            if ((tileFlags[cellIdx] >> 10 & 1) != 0) {
                // Table entries are triples whose first two values are in map units, ten per cell.
                // An entry counts when its squared distance to this cell's centre is under 300,
                // about 17 units. Each match adds kinds 4096 and 8192 at the same point, 327680
                // above the ground.
                for (int entry = 0; entry < bumperDataLength; entry += 3) {
                    final int dx = bumpers[entry + 0] - (10 * cellX + 5);
                    final int dxSq = dx * dx;
                    final int dy = bumpers[entry + 1] - (10 * cellY + 5);
                    if (dxSq + dy * dy < 300) {
                        candidates[candidateCount][0] = 4096;
                        candidates[candidateCount][1] = bumpers[entry + 0] << 16;
                        candidates[candidateCount][2] = bumpers[entry + 1] << 16;
                        candidates[candidateCount][3] = 327680 + terrainHeight(candidates[candidateCount][1], candidates[candidateCount][2]);
                        ++candidateCount;
                        candidates[candidateCount][0] = 8192;
                        candidates[candidateCount][1] = candidates[candidateCount - 1][1];
                        candidates[candidateCount][2] = candidates[candidateCount - 1][2];
                        candidates[candidateCount][3] = candidates[candidateCount - 1][3];
                        candidates[candidateCount][4] = 0;
                        ++candidateCount;
                    }
                }
            }
            int bestIndex = -1;
            int bestKind = 0;
            stepLen = steps;
            // Picks the nearest candidate within the remaining step. Kind 1 is a bounce. Kind 2 is
            // passing an edge; it is taken only for candidates with a flag in the low four bits,
            // and dropped when within 256 of an already chosen bounce, so a bounce wins a near
            // tie.
            for (int c = 0; c < candidateCount; ++c) {
                computeEntryVelocity(c);
                validateEntry(c);
                int hitDist;
                // Slot 5, as left by computeEntryVelocity, is the step distance to contact. A
                // negative value means no contact.
                if ((hitDist = candidates[c][5]) >= 0 && hitDist <= stepLen) {
                    if (shouldRemoveEntry(c)) {
                        stepLen = hitDist;
                        bestKind = 1;
                        bestIndex = c;
                    }
                    else {
                        if ((candidates[c][0] & 0xF) == 0x0) {
                            continue;
                        }
                        if (hitDist >= stepLen - 256 && bestKind == 1) {
                            continue;
                        }
                        stepLen = hitDist;
                        bestKind = 2;
                        bestIndex = c;
                    }
                }
            }
            if (bestKind == 1) {
                final int hitType = candidates[bestIndex][0];
                final int startX = state[45];
                final int startY = state[46];
                // Backs off 32 step units at a time until the candidate reports a positive
                // distance again. This leaves the ball short of the surface instead of inside it.
                do {
                    stepLen -= 32;
                    if (stepLen < 0) {
                        stepLen = 0;
                    }
                    // Computes stepLen * v >> 16 through split shifts so the product stays within
                    // int. A full step of 65536 at speed 65536 moves 4096 * 256 >> 4 = 65536, one
                    // unit.
                    state[45] = startX + ((stepLen >> 4) * (state[48] >> 8) >> 4);
                    state[46] = startY + ((stepLen >> 4) * (state[49] >> 8) >> 4);
                    computeEntryVelocity(bestIndex);
                } while (candidates[bestIndex][5] <= 0 && stepLen > 0);
                state[47] += (stepLen >> 4) * (state[50] >> 8) >> 4;
                applyAcceleration(stepLen);
                // Kinds 4 and 8 reflect off the two diagonals by swapping the x and y velocity.
                if (hitType == 4) {
                    final int tmp = state[48];
                    state[48] = state[49];
                    state[49] = tmp;
                }
                else if (hitType == 8) {
                    final int tmp2 = state[48];
                    state[48] = -state[49];
                    state[49] = -tmp2;
                }
                else if ((hitType & 0x31) != 0x0) {
                    state[48] = -state[48];
                }
                else if ((hitType & 0xC2) != 0x0) {
                    state[49] = -state[49];
                }
                else if (hitType == 1024) {
                    if ((tileFlags[cellIdx] >> 6 & 1) != 0) {
                        int slopeDir;
                        if (((slopeDir = tileFlags[cellIdx] >> 8 & 3) & 0x1) == 0) {
                            // (228, ±114) is a normal of length about 255 out of 256, matching a
                            // ramp that rises half a cell per cell. The velocity loses twice its
                            // component along that normal.
                            final int impact = (state[50] >> 8) * 228 + (state[49] >> 8) * ((slopeDir == 0) ? 114 : -115);
                            state[49] -= (impact >> 8) * ((slopeDir == 0) ? 114 : -115) << 1;
                            state[50] -= (impact >> 8) * 228 << 1;
                        }
                        else {
                            final int impact = (state[50] >> 8) * 228 + (state[48] >> 8) * ((slopeDir == 1) ? 114 : -115);
                            state[48] -= (impact >> 8) * ((slopeDir == 1) ? 114 : -115) << 1;
                            state[50] -= (impact >> 8) * 228 << 1;
                        }
                    }
                    else {
                        state[50] = state[50] > 0 ? state[50] : (-state[50]);
                    }
                    // After a ramp bounce, the ball may not sink into the slope faster than the
                    // slope itself falls.
                    final int slope2 = getSlopeForce();
                    if (state[50] < slope2) {
                        state[50] = slope2;
                    }
                }
                else if (hitType == 4096) {
                    state[31] = 1;
                    // Reflects x and y velocity about the normal angle in slot 6 of the candidate,
                    // then rescales to twice the speed, capped at 10.0. A speed of 2.0 leaves at
                    // 4.0; a speed of 6.0 leaves at 10.0.
                    final int nx = ResourceLoader.sinTable[candidates[bestIndex][6] + 128 & 0x1FF];
                    final int ny = ResourceLoader.sinTable[candidates[bestIndex][6]];
                    final int dot = (state[48] >> 8) * (nx >> 8) + (state[49] >> 8) * (ny >> 8);
                    state[48] += (nx >> 8) * (-dot >> 8) << 1;
                    state[49] += (ny >> 8) * (-dot >> 8) << 1;
                    final int angle = ResourceLoader.atan2(state[49], state[48]) << 1;
                    final int ax = ResourceLoader.sinTable[angle + 128 & 0x1FF];
                    final int ay = ResourceLoader.sinTable[angle & 0x1FF];
                    final int dot2;
                    int limit;
                    if ((limit = (dot2 = (state[48] >> 8) * (ax >> 8) + (state[49] >> 8) * (ay >> 8)) << 1) > 655360) {
                        limit = 655360;
                    }
                    // Skips the rescale when the speed rounds to zero, so there is no division by
                    // zero.
                    if (dot2 >> 4 != 0) {
                        state[48] = ((state[48] >> 8) * (limit >> 8) << 8) / (dot2 >> 4) << 4;
                        state[49] = ((state[49] >> 8) * (limit >> 8) << 8) / (dot2 >> 4) << 4;
                    }
                }
                else if (hitType == 8192) {
                    state[50] = (state[50] > 0 ? state[50] : (-state[50]));
                }
                // Bits 0x2400 are kinds 1024 and 8192, which keep 80/128 of horizontal and 50/128
                // of vertical speed. Every other bounce keeps 110/128.
                if ((hitType & 0x2400) != 0x0) {
                    state[48] = 80 * state[48] >> 7;
                    state[49] = 80 * state[49] >> 7;
                    state[50] = 50 * state[50] >> 7;
                }
                else {
                    state[48] = 110 * state[48] >> 7;
                    state[49] = 110 * state[49] >> 7;
                    state[50] = 110 * state[50] >> 7;
                }
            }
            else if (bestKind == 2) {
                final int startX = state[45];
                final int startY = state[46];
                // Moves forward 32 units at a time until the candidate's distance turns negative,
                // so the ball ends just past the edge. This can spend more than the computed step.
                do {
                    stepLen += 32;
                    state[45] = startX + ((stepLen >> 4) * (state[48] >> 8) >> 4);
                    state[46] = startY + ((stepLen >> 4) * (state[49] >> 8) >> 4);
                    computeEntryVelocity(bestIndex);
                } while (candidates[bestIndex][5] >= 0);
                state[47] += (stepLen >> 4) * (state[50] >> 8) >> 4;
                applyAcceleration(stepLen);
                final int surfaceY = terrainHeight(state[45], state[46]);
                final int slope = getSlopeForce();
                // After crossing onto new ground, lands the ball if it is near the surface and
                // moving down more steeply than the slope.
                if (state[47] - surfaceY < 65536 && state[50] < slope) {
                    state[47] = surfaceY + 32768;
                    state[50] = slope;
                }
            }
            else {
                state[45] += (stepLen >> 4) * (state[48] >> 8) >> 4;
                state[46] += (stepLen >> 4) * (state[49] >> 8) >> 4;
                state[47] += (stepLen >> 4) * (state[50] >> 8) >> 4;
                applyAcceleration(stepLen);
            }
            final int hit;
            // Uses the cell where this pass started.
            if ((hit = findCabinetAt(cellX, cellY, 0, 0)) != -1) {
                state[10] = 2;
                state[8] = hit;
                break;
            }
            state[8] = -1;
            steps -= stepLen;
        }
        state[0] = state[45];
        state[1] = state[46];
        state[2] = state[47];
        state[3] = state[48];
        state[4] = state[49];
        state[5] = state[50];
        // A squared speed under 8192 means speed below about 0.35. More than five slow frames in a
        // row set result 1.
        if (((state[3] >> 4) * (state[3] >> 4) >> 8) + ((state[4] >> 4) * (state[4] >> 4) >> 8) + ((state[5] >> 4) * (state[5] >> 4) >> 8) < 8192) {
            ++state[9];
            if (state[9] > 5) {
                state[10] = 1;
            }
        }
        else {
            state[9] = 0;
        }
    }

    // Traces the aiming line from the ball for up to two bounces.
    private static void predictTrajectory() {
        // Uses the same stepping as simulateBall, but without drag, acceleration, ground contact
        // or the table candidates. It stops after the second bounce.
        int steps = 65536;
        int bounces = 0;
        ballState[45] = ballState[0];
        ballState[46] = ballState[1];
        ballState[47] = ballState[2];
        ballState[48] = 10000 * ResourceLoader.sinTable[128 + ballState[37] & 0x1FF] >> 8;
        ballState[49] = -(10000 * ResourceLoader.sinTable[ballState[37]] >> 8);
        ballState[50] = 0;
        // aimLine holds one 8-int record per segment: start x, y and z at 0 to 2, distance
        // travelled at 3, and velocity at 4 and 5.
        aimLine[0] = ballState[45];
        aimLine[1] = ballState[46];
        aimLine[2] = ballState[47];
        aimLine[4] = ballState[48];
        aimLine[5] = ballState[49];
        int stepLen;
        for (stepLen = 0; steps > 0 && bounces < 2; steps -= stepLen) {
            final int cellX = ballState[45] / 655360;
            final int cellY = ballState[46] / 655360;
            if (ballState[45] < 655360 || ballState[46] < 655360 || ballState[45] >= (mapWidth - 1) * 655360 || ballState[46] >= (mapHeight - 1) * 655360) {
                // Leaving the course ends the segment at the distance covered so far.
                aimLine[(bounces << 3) + 3] = 65536 - steps;
                break;
            }
            candidateCount = 0;
            if (ballState[48] > 0) {
                addEdgeCandidate(cellX + 1, cellY);
            }
            else if (ballState[48] < 0) {
                addEdgeCandidate(cellX, cellY);
            }
            if (ballState[49] > 0) {
                addTileEntry(cellX, cellY + 1);
            }
            else if (ballState[49] < 0) {
                addTileEntry(cellX, cellY);
            }
            addLadderEntries(cellX, cellY);
            addLadderEntries(cellX + 1, cellY);
            addLadderEntries(cellX - 1, cellY);
            addLadderEntries(cellX, cellY + 1);
            addLadderEntries(cellX, cellY - 1);
            int bestIndex = -1;
            int bestKind = 0;
            stepLen = steps;
            for (int c = 0; c < candidateCount; ++c) {
                computeEntryVelocity(c);
                validateEntry(c);
                int hitDist;
                if ((hitDist = candidates[c][5]) >= 0 && hitDist <= stepLen) {
                    if (shouldRemoveEntry(c)) {
                        stepLen = hitDist;
                        bestKind = 1;
                        bestIndex = c;
                    }
                    else {
                        if ((candidates[c][0] & 0x3) == 0x0) {
                            continue;
                        }
                        if (hitDist >= stepLen - 256 && bestKind == 1) {
                            continue;
                        }
                        stepLen = hitDist;
                        bestKind = 2;
                        bestIndex = c;
                    }
                }
            }
            if (bestKind == 1) {
                final int startX = ballState[45];
                final int startY = ballState[46];
                do {
                    stepLen -= 32;
                    if (stepLen < 0) {
                        stepLen = 0;
                    }
                    ballState[45] = startX + ((stepLen >> 4) * (ballState[48] >> 8) >> 4);
                    ballState[46] = startY + ((stepLen >> 4) * (ballState[49] >> 8) >> 4);
                    computeEntryVelocity(bestIndex);
                } while (candidates[bestIndex][5] <= 0 && stepLen > 0);
                ballState[47] += (stepLen >> 4) * (ballState[50] >> 8) >> 4;
                final int index = bounces << 3;
                aimLine[index + 3] = 65536 - steps + stepLen;
                if ((candidates[bestIndex][0] & 0x31) != 0x0) {
                    ballState[48] = -ballState[48];
                }
                else if ((candidates[bestIndex][0] & 0xC2) != 0x0) {
                    ballState[49] = -ballState[49];
                }
                else if (candidates[bestIndex][0] == 4) {
                    final int tmp = ballState[48];
                    ballState[48] = ballState[49];
                    ballState[49] = tmp;
                }
                else if (candidates[bestIndex][0] == 8) {
                    final int tmp2 = ballState[48];
                    ballState[48] = -ballState[49];
                    ballState[49] = -tmp2;
                }
                ++bounces;
                final int next = index + 8;
                if (bounces < 2) {
                    aimLine[next + 0] = ballState[45];
                    aimLine[next + 1] = ballState[46];
                    aimLine[next + 2] = ballState[47];
                    aimLine[next + 4] = ballState[48];
                    aimLine[next + 5] = ballState[49];
                }
            }
            else if (bestKind == 2) {
                final int startX = ballState[45];
                final int startY = ballState[46];
                do {
                    stepLen += 32;
                    ballState[45] = startX + ((stepLen >> 4) * (ballState[48] >> 8) >> 4);
                    ballState[46] = startY + ((stepLen >> 4) * (ballState[49] >> 8) >> 4);
                    computeEntryVelocity(bestIndex);
                } while (candidates[bestIndex][5] >= 0);
                ballState[47] += (stepLen >> 4) * (ballState[50] >> 8) >> 4;
                final int surfaceY = terrainHeight(ballState[45], ballState[46]);
                final int slope = getSlopeForce();
                if (ballState[47] - surfaceY < 65536 && ballState[50] < slope) {
                    ballState[47] = surfaceY + 32768;
                    ballState[50] = slope;
                }
            }
            else {
                ballState[45] += (stepLen >> 4) * (ballState[48] >> 8) >> 4;
                ballState[46] += (stepLen >> 4) * (ballState[49] >> 8) >> 4;
                ballState[47] += (stepLen >> 4) * (ballState[50] >> 8) >> 4;
            }
            if (bounces < 2) {
                aimLine[(bounces << 3) + 3] = 65536 - steps + stepLen;
            }
        }
        if (bounces < 2) {
            // Slot 55 holds the used length of the records, 8 per segment and at most 16.
            aimLine[55] = bounces + 1 << 3;
        }
        else {
            aimLine[55] = 16;
        }
    }

    /**
     * Adds stepLen * a >> 16, so a full frame at prevCameraPos 65536 adds 65536.
     */
    private static void applyAcceleration(final int stepLen) {
        ballState[48] += (stepLen >> 4) * (ballState[54] >> 4) >> 8;
        ballState[49] += (stepLen >> 4) * (ballState[55] >> 4) >> 8;
        ballState[50] += (stepLen >> 4) * (ballState[56] >> 4) >> 8;
    }

    /**
     * Returns the vertical speed needed to follow a ramp at the working position. That is half the
     * horizontal speed along the ramp, since a ramp rises half a cell per cell.
     */
    private static int getSlopeForce() {
        final int cellX = ballState[45] / 655360;
        final int index = ballState[46] / 655360 * mapWidth + cellX;
        if ((tileFlags[index] >> 6 & 1) != 0) {
            switch (tileFlags[index] >> 8 & 3) {
                case 0: {
                    return -ballState[49] >> 1;
                }
                case 1: {
                    return -ballState[48] >> 1;
                }
                case 2: {
                    return ballState[49] >> 1;
                }
                case 3: {
                    return ballState[48] >> 1;
                }
            }
        }
        return 0;
    }

    /**
     * Adds a candidate for the edge on the left side of cell x, in whole-cell coordinates. Slots 3
     * and 4 hold the edge heights.
     */
    private static void addEdgeCandidate(final int x, final int y) {
        final int index = candidateCount;
        int flag = 1;
        int penalty = 0;
        final int edge;
        if ((edge = findCabinetAt(x, y, 1, 0)) > -1) {
            final short edgeX = cabinets[edge][1];
            final short edgeY = cabinets[edge][2];
            // An object found at x or x + 2 raises the edge by 8192000 (125 units). Flag 16, or 32
            // when the object is in another row, is used only on the x + 2 side, for bit 2 objects
            // while cells[gameState[5]][2] is positive.
            if (x == edgeX || x == edgeX + 2) {
                if (x == edgeX + 2 && (cabinets[edge][0] & 2) != 0 && playerStats[gameState[5]][2] > 0) {
                    if (edgeY == y) {
                        flag = 16;
                    }
                    else {
                        flag = 32;
                    }
                }
                penalty = 8192000;
            }
        }
        candidates[index][0] = flag;
        candidates[index][1] = x * 655360;
        candidates[index][2] = y * 655360;
        // Each side takes the higher of the two tiles' corners that meet on this edge.
        final int max = Math.max(tileBaseHeight(x, y, 2), tileBaseHeight(x - 1, y, 3));
        candidates[index][3] = max + penalty;
        final int max2 = Math.max(tileBaseHeight(x, y, 1), tileBaseHeight(x - 1, y, 0));
        candidates[index][4] = max2 + penalty;
        // Tile bit 12 raises the edge by 262144, four units.
        if ((tileFlags[y * mapWidth + x] >> 12 & 0x1) != 0x0) {
            candidates[index][3] += 262144;
            candidates[index][4] += 262144;
        }
        ++candidateCount;
    }

    /**
     * Appends one edge candidate at row candidateCount. Columns 0..4 hold kind, x, y and two edge heights;
     * columns 5 and 6 are filled by computeEntryVelocity and validateEntry.
     */
    private static void addTileEntry(int tileX, int tileY) {
        int index = candidateCount;
        int entryType = 0x2;
        int bonus = 0;
        int hit;
        if ((hit = findCabinetAt(tileX, tileY, 0, 1)) > -1) {
            short frameX = cabinets[hit][1];
            short frameY = cabinets[hit][2];
            if (tileY == frameY || tileY == frameY + 2) {
                if (tileY == frameY + 2 && (cabinets[hit][0] & 0x1) != 0 && playerStats[gameState[5]][2] > 0) {
                    if (frameX == tileX) {
                        entryType = 0x40;
                    } else {
                        entryType = 0x80;
                    }
                }
                // The bonus raises both heights when the hit's frame row equals tileY or tileY −
                // 2.
                bonus = 8192000;
            }
        }
        candidates[index][0] = entryType;
        // Tile coordinates scale by 655360 (10 << 16), so tile 3 starts at 1966080.
        candidates[index][1] = tileX * 655360;
        candidates[index][2] = tileY * 655360;
        int vertHeight = Math.max(tileBaseHeight(tileX, tileY, 0x2), tileBaseHeight(tileX, tileY - 1, 0x1));
        candidates[index][3] = vertHeight + bonus;
        int horzHeight = Math.max(tileBaseHeight(tileX, tileY, 0x3), tileBaseHeight(tileX, tileY - 1, 0x0));
        candidates[index][4] = horzHeight + bonus;
        // Top-nibble bit 0x2 raises both heights by 262144 (4 << 16).
        if ((tileFlags[tileY * mapWidth + tileX] >> 0xc & 0x2) != 0) {
            candidates[index][3] += 262144;
            candidates[index][4] += 262144;
        }
        candidateCount++;
    }

    private static void addLadderEntries(int tileX, int tileY) {
        int unused1 = 0;
        int unused2 = 0;
        int cellIndex = tileY * mapWidth + tileX;
        // Bit 7 with bit 9 clear adds a kind-4 entry at the tile's left x, and bit 7 with bit 9
        // set adds kind 8 at tileX + 1. Top-nibble bits 0x4 and 0x8 force either one, so a cell
        // can add both.
        if ((tileFlags[cellIndex] >> 0x7 & 0x1) != 0 && (tileFlags[cellIndex] >> 0x8 & 0x3 & 0x2) == 0 || (tileFlags[cellIndex] >> 0xc & 0x4) != 0) {
            int entry = candidateCount;
            candidates[entry][0] = 0x4;
            candidates[entry][1] = tileX * 655360;
            candidates[entry][2] = tileY * 655360;
            // The low three bits give the height in steps of 327680 (5 << 16), so level 3 is
            // 983040.
            int tileHeight = (tileFlags[cellIndex] >> 0x0 & 0x7) * 327680;
            if ((tileFlags[cellIndex] >> 0xc & 0x4) != 0) {
                tileHeight += 262144;
            }
            candidates[entry][3] = tileHeight;
            candidates[entry][4] = tileHeight;
            candidateCount++;
        }
        if ((tileFlags[cellIndex] >> 0x7 & 0x1) != 0 && (tileFlags[cellIndex] >> 0x8 & 0x3 & 0x2) == 0x2 || (tileFlags[cellIndex] >> 0xc & 0x8) != 0) {
            int entry = candidateCount;
            candidates[entry][0] = 0x8;
            candidates[entry][1] = (tileX + 1) * 655360;
            candidates[entry][2] = tileY * 655360;
            int tileHeight = (tileFlags[cellIndex] >> 0x0 & 0x7) * 327680;
            if ((tileFlags[cellIndex] >> 0xc & 0x8) != 0) {
                tileHeight += 262144;
            }
            candidates[entry][3] = tileHeight;
            candidates[entry][4] = tileHeight;
            candidateCount++;
        }
    }

    private static void addFixedEntry(int tileX, int tileY) {
        int index = candidateCount;
        candidates[index][0] = 1024;
        candidates[index][1] = tileX * 655360;
        candidates[index][2] = tileY * 655360;
        candidates[index][3] = terrainHeight(ballState[45], ballState[46]);
        candidates[index][4] = getSlopeForce();
        candidateCount++;
    }

    // Computes the fixed-point time at which the ball reaches the candidate; -1 when it never does.
    private static void computeEntryVelocity(int entry) {
        candidates[entry][5] = -1;
        int kind;
        if (((kind = candidates[entry][0]) & 0x31) != 0) {
            // Guards the division: v >> 4 is zero only for v in 0..15, while small negative
            // velocities give -1 and still divide.
            if (ballState[48] >> 4 == 0) {
                return;
            }
            // The shifts keep a 16.16 quotient: (d << 8) / (v >> 4) << 4 equals d * 65536 / v, so
            // d = 655360 at v = 65536 gives 655360. The << 8 stays within int only while |d| is
            // below 8388608.
            candidates[entry][5] = (candidates[entry][1] - ballState[45] << 8) / (ballState[48] >> 4) << 4;
            return;
        }
        if ((kind & 0xc2) != 0) {
            if (ballState[49] >> 4 == 0) {
                return;
            }
            candidates[entry][5] = (candidates[entry][2] - ballState[46] << 8) / (ballState[49] >> 4) << 4;
            return;
        }
        if (kind == 8) {
            int divisor;
            if ((divisor = ballState[48] + ballState[49]) >> 4 == 0) {
                return;
            }
            candidates[entry][5] = (candidates[entry][2] - ballState[46] + (candidates[entry][1] - ballState[45]) << 8) / (divisor >> 4) << 4;
            return;
        }
        if (kind == 0x4) {
            int divisor;
            if ((divisor = ballState[49] - ballState[48]) >> 4 == 0) {
                return;
            }
            candidates[entry][5] = (candidates[entry][2] - ballState[46] - (candidates[entry][1] - ballState[45]) << 8) / (divisor >> 4) << 4;
            return;
        }
        if ((kind & 0x2400) != 0) {
            int divisor;
            if ((divisor = ballState[50] - candidates[entry][4]) >> 4 == 0) {
                return;
            }
            candidates[entry][5] = (candidates[entry][3] - ballState[47] << 8) / (divisor >> 4) << 4;
            return;
        }
        if (kind == 0x1000) {
            int dirX = ballState[52];
            int dirY = ballState[53];
            int velX = ballState[48];
            int velY = ballState[49];
            int dxBall = candidates[entry][1] - ballState[45];
            int dyBall = candidates[entry][2] - ballState[46];
            int dot;
            if ((dot = (velX >> 8) * (dirX >> 8) + (velY >> 8) * (dirY >> 8)) >> 4 == 0) {
                return;
            }
            int speed = ((dxBall >> 8) * (dirX >> 8) + (dyBall >> 8) * (dirY >> 8) << 8) / (dot >> 4) << 4;
            int speedRaw = speed;
            int speedCapped = speed;
            if (speed <= 0) {
                return;
            }
            // The cap limits the closest-approach test to this step, while speedRaw keeps the
            // uncapped time for the correction.
            if (speedCapped > 65536) {
                speedCapped = 65536;
            }
            int px = ((speedCapped >> 4) * (velX >> 8) >> 4) - dxBall;
            int py = ((speedCapped >> 4) * (velY >> 8) >> 4) - dyBall;
            // 2359296 is 1536 squared, and with both terms shifted down by 8 this is a radius of
            // 393216 (6 << 16), the same radius used by the angle and the correction below.
            if ((px >> 8) * (px >> 8) + (py >> 8) * (py >> 8) > 2359296) {
                return;
            }
            // Dividing by 24576 and then shifting left 4 divides the cross product by 6,
            // normalising it by that radius.
            int angle = ResourceLoader.toAngle(((-dirY >> 8) * (dxBall >> 8) + (dirX >> 8) * (dyBall >> 8) << 8) / 24576 << 4);
            // The & 511 wraps the angle into 0..511.
            candidates[entry][6] = ballState[51] - angle - 128 + 512;
            candidates[entry][6] &= 511;
            int alt;
            // Only corrected times within the step, 0..65536, are kept.
            if ((alt = speedRaw - ((6 * ResourceLoader.sinTable[angle] << 8) / (dot >> 4) << 4)) < 0 || alt > 65536) {
                return;
            }
            candidates[entry][5] = alt;
        }
    }

    private static void validateEntry(int entry) {
        int kind;
        if (((kind = candidates[entry][0]) & 0x31) != 0) {
            // The margin of 64 on each side of 0..65536 keeps hits just past a tile corner.
            int minV = -64;
            int maxV = 65600;
            if ((kind & 0x30) != 0) {
                int reach = ballState[47] + ((candidates[entry][5] >> 4) * (ballState[50] >> 8) >> 4);
                int unused = 0;
                // 8192000 is the bonus addTileEntry adds, so this compares against the height
                // without it plus one tile. Below that, kinds 0x10 and 0x40 accept only the first
                // half of the edge (up to 32768 + 64), and 0x20 and 0x80 only the second half.
                if (reach < candidates[entry][3] - 8192000 + 655360) {
                    if (kind == 0x10) {
                        maxV = 32832;
                    } else if (kind == 0x20) {
                        minV = 32704;
                    }
                }
            }
            // The miss along the edge is divided by 10, which maps one tile (655360) onto
            // 0..65536, so 32768 is the tile's midpoint. Column 6 keeps it as the weight that
            // shouldRemoveEntry interpolates with.
            int drift = (((candidates[entry][5] >> 4) * (ballState[49] >> 8) >> 4) + ballState[46] - candidates[entry][2]) / 10;
            candidates[entry][6] = drift;
            if (drift < minV || drift > maxV) {
                candidates[entry][5] = -1;
                return;
            }
        } else if ((kind & 0xc2) != 0) {
            int minV = -64;
            int maxV = 65600;
            if ((kind & 0xc0) != 0) {
                int reach = ballState[47] + ((candidates[entry][5] >> 4) * (ballState[50] >> 8) >> 4);
                int unused = 0;
                if (reach < candidates[entry][3] - 8192000 + 655360) {
                    if (kind == 0x40) {
                        maxV = 32832;
                    } else if (kind == 0x80) {
                        minV = 32704;
                    }
                }
            }
            int drift = (((candidates[entry][5] >> 4) * (ballState[48] >> 8) >> 4) + ballState[45] - candidates[entry][1]) / 10;
            candidates[entry][6] = drift;
            if (drift < minV || drift > maxV) {
                candidates[entry][5] = -1;
                return;
            }
        } else if (kind == 0x8) {
            int span;
            // 1310848 is two tiles (2 × 655360) plus 128, and -128 is the matching margin below
            // zero.
            if ((span = ((candidates[entry][5] >> 4) * (ballState[49] - ballState[48] >> 8) >> 4) + (ballState[46] - ballState[45])
                    - (candidates[entry][2] - candidates[entry][1])) < -128 || span > 1310848) {
                candidates[entry][5] = -1;
                return;
            }
        } else if (kind == 0x4) {
            int span;
            if ((span = ((candidates[entry][5] >> 4) * (ballState[48] + ballState[49] >> 8) >> 4) + ballState[45] + ballState[46]
                    - (candidates[entry][1] + candidates[entry][2])) < -128 || span > 1310848) {
                candidates[entry][5] = -1;
                return;
            }
        } else if (kind == 0x2000) {
            int px = ballState[45] + ((candidates[entry][5] >> 4) * (ballState[48] >> 8) >> 4);
            int py = ballState[46] + ((candidates[entry][5] >> 4) * (ballState[49] >> 8) >> 4);
            int dx = px - candidates[entry][1] >> 8;
            int dy = py - candidates[entry][2] >> 8;
            if (dy * dy + dx * dx > 2359296) {
                candidates[entry][5] = -1;
            }
        }
    }

    private static boolean shouldRemoveEntry(int entry) {
        if ((candidates[entry][0] & 0xf3) != 0) {
            // Compares the projected ball height plus 65536 with the edge height interpolated by
            // the drift. With [3] = 0, [4] = 655360 and drift 32768, the surface is 327680.
            if (ballState[47] + ((candidates[entry][5] >> 4) * (ballState[50] >> 8) >> 4) + 65536
                    < candidates[entry][3] + ((candidates[entry][6] >> 4) * (candidates[entry][4] - candidates[entry][3] >> 8) >> 4)) {
                return true;
            }
            return false;
        }
        if ((candidates[entry][0] & 0xc) != 0) {
            if (ballState[47] + ((candidates[entry][5] >> 4) * (ballState[50] >> 8) >> 4) + 65536 < candidates[entry][3]) {
                return true;
            }
            return false;
        }
        if (candidates[entry][0] == 0x1000) {
            // Both factors are shifted by 8 here, a coarser product than in the axis kinds.
            if (ballState[47] + (candidates[entry][5] >> 8) * (ballState[50] >> 8) < candidates[entry][3]) {
                return true;
            }
            return false;
        }
        // Kinds 0x400, 0x800 and 0x2000 always return true.
        if ((candidates[entry][0] & 0x2c00) != 0) {
            return true;
        }
        return false;
    }

    // Each sprite record takes 9 bytes from offset 169 and 9 shorts from offset 28.
    private static void addSprite(int type, int column, int row, int extra) {
        spaceBytes[28] |= 1 << type;
        byte count = spaceBytes[0];
        // The loader places at most 40 records (4 rows × 10 columns), reaching byte 529 and short
        // 388, both inside the buffers from stage 0.
        int byteBase = 169 + count * 9;
        int shortBase = 28 + count * 9;
        if ((spaceBytes[6] & 1 << type) != 0) {
            spaceBytes[7]++;
        }
        if ((spaceBytes[15] & 1 << type) != 0) {
            spaceBytes[16 + type]++;
        }
        if (type == 0x3) {
            spaceBytes[29]++;
        }
        spaceBytes[35 + column]++;
        // Bytes 33 and 34 track the leftmost column and one past the rightmost. Stage 0 seeds them
        // as 10 and 0 so the first sprite sets both.
        if (column < spaceBytes[33]) {
            spaceBytes[33] = (byte) column;
        }
        if (column + 1 > spaceBytes[34]) {
            spaceBytes[34] = (byte) (column + 1);
        }
        // The 10-wide grid at byte 77 maps row * 10 + column to a record index, with -1 marking an
        // empty cell.
        spaceBytes[77 + row * 10 + column] = (byte) count;
        spaceBytes[byteBase + 0] = (byte) type;
        spaceBytes[byteBase + 1] = 0;
        spaceBytes[byteBase + 0x2] = (byte) (row * 10 + column);
        spaceShorts[shortBase + 0] = (short) (spaceShorts[15] + column * 224 + 88);
        spaceShorts[shortBase + 1] = (short) (spaceShorts[16] + row * 176 + 64);
        spaceBytes[byteBase + 4] = 0;
        spaceShorts[shortBase + 6] = 0;
        spaceBytes[byteBase + 3] = (byte) extra;
        spaceBytes[0]++;
    }

    private static void setStage(int stage) {
        switch (stage) {
            case 0:
                arcadeState = Integer.MIN_VALUE;
                spaceBytes = new byte[740];
                spaceShorts = new short[478];
                starColors = new int[11];
                spaceShorts[1] = 0;
                spaceShorts[3] = 0;
                counters[4] = 0;
                spaceShorts[18] = 1408;
                for (int slot = 0; slot < 100; slot++) {
                    spaceBytes[77 + slot] = -1;
                }
                spaceBytes[33] = 10;
                spaceBytes[34] = 0;
                return;
            case 1:
                byte[] levelBytes = ResourceLoader.loadBytes(resourcePath, 0);
                Object unused = null;
                loadLevel(levelBytes,  gameState[10]);
                // Centres the occupied columns. Columns 3..7 start at (2816 − 224 × 5) / 2 = 848.
                spaceShorts[15] = (short) ((2816 - 224 * (spaceBytes[34] + spaceBytes[33])) / 2);
                spaceShorts[16] = 281;
                spaceBytes[32] = 1;
                // addSprite ran while spaceShorts[15] and [16] were still zero, so every record's
                // position is recomputed here from the centred origin.
                for (byte rec = 0; rec < spaceBytes[0]; rec++) {
                    int recBase = 169 + rec * 9;
                    int shortBase = 28 + rec * 9;
                    int col = spaceBytes[recBase + 0x2] % 10;
                    int row = spaceBytes[recBase + 0x2] / 10;
                    spaceShorts[shortBase + 0] = (short) (spaceShorts[15] + col * 224 + 88);
                    spaceShorts[shortBase + 1] = (short) (spaceShorts[16] + row * 176 + 64);
                }
                return;
            default:
                return;
        }
    }

    private static void loadLevel(byte[] bytes, int levelIndex) {
        int flags;
        int pos = 2;
        for (int w = 0; w < 4; w++) {
            spaceShorts[22 + w] = (short) (bytes[pos] & 0xff | (bytes[pos + 1] & 0xff) << 8);
            pos += 2;
        }
        // The level index wraps modulo the count in byte 10. The pointer table starts at byte 11
        // with two little-endian bytes per level, so index 7 with 5 levels reads slot 2 from bytes
        // 15 and 16.
        int slot = levelIndex % (bytes[10] & 0xff);
        int ptr = bytes[11 + 2 * slot] & 0xff | (bytes[11 + 2 * slot + 1] & 0xff) << 8;
        flags = bytes[ptr] & 0xff | (bytes[ptr + 1] & 0xff) << 8;
        ptr += 2;
        spaceBytes[31] = (byte) (flags & 0x3);
        spaceBytes[3] = (byte) ((flags & 0x20) >> 5);
        spaceBytes[4] = (byte) ((flags & 0x4) >> 2);
        spaceBytes[5] = (byte) ((flags & 0x8) >> 3);
        spaceBytes[6] = (byte) (flags >> 8 & 0xf);
        spaceBytes[8] = (byte) ((flags & 0x40) >> 6);
        spaceBytes[9] = (byte) ((flags & 0x80) >> 7);
        spaceBytes[15] = (byte) (flags >> 12 & 0xf);
        spaceShorts[6] = 32767;
        // The optional bytes follow the flags in this order, each present only when its flag bit
        // is set. Reordering these blocks misreads every later field.
        if (spaceBytes[8] != 0) {
            gameState[32] |= 0x2;
            counters[3] = (short) ((bytes[ptr] & 0xff) * 15);
            spaceShorts[4] = (short) ((bytes[ptr] & 0xff) * 15);
            ptr++;
        }
        if (spaceBytes[9] != 0) {
            spaceShorts[5] = (short) (bytes[ptr] & 0xff);
            ptr++;
        }
        if (spaceBytes[5] != 0) {
            spaceShorts[6] = (short) (bytes[ptr] & 0xff);
            ptr++;
        }
        // With flag bit 0x20 clear, spaceShorts[6] is zeroed even when a byte was read for it.
        if (spaceBytes[3] == 0) {
            spaceShorts[6] = 0;
        }
        spaceShorts[22] = (short) (bytes[ptr] & 0xff);
        ptr++;
        spaceShorts[23] = (short) (bytes[ptr] & 0xff);
        ptr++;
        spaceShorts[24] = (short) (bytes[ptr] & 0xff);
        ptr++;
        spaceShorts[25] = (short) (bytes[ptr] & 0xff);
        ptr++;
        spaceShorts[26] = (short) (bytes[ptr] & 0xff);
        ptr++;
        int spriteIdx = 0;
        while (spriteIdx < 3) {
            spaceShorts[7 + spriteIdx] = (short) (15 * (bytes[ptr] & 0xff));
            spaceShorts[11 + spriteIdx] = (short) (15 * (bytes[ptr + 1] & 0xff));
            spriteIdx++;
            ptr += 2;
        }
        spaceShorts[10] = spaceShorts[9];
        spaceShorts[14] = spaceShorts[13];
        // First pass places type-3 sprites, second pass the others, so those can link to a nearby type-3 one.
        for (int pass = 0; pass < 2; pass++) {
            // The steps visit columns from the outside in: 0, 9, 1, 8, 2, 7, 3, 6, 4, 5.
            for (int step = 0; step < 10; step++) {
                for (int row = 0; row < 4; row++) {
                    int column = step >> 1;
                    if ((step & 0x1) == 1) {
                        column = 9 - column;
                    }
                    // Each column is a little-endian 16-bit word holding four 4-bit cells, with
                    // row r at bits 4r..4r+3.
                    int cell = (bytes[ptr + (column << 1)] & 0xff | (bytes[ptr + (column << 1) + 1] & 0xff) << 8) >> (row << 2) & 0xf;
                    // Cell 7 also has bit 0x4 and low bits 3, so the second pass's test never adds
                    // it again.
                    if ((pass & 0x1) == 0 && cell == 7) {
                        addSprite(3, column, row, -1);
                    } else if ((pass & 0x1) == 1 && (cell & 0x4) != 0 && (cell & 0x3) != 3) {
                        int side = -1;
                        if ((cell & 0x3) == 2) {
                            side = findNearestSpriteInColumn(column);
                        }
                        addSprite(cell & 0x3, column, row, side);
                    }
                }
            }
        }
        // Byte 1 keeps the record count as loaded.
        spaceBytes[1] = spaceBytes[0];
    }

    private static int findNearestSpriteInColumn(int column) {
        int best = 10;
        int bestIndex = -1;
        for (int rec = 0; rec < spaceBytes[0]; rec++) {
            int recBase = 169 + rec * 9;
            int dist;
            // Only type-3 records within one column qualify, and ties keep the earlier record.
            // Returns -1 when none qualify.
            if (spaceBytes[recBase + 0] == 0x3 && (dist = Math.abs(spaceBytes[recBase + 0x2] % 10 - column)) < best && dist < 2) {
                best = dist;
                bestIndex = rec;
            }
        }
        return bestIndex;
    }

    /**
     * After this, setStage(0) must run before any board method, since they all index these arrays.
     */
    private static void clearArrays() {
        spaceBytes = null;
        spaceShorts = null;
        starColors = null;
    }

    /** 关卡进行中的每帧更新：移动、气球状态、碰撞与结果判定。 */
    private static int updateSpaceGame() {
        int exitReason = 0;   // 非 0 时切换到该状态 (64/128 进入结算)
        int popOut = 0;
        int playerHit = 0;    // 玩家被气球或落下物击中
        int missed = 0;       // 打中了不可收集的气球，或气球掉出底部

        // 0x4000000 is outside the 0x2800001E mask, so nothing below replaces this result. The
        // next state is 4.
        if (arcadeState == 0x4000000) exitReason = 4;

        // This counts frames in the current state. It is reset on every state switch, and states
        // 0x10, 2 and 8 time out on it.
        spaceShorts[1]++;

        if ((arcadeState & 0x4) != 0) {
            spaceShorts[3]++;
            counters[4]++;
        }

        // The byte cast wraps 127 to -128, so this counter cycles through all 256 byte values.
        spaceBytes[439] = (byte)(spaceBytes[439] + 1 & 0xFF);

        if ((arcadeState & 0x2800001E) != 0) {

            if ((arcadeState & 4) != 0) {
                spaceShorts[27]++;
                // Every 15 frames with bit 4 set, spaceShorts[26] is added to gameState[8].
                if (spaceShorts[27] >= 15) {
                    spaceShorts[27] = 0;
                    gameState[8] += spaceShorts[26];
                }

                // 方向键左
                if ((heldKeys & 1) != 0) {
                    // The player moves 48 per frame and is kept within 96..2704. For example, from
                    // 120 it goes to 72 and is clamped to 96.
                    spaceShorts[18] -= 48;
                    if (spaceShorts[18] < 96) spaceShorts[18] = 96;
                }

                // 方向键右
                if ((heldKeys & 2) != 0) {
                    spaceShorts[18] += 48;
                    if (spaceShorts[18] > 2704) spaceShorts[18] = 2704;
                }
            }

            // 未发射时飞镖跟随玩家
            if (spaceBytes[30] == 0) {
                // While no dart is in flight it follows the player, so every launch starts from Y
                // 2398.
                spaceShorts[19] = spaceShorts[18];
                spaceShorts[20] = 2398;
            }

            // 发射飞镖，消耗一发
            if ((arcadeState & 4) != 0 && spaceBytes[3] != 0 &&
                    (heldKeys & 0x50) != 0 &&
                    spaceBytes[30] == 0 && spaceShorts[6] > 0) {
                // Only one dart can be in flight. Launching needs spaceBytes[3], a key in mask 0x50
                // and at least one dart left in spaceShorts[6].
                spaceBytes[30] = 1;
                spaceShorts[6]--;
            }

            // 飞镖与玩家的碰撞范围
            short sceneY = (short)(spaceShorts[20] - 160);   // 飞镖下一帧的 Y
            int sceneOffsetX = spaceShorts[19] - 8;
            int sceneOffsetXR = spaceShorts[19] + 8;
            short playerOnPage = spaceShorts[20];
            short playerPageBase = sceneY;

            int playerOnPageX = spaceShorts[18] - 88;
            int playerOnPageRX = spaceShorts[18] + 88;
            // These bounds use the formation X from before this frame's move, so the bounce below
            // tests last frame's position.
            int leftEdge = spaceShorts[15] + 224 * spaceBytes[33];           // 左边界
            int rightEdge = spaceShorts[15] + 224 * spaceBytes[34] - 48;     // 右边界
            // ==================== 队列左右移动 ====================

            spaceShorts[17]++;
            // Mode 1 moves left and mode 2 moves right; any other value leaves the formation
            // still. At a bound the formation steps 16 back and reverses in the same frame.
            switch (spaceBytes[32]) {
                case 1:
                    // 左移模式: 每帧向左 16
                    if (leftEdge - 16 > 0) {
                        spaceShorts[15] -= 16;
                    } else {
                        spaceShorts[15] += 16;
                        spaceBytes[32] = 2;    // 切换到右移
                    }
                    break;
                case 2:
                    // 右移模式: 每帧向右 16
                    if (rightEdge + 16 < 2816) {
                        spaceShorts[15] += 16;
                    } else {
                        spaceShorts[15] -= 16;
                        spaceBytes[32] = 1;
                    }

                    break;
            }

            // This runs only in state exactly 4, not in combined states that include bit 4.
            if (arcadeState == 4) {
                // 各类气球的出发计时器递减
                for (byte gun = 0; gun < 4; gun++)
                    spaceShorts[7 + gun]--;
            }

            // ==================== 气球更新与碰撞 ====================

            for (byte bi = 0; bi < spaceBytes[0]; bi++) {
                int popVanished = 0;        // 本帧被打中 (0=否)
                byte popResult      = -1;   // 本帧要切换到的状态
                // Each balloon uses 9 bytes at spaceBytes[169 + 9i] and 9 shorts at spaceShorts[28 +
                // 9i]. For example, balloon 3 uses spaceBytes[196..204] and spaceShorts[55..63].
                int cfgBase     = 169 + bi * 9;   // spaceBytes 中的气球数据基址
                int posBase = 28 + bi * 9;        // spaceShorts 中的气球数据基址

                byte balloonType     = spaceBytes[cfgBase + 0]; // 类别 (0..3)
                byte balloonState     = spaceBytes[cfgBase + 1]; // 当前状态
                // The slot byte is row * 10 + col, so slot 23 is column 3, row 2.
                int balloonCol  = spaceBytes[cfgBase + 2] % 10; // 列
                int balloonRow  = spaceBytes[cfgBase + 2] / 10; // 行

                // 气球计时器递增
                if (balloonState != 0 || (arcadeState & 0x4) != 0)
                    spaceShorts[posBase + 6]++;

                short balloonTimer = spaceShorts[posBase + 6];

                switch (balloonState) {
                    case 0:
                        // --- 状态 0: 在队列中 ---
                        spaceShorts[posBase + 0] = (short)(spaceShorts[15] + balloonCol * 224 + 88);
                        spaceShorts[posBase + 1] = (short)(spaceShorts[16] + balloonRow * 176 + 64);

                        if (balloonType == 2) {
                            popResult = attachToTrack(cfgBase, posBase, balloonCol, balloonRow, balloonState, 2);
                        }

                        if (popResult != -1) {
                            spaceBytes[11 + balloonType]++;
                            spaceBytes[2]++;  // 出队数
                        }
                        // 出发检查: 计时器到期且同类出队不足 2 个
                        else if (spaceShorts[7 + balloonType] < 0
                                && spaceBytes[11 + balloonType] < 2
                                && (balloonType != 2 || spaceBytes[29] == 0)) {
                            if (balloonCol < 5) {
                                // This break leaves the switch, not the loop. The balloon stays in
                                // state 0 and still goes through the collision checks this frame.
                                // Left-half columns launch only at X ≥ 512, right-half columns
                                // only at X ≤ 2304.
                                if (spaceShorts[posBase + 0] < 512) break;

                                spaceBytes[cfgBase + 7] = -1;   // 向左
                            } else {

                                if (spaceShorts[posBase + 0] > 2304) break;
                                spaceBytes[cfgBase + 7] = 1;    // 向右
                            }

                            spaceBytes[11 + balloonType]++;
                            spaceBytes[2]++;

                            // 重置该类的出发计时器
                            spaceShorts[7 + balloonType] = spaceShorts[11 + balloonType];
                            spaceShorts[posBase + 2] = spaceShorts[posBase + 0];   // 起点 X
                            spaceShorts[posBase + 3] = spaceShorts[posBase + 1];   // 起点 Y
                            if (balloonType == 3)
                                spaceBytes[cfgBase + 8] = 0;
                            popResult = 2;
                        }
                        break;

                    case 1:
                        // --- 状态 1: 摆动下落 ---
                        {
                            int flightTime = 48 * balloonTimer;   // 已下落距离
                            short initSwayAngle = spaceShorts[posBase + 4];      // 摆动幅度
                            // spaceShorts[posBase + 5] must be nonzero here. Table indexes are kept
                            // in 0..511 by & 0x1FF, and the +128 starts the wave a quarter of that
                            // cycle in.
                            int period  = flightTime * 256 / spaceShorts[posBase + 5] + 128 & 0x1FF; // 正弦表索引

                            // X = 起点 X + 正弦摆动
                            spaceShorts[posBase + 0] = (short)(spaceShorts[posBase + 2] - initSwayAngle
                                    + (initSwayAngle * ResourceLoader.sinTable[period] >> 16));
                            // Y = 起点 Y + 下落距离
                            spaceShorts[posBase + 1] = (short)(spaceShorts[posBase + 3] + flightTime);

                            int sign = 1;
                            if (initSwayAngle < 0) sign = -1;
                            // & 0x7F keeps the value in 0..127 before the byte cast.
                            spaceBytes[cfgBase + 4] = (byte)(64 - sign
                                    * (16 * ResourceLoader.sinTable[period + 128 & 0x1FF] >> 16) & 0x7F);

                            // 第 10/15/30 帧投下一个落下物
                            if (balloonTimer == 10 || balloonTimer == 15 || balloonTimer == 30)
                                addPoint(spaceShorts[posBase + 0], spaceShorts[posBase + 1]);
                        }
                        break;

                    case 2:
                        // --- 状态 2: 翻转离队 ---
                        {
                            // 20 frames cover 256 index steps, half of the 512-step cycle.
                            int spinAngle = 256 * balloonTimer / 20;
                            int spinOffset = (256 * ResourceLoader.sinTable[spinAngle + 128 & 0x1FF] >> 16) - 256;

                            spaceShorts[posBase + 0] = (short)(spaceShorts[posBase + 2] - spaceBytes[cfgBase + 7] * spinOffset);
                            spaceShorts[posBase + 1] = (short)(spaceShorts[posBase + 3] - (256 * ResourceLoader.sinTable[spinAngle] >> 16));
                            spaceBytes[cfgBase + 4] = (byte)(128 + spaceBytes[cfgBase + 7] * 64 * balloonTimer / 20 & 0x7F);

                            if (balloonType == 2)
                                popResult = attachToTrack(cfgBase, posBase, balloonCol, balloonRow, balloonState, 1);

                            // 20 帧后转入状态 1
                            if (popResult == -1)
                                if (balloonTimer >= 20) {
                                popResult = 1;
                                // 摆动幅度取决于与玩家的水平距离
                                spaceShorts[posBase + 4] = (short)((spaceShorts[posBase + 0] - spaceShorts[18]) / 2);
                                if (spaceShorts[posBase + 4] < -938)
                                    spaceShorts[posBase + 4] = -938;
                                else if (spaceShorts[posBase + 4] > 938) spaceShorts[posBase + 4] = 938;
                                spaceShorts[posBase + 2] = spaceShorts[posBase + 0];
                                spaceShorts[posBase + 3] = spaceShorts[posBase + 1];
                                // 到 Y=2590 的距离决定摆动周期
                                spaceShorts[posBase + 5] = (short)(2590 - spaceShorts[posBase + 3]);
                                if (balloonType == 1)
                                    spaceShorts[posBase + 5] /= 2;
                                else if (balloonType == 3 || balloonType == 2)
                                    spaceShorts[posBase + 5] = (short)(3 * spaceShorts[posBase + 5] / 4);
                                }

                        }
                        break;

                    case 3:
                        // --- 状态 3: 从顶部回到队列位置 ---
                        {
                            int newX = spaceShorts[15] + balloonCol * 224 + 88;
                            int effectY = spaceShorts[16] + balloonRow * 176 + 64;
                            int effectFrame;  // 距队列位置的剩余距离
                            byte effectOut;

                            // Above 288 the value is 64. From 288 down to 48 it ramps toward 128,
                            // e.g. a distance of 168 gives 96. & 0x7F turns 128 into 0, and below
                            // 48 it is 0.
                            if ((effectFrame = effectY - spaceShorts[posBase + 1]) > 288) {
                                effectOut = 64;
                            }
                            else if (effectFrame >= 48) {
                                effectOut = (byte)(64 + 64 * (288 - effectFrame) / 240 & 0x7F);
                            }
                            else
                                effectOut = 0;

                            spaceShorts[posBase + 0] = (short) newX;
                            spaceShorts[posBase + 1] += 48;
                            spaceBytes[cfgBase + 4] = effectOut;

                            // Less than one 48-unit step remains, so Y snaps exactly onto the
                            // slot.
                            if (effectFrame < 48) {
                                // 回到队列: 出队数--, 类别计数--
                                spaceBytes[2]--;
                                spaceBytes[11 + balloonType]--;
                                spaceShorts[posBase + 1] = (short) effectY;
                                popResult = 0;
                            }
                        }
                        break;

                    // For its first 10 frames a state-5 balloon skips collision and the state
                    // switch entirely.
                    case 5:
                        // --- 状态 5: 刚被打中, 10 帧后转入状态 6 ---
                        if (balloonTimer >= 10)
                            popResult = 6;
                        else
                            continue;
                        break;

                    case 6:
                        // 状态 6: 已消失, 不参与碰撞
                        continue;
                }

                // 气球范围
                int bl = spaceShorts[posBase + 0] - 80;
                int br = spaceShorts[posBase + 0] + 80;
                int bt = spaceShorts[posBase + 1] - 56;
                int bb = spaceShorts[posBase + 1] + 56;

                // 飞镖打中气球
                if (spaceBytes[30] == 1
                        && balloonState != 5
                        && sceneOffsetX < br && sceneOffsetXR > bl
                        && playerPageBase < bb && playerOnPage > bt) {
                    popVanished = 1;
                    // Clearing the flag here means later balloons in this frame cannot be hit by
                    // the same dart.
                    spaceBytes[30] = 0;     // 飞镖消失
                }

                // 气球撞到玩家
                if ((arcadeState & 0x4) != 0 && balloonState != 5
                        && playerOnPageX < br && playerOnPageRX > bl
                        && 2502 < bb && 2678 > bt) {
                    playerHit = 1;
                    popVanished = 1;
                }

                if (popVanished != 0) {
                    popResult = 5;
                    // Only balloons out of formation are counted in spaceBytes[2] and spaceBytes[11
                    // + type].
                    if (balloonState != 0) {
                        spaceBytes[2]--;
                        spaceBytes[11 + balloonType]--;
                    }
                    spaceBytes[1]--;

                    // spaceBytes[6] holds one bit per collectible type, 1 << type.
                    if ((spaceBytes[6] & 1 << balloonType) != 0) {
                        // 可收集的类别
                        spaceBytes[7]--;
                        spaceBytes[16 + balloonType]--;
                        if (balloonType == 3) spaceBytes[29]--;

                        gameState[8] += spaceShorts[22 + balloonType];
                    } else {
                        missed = 1;
                    }
                    // 更新队列中最左与最右的非空列
                    spaceBytes[35 + balloonCol]--;
                    // Columns spaceBytes[33] up to, but not including, spaceBytes[34] bound the
                    // non-empty columns. Both loops stop with at least one column left. For
                    // example, counts [0,2,0,1,0] with bounds 0 and 5 shrink to 1 and 4.
                    while (spaceBytes[35 + spaceBytes[33]] == 0 && spaceBytes[33] < spaceBytes[34] - 1)
                        spaceBytes[33]++;
                    while (spaceBytes[35 + spaceBytes[34] - 1] == 0 && spaceBytes[33] < spaceBytes[34] - 1)
                        spaceBytes[34]--;

                }


                // 气球离开场地: 从顶部重新进入

                if (popVanished == 0 && (spaceShorts[posBase + 0] < 0 || spaceShorts[posBase + 0] > 2816 || spaceShorts[posBase + 1] > 2816)) {

                    if (spaceShorts[posBase + 1] > 2816 && spaceBytes[4] != 0)
                        missed = 1;

                    popResult = 3;
                    int respawnCol = spaceBytes[cfgBase + 2] % 10;
                    spaceShorts[posBase + 0] = (short)(spaceShorts[15] + respawnCol * 224 + 88);
                    spaceShorts[posBase + 1] = 0;     // 从屏幕顶部
                    spaceBytes[cfgBase + 4] = 6;
                }

                // 切换到新状态
                if (popResult != -1) {
                    // Every state change resets the timer to 0. It also keeps the old state in
                    // slot +6, which attachToTrack compares against.
                    spaceBytes[cfgBase + 6] = spaceBytes[cfgBase + 1];  // 记录上一状态
                    spaceBytes[cfgBase + 1] = popResult;
                    spaceShorts[posBase + 6] = 0;
                    spaceShorts[posBase + 7] = spaceShorts[posBase + 8];
                }
            }

            // 飞镖上移, 超出顶部后消失
            if (spaceBytes[30] != 0) {
                // The dart's Y is written only after the balloon loop, so every balloon was tested
                // against the full swept range.
                spaceShorts[20] = sceneY;
                if (spaceShorts[20] < 0)
                    spaceBytes[30] = 0;
            }

            // 落下物
            for (byte bi = 0; bi < spaceShorts[0]; bi++) {
                int bulletBase = 298 + bi * 2;
                short bulletBgY = spaceShorts[bulletBase + 1];  // 移动前的 Y

                // Drops fall 80 per frame. The player test spans the old and new Y, as the dart
                // test does.
                spaceShorts[bulletBase + 1] += 80;

                // 落下物 vs 玩家
                if ((arcadeState & 0x4) != 0 && playerOnPageX < spaceShorts[bulletBase] + 8
                        && playerOnPageRX > spaceShorts[bulletBase] - 8
                        && 2502 < spaceShorts[bulletBase + 1] && 2678 > bulletBgY)
                    playerHit = 1;

                // 移除 (与末尾交换)
                if (playerHit != 0 || spaceShorts[bulletBase + 1] > 2816) {
                    if (bi != spaceShorts[0] - 1) {
                        spaceShorts[bulletBase] = spaceShorts[298 + (spaceShorts[0] - 1) * 2];
                        spaceShorts[bulletBase + 1] = spaceShorts[298 + (spaceShorts[0] - 1) * 2 + 1];
                    }
                    spaceShorts[0]--;
                }
            }

            // 结果判定

            if (missed != 0) {
                // A miss takes priority over a hit on the player. A hit wins (64) only when
                // spaceBytes[9] is set and gameState[8] has reached spaceShorts[5]; otherwise it
                // leads to state 16.
                exitReason = 128;
            } else {
                if (playerHit != 0) {
                    if (spaceBytes[9] != 0 && gameState[8] >= spaceShorts[5])
                        exitReason = 64;
                    else
                        exitReason = 16;
                }
            }

            if ((arcadeState & 0x4) != 0) {
                // 可收集的气球已全部收集
                if (spaceBytes[7] <= 0 && spaceBytes[6] != 0 && (exitReason & 0x90) == 0)
                    exitReason = 64;
                else if (spaceBytes[15] != 0
                        && ((spaceBytes[15] & 1) == 0 || spaceBytes[16] == 0)
                        && ((spaceBytes[15] & 2) == 0 || spaceBytes[17] == 0)
                        && ((spaceBytes[15] & 4) == 0 || spaceBytes[18] == 0)
                        && ((spaceBytes[15] & 8) == 0 || spaceBytes[19] == 0)
                        && (exitReason & 0x90) == 0)
                    exitReason = 64;

                // 时间耗尽
                if (spaceBytes[8] != 0 && spaceShorts[3] >= spaceShorts[4]) {
                    // The time limit runs after the goal checks and overrides any earlier result,
                    // including 16.
                    if (spaceBytes[9] != 0) {
                        if (gameState[8] >= spaceShorts[5])
                            exitReason = 64;
                        else
                            exitReason = 128;
                    }
                    else if (spaceBytes[15] == 0) {
                        exitReason = 64;
                    } else {
                        exitReason = 128;
                    }
                }

                // 飞镖用尽
                if (spaceBytes[5] != 0 && spaceShorts[6] <= 0 && spaceBytes[30] == 0
                        && exitReason != 64)
                    exitReason = 128;
            } else if ((arcadeState & 0x10) != 0) {
                // State 0x10 fails after 10 frames. State 2 moves to 4 after 20 frames. State 8
                // moves to 4 after 30 frames once every balloon is back in formation.
                if (spaceShorts[1] >= 10)
                    exitReason = 128;
            } else if ((arcadeState & 2) != 0) {
                if (spaceShorts[1] > 20) {
                    spaceBytes[31]--;
                    exitReason = 4;
                }
            } else if ((arcadeState & 8) != 0 && spaceShorts[1] > 30 && spaceBytes[2] <= 0) {
                spaceBytes[31]--;
                exitReason = 4;
            }
        } else {

            // 0x80000000 is Integer.MIN_VALUE, the state setupStage(2) sets.
            if ((arcadeState & 0x80000000) != 0) {
                GameData.handleInput(keyBits);
                keyBits = 0;
                if (GameData.values[210] != 0)
                    exitReason = 2;
            }
        }

        // ==================== 状态切换 ====================


        if (exitReason != 0) {
            // 清除输入
            keyBits = 0;
            // Clearing keys stops a held key from acting in the next state.
            heldKeys = 0;

            // 64 and 128 leave arcadeState unchanged here, and the result of applyEvent is
            // returned to the caller.
            if (exitReason == 64) {
                gameState[7] = 1;
                return applyEvent(536870912);
            }

            if (exitReason == 128) {
                gameState[7] = 0;
                return applyEvent(536870912);
            }
            // Any other result becomes the new state directly, and the frame counter restarts at
            // 0.
            arcadeState = exitReason;
            spaceShorts[1] = 0;
        }

        return 0;
    }

    /** 气球跟随所指的另一个气球，沿用其运动参数 */
    private static byte attachToTrack(int cfgBase, int posBase, int newX, int newY, int newState, int type) {
        byte trackedIdx = spaceBytes[cfgBase + 3];  // 被跟随气球的索引
        int tBase = 169 + trackedIdx * 9;
        int tPosBase = 28 + trackedIdx * 9;

        // This succeeds only when the tracked balloon's previous state equals the caller's state
        // and its current state equals the requested one, i.e. it has just made that same move.
        if (trackedIdx < 0 || spaceBytes[tBase + 6] != newState || spaceBytes[tBase + 1] != type)
            return -1;

        // 状态 2: 最多跟随 2 个气球
        if (type == 2 && spaceBytes[tBase + 8] >= 2) return -1;

        spaceBytes[tBase + 8]++;  // 跟随数+1
        int baseCol = spaceBytes[tBase + 2] % 10;
        int baseRow = spaceBytes[tBase + 2] / 10;

        // 起点按行列差偏移
        spaceShorts[posBase + 2] = (short)(spaceShorts[tPosBase + 2]
                + (newX - baseCol) * 224);
        spaceShorts[posBase + 3] = (short)(spaceShorts[tPosBase + 3]
                + (newY - baseRow) * 176);
        // 方向继承
        spaceBytes[cfgBase + 7] = spaceBytes[tBase + 7];
        // 摆动参数继承
        spaceShorts[posBase + 4] = spaceShorts[tPosBase + 4];
        spaceShorts[posBase + 5] = spaceShorts[tPosBase + 5];

        return spaceBytes[tBase + 1];  // 返回被跟随气球的状态
    }

    /** 添加落下物 */
    private static void addPoint(int x, int y) {
        // Drops are stored as (x, y) pairs from spaceShorts[298], and the count is kept in
        // spaceShorts[0].
        int idx = 298 + spaceShorts[0] * 2;
        spaceShorts[idx + 0] = (short) x;
        spaceShorts[idx + 1] = (short) y;
        spaceShorts[0]++;
    }

    /** 设置阶段 */
    private static void setupStage(int stage) {
        switch (stage) {
            case 0:
                // mazeState[41] is the next free 13-slot block. Blocks start at 197 and are handed
                // out in step 1.
                mazeState = new int[332];
                mazeState[41] = 197;
                counters[4] = 0;
                mazeState[43] = -1;
                break;

            case 1: {
                // 读取关卡数据
                byte[] data = loadCachedBytes("/pm.cat", 0);
                int levelIndex = gameState[10];   // 关卡编号
                int pos = 2; // data 游标
                int i;
                mazeState[13] = 0;
                mazeState[14] = 1;
                mazeState[15] = 0;
                mazeState[16] = -1;
                mazeState[17] = 0;
                mazeState[18] = 1;
                mazeState[19] = 2;
                mazeState[20] = 4;
                mazeState[21] = 8;

                mazeState[128] = 0;
                mazeState[159] = 0;

                // 14 个 32 位小端整数
                for (i = 2; i >> 4 == 0; i++, pos += 4)
                {
                    mazeState[128 + i] = data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
                }

                // 144 gets 143 and 157 gets 130. With the end copies and the zeros at 128 and 159,
                // slots 128..159 read the same from either end.
                for (i = 0; i < 14; i++) {
                    // 镜像到后半部分
                    mazeState[144 + i] = mazeState[143 - i];
                }
                mazeState[129] = mazeState[130];
                mazeState[158] = mazeState[130];

                // 7 bytes, each times 15, go to [24..30]; then 8 raw bytes go to [31..38].
                for (i = 0; i < 7; i++, pos++) {
                    mazeState[24 + i] = (data[pos] & 0xFF) * 15;
                }
                for (i = 0; i >> 3 == 0; i++, pos++) {
                    mazeState[31 + i] = data[pos] & 0xFF;
                }

                // 关卡偏移表
                int off = data[pos + 2 * levelIndex] & 0xFF | (data[pos + 2 * levelIndex + 1] & 0xFF) << 8;
                pos = off;

                int flags = data[pos] & 0xFF;
                pos++;

                mazeState[39] = flags;

                if ((flags >> 0 & 1) != 0) {
                    counters[3] = 15 * (data[pos] & 0xFF);
                    pos++;
                    if ((flags >> 7 & 1) != 0)
                        gameState[32] |= 2;
                }

                if ((mazeState[39] & 8) != 0) {
                    int v = mazeState[41];
                    mazeState[43] = v;
                    mazeState[v + 0] = 4096;
                    mazeState[v + 1] = 4480;
                    mazeState[v + 2] = 150;
                    mazeState[v + 11] = 2;
                    mazeState[v + 12] = 0;

                    mazeState[41] += 13;
                }

                mazeState[45] = data[pos] & 0xFF;
                pos++;

                mazeState[44] = data[pos] & 0xFF;
                pos++;

                mazeState[46] = data[pos] & 0xFF;
                pos++;

                mazeState[47] = data[pos] & 0xFF;
                pos++;

                mazeState[48] = data[pos] & 0xFF;
                pos++;

                // 16 位: 低 5 位 X 格, 5-9 位 Y 格, 10-11 位方向
                int word = data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8;
                pos += 2;
                mazeState[51] = ((word & 0x1F) + 2 << 8) + 128;
                mazeState[52] = ((word >> 5 & 0x1F) + 0 << 8) + 128;
                if ((word & 0x1F) == 13 && (word >> 5 & 0x1F) == 23)
                    mazeState[51] += 128;

                mazeState[56] = word >> 10 & 3;
                mazeState[57] = mazeState[56];

                mazeState[58] = 128;
                mazeState[59] = 128;
                mazeState[61] = 1;

                mazeState[160] = 0;
                mazeState[161] = 0;
                mazeState[190] = 0;
                mazeState[191] = 0;
                // 28 words go to [162..189], with 160, 161, 190 and 191 zeroed, giving 32 words.
                for (i = 2; i < 30; i++, pos += 4)
                    mazeState[160 + i] = data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;

                // 条目数
                mazeState[12] = data[pos] & 0xFF;
                pos++;

                // 每个条目 2 字节, 占 16 个槽
                int addr = 64;
                for (int n = 0; n < mazeState[12]; n++)
                {
                    int entry = data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8;
                    mazeState[addr + 0] = ((entry & 0x1F) + 2 << 8) + 128;
                    mazeState[addr + 1] = ((entry >> 5 & 0x1F) + 0 << 8) + 128;
                    mazeState[addr + 5] = entry >> 10 & 3;
                    mazeState[addr + 11] = entry >> 12 & 3;

                    mazeState[addr + 7] = 120;
                    mazeState[addr + 8] = 64;

                    // Value 3 sets neither [9] nor [12].
                    switch (entry >> 14 & 3)
                    {
                        case 0:
                            mazeState[addr + 9] = 2;
                            mazeState[addr + 12] = mazeState[addr + 11];
                            break;
                        case 1:
                            mazeState[addr + 9] = 256;
                            mazeState[addr + 12] = mazeState[addr + 11];
                            break;
                        case 2:
                            mazeState[addr + 9] = 512;
                            mazeState[addr + 12] = 5;
                            mazeState[addr + 15] = 150;
                            mazeState[addr + 7] = 80;
                            mazeState[addr + 8] = 80;
                            break;
                    }

                    switch (mazeState[addr + 11])
                    {
                        case 0:
                            mazeState[addr + 13] = 28;
                            mazeState[addr + 14] = 1;
                            break;
                        case 1:
                            mazeState[addr + 13] = 3;
                            mazeState[addr + 14] = 1;
                            break;
                        case 2:
                            mazeState[addr + 13] = 28;
                            mazeState[addr + 14] = 29;
                            break;
                        case 3:
                            mazeState[addr + 13] = 3;
                            mazeState[addr + 14] = 29;
                            break;
                    }

                    pos += 2;
                    addr += 16;
                }
            }
            break;
            case 2:
                int i = 0;

                // 统计 32 个字中置位的总数
                mazeState[22] = 0;
                for (; i < 32; i++)
                {
                    // bits &= bits - 1 clears the lowest set bit, so each round counts one bit
                    // across the 32 words 160..191.
                    for (int bits = mazeState[160 + i]; bits != 0; bits &= bits - 1)
                        mazeState[22]++;
                }
                // This counts bits 3 and 23 of words 163 and 188, giving 0..4.
                mazeState[42] = (mazeState[163] >> 3 & 1) + (mazeState[163] >> 23 & 1) + (mazeState[188] >> 3 & 1) + (mazeState[188] >> 23 & 1);

                arcadeState = Integer.MIN_VALUE;
                break;
        }
    }

    /** 清除阶段 */
    private static void releaseStage() {
        // setupStage(0) must run again before stages 1 or 2 use mazeState.
        mazeState = null;
    }

    /**
     * Runs one tick of the mode held in arcadeState and returns what applyEvent returned, or 0.
     * Positions are 8.8 fixed point: cell = value >> 8, and 128 is the cell centre.
     */
    private static int updateMaze() {
        int result = 0;
        int nextMode = 0;
        mazeState[23]++;
        switch (arcadeState) {
            // This entry state resets the timer and falls through into case 1 with no break.
            case 67108864:

                mazeState[23] = 0;
                arcadeState = 1;

            case 1:

                counters[4]++;
                mazeState[49]++;
                if (mazeState[49] >= 15) {
                    mazeState[49] = 0;
                    gameState[8] += mazeState[47];
                }

                // Key bit 2 maps to +x, 8 to +y, 1 to -x and 4 to -y. This becomes the player's
                // requested direction (field 6), taken up in mode 1 when that neighbour is open.
                if ((keyBits & 0xf) != 0) {
                    if ((keyBits & 2) != 0) {
                        mazeState[57] = 0;
                    } else if ((keyBits & 8) != 0) {
                        mazeState[57] = 1;
                    } else if ((keyBits & 1) != 0) {
                        mazeState[57] = 2;
                    } else if ((keyBits & 4) != 0) {
                        mazeState[57] = 3;
                    }
                }

                // The slot list holds the player record (at 51) followed by one pointer per
                // entity. It starts at 192 and runs up to the records at 197, so mazeState[12]
                // must stay at four or fewer.
                int slotEnd = 192;

                mazeState[192] = 51;
                mazeState[60] = 1;
                mazeState[53]++;
                slotEnd++;

                // This is the player cell from before this tick's movement, so the entities steer
                // toward where the player started the tick.
                int tileX = mazeState[51] >> 8;
                int tileY = mazeState[52] >> 8;

                // The direction tables overlap: dx for direction d is at 14 + d and dy is at 13 +
                // d. Direction 0 is +x, 1 is +y, 2 is -x and 3 is -y. The exits bit for direction
                // d is at 18 + d.
                int dx = mazeState[14 + mazeState[56]];
                int dy = mazeState[13 + mazeState[56]];

                boolean phase = false;
                // Counts how many ascending thresholds at 24..30 the mode timer has passed. Each
                // one passed flips phase, and the count stops at the first threshold not yet
                // reached.
                for (int j = 0; j < 7 && mazeState[23] > mazeState[24 + j]; j++) {
                    phase = !phase;
                }

                int index = 0;
                int ptr = 64;

                for (; index < mazeState[12]; ptr += 16) {
                    mazeState[slotEnd + 0] = ptr;

                    // State 5 lasts until the countdown in field 15 runs out. Then field 12 goes
                    // back to field 11 and the speeds reset to 120 and 64.
                    if (mazeState[ptr + 12] == 5) {
                        if (mazeState[ptr + 15] <= 0) {
                            mazeState[ptr + 12] = mazeState[ptr + 11];
                            mazeState[ptr + 7] = 120;
                            mazeState[ptr + 8] = 64;
                            if (mazeState[ptr + 9] == 512) {
                                mazeState[ptr + 9] = 2;
                                mazeState[ptr + 2] = 0;
                            }
                        }
                        mazeState[ptr + 15]--;
                    }

                    if (mazeState[ptr + 12] <= 3) {
                        // Mode 256 gives way to mode 128 after more than 30 ticks.
                        if (mazeState[ptr + 9] == 256 && mazeState[ptr + 2] > 30) {
                            mazeState[ptr + 9] = 128;
                            mazeState[ptr + 2] = 0;
                        }
                        if (!phase && mazeState[ptr + 9] == 4) {
                            mazeState[ptr + 9] = 2;
                            mazeState[ptr + 2] = 0;
                        } else if (phase && mazeState[ptr + 9] == 2) {
                            mazeState[ptr + 9] = 4;
                            mazeState[ptr + 2] = 0;
                        }
                    }

                    mazeState[ptr + 2]++;
                    index++;
                    slotEnd++;
                }

                int record = 197;
                // Records are 13 ints long and end at mazeState[41]. An expired one is
                // overwritten by the last record and the list shrinks. The index does not advance,
                // so the moved record is checked in the same pass.
                while (record < mazeState[41]) {
                    if (mazeState[record + 2] < 0) {
                        int lastRecord = mazeState[41] - 13;
                        if (record != lastRecord) {
                            for (int k = 0; k < 13; k++) {
                                mazeState[record + k] = mazeState[lastRecord + k];
                            }
                        }

                        mazeState[41] = lastRecord;
                        continue;
                    }

                    if (mazeState[record + 11] != 2) {
                        mazeState[record + 2]--;
                    }
                    record += 13;
                }
                for (int slot = 192; slot < slotEnd; slot++) {
                    int ent = mazeState[slot + 0];

                    int px = mazeState[ent + 0];
                    int py = mazeState[ent + 1];

                    mazeState[ent + 3] = mazeState[ent + 0];
                    mazeState[ent + 4] = mazeState[ent + 1];

                    int maxStep;
                    int dir;
                    int cellX;
                    int cellY;
                    int baseSpeed;
                    int exits;
                    int stepX;
                    int stepY;
                    // Each slot gets one tick of travel, split into passes that stop at a cell
                    // centre or a cell edge. The budget starts at 65536, which is one whole tick,
                    // and each pass subtracts the fraction of maxStep it used. Example: speed 120
                    // and a 40-unit move to the centre costs (40 << 16) / 120 = 21845, which
                    // leaves 43691, so the next pass may move 120 * 43691 >> 16 = 80.
                    for (int budget = 65536; budget > 0; budget -= (stepX + stepY << 16) / maxStep) {
                        dir = mazeState[ent + 5];

                        cellX = px >> 8;
                        cellY = py >> 8;

                        // wrap horizontally at the board edges
                        if (cellX <= 1 && dir == 2) {
                            // Crossing an edge cell shifts the position by 29 cells (7424 units)
                            // to the opposite side.
                            cellX = (px += 29 << 8) >> 8;
                        }
                        if (cellX >= 30 && dir == 0) {
                            cellX = (px -= 29 << 8) >> 8;
                        }
                        int subX = px & 0xff;
                        int subY = py & 0xff;

                        // Row 14 near both side edges uses the speed in field 8 instead of field
                        // 7.
                        if (cellY == 14 && (cellX <= 7 || cellX >= 24)) {
                            baseSpeed = mazeState[ent + 8];
                        } else {
                            baseSpeed = mazeState[ent + 7];
                        }
                        // Speed is scaled by the remaining budget, so a tick never moves further
                        // than baseSpeed units in total.
                        maxStep = baseSpeed * budget >> 16;
                        // A budget too small for one unit ends the tick.
                        if (maxStep == 0) {
                            break;
                        }

                        // open neighbours: 1 = +x, 2 = +y, 4 = -x, 8 = -y
                        exits = mazeState[128 + (cellX + 1)] >> cellY & 1 | mazeState[128 + cellX] >> cellY & 2
                                | (mazeState[128 + (cellX - 1)] >> cellY & 1) << 2 | (mazeState[128 + cellX] >> cellY - 1 & 1) << 3;
                        // Outside mode 1, these four cells have their -y exit removed.
                        if (mazeState[ent + 9] != 1 && (cellX == 14 || cellX == 17) && (cellY == 23 || cellY == 11)) {
                            exits &= -9;
                        }

                        // Turns are decided only at the exact cell centre (sub 128, 128). Between
                        // centres an entity keeps its direction.
                        if (subX == 128 && subY == 128) {
                            int turn = 0;
                            switch (mazeState[ent + 9]) {
                                case 32:
                                    if (cellX == 15 && cellY == 11) {
                                        turn = 64;
                                    }
                                    break;

                                case 64:
                                    // 3712 is the centre of row 14. Reaching it restores the state
                                    // saved in field 11 and the default speeds.
                                    if (py >= 3712) {
                                        turn = 256;

                                        mazeState[ent + 12] = mazeState[ent + 11];
                                        mazeState[ent + 7] = 120;
                                        mazeState[ent + 8] = 64;
                                    }
                                    break;

                                case 128:
                                    // 2944 is the centre of row 11. Field 12 == 5 here selects
                                    // mode 512 instead of mode 2.
                                    if (py <= 2944) {
                                        if (mazeState[ent + 12] == 5) {
                                            turn = 512;
                                            break;
                                        }
                                        turn = 2;
                                    }
                                    break;
                            }
                            if (turn != 0) {
                                mazeState[ent + 9] = turn;
                                mazeState[ent + 2] = 0;
                            }
                            switch (mazeState[ent + 9]) {
                                case 1:
                                    int nextDx = mazeState[14 + mazeState[ent + 6]];
                                    int nextDy = mazeState[13 + mazeState[ent + 6]];
                                    if ((mazeState[128 + (cellX + nextDx)] & 1 << cellY + nextDy) != 0) {
                                        mazeState[ent + 5] = mazeState[ent + 6];
                                    }
                                    break;

                                case 2:
                                    // Steer only when an exit exists besides straight ahead and
                                    // straight back. In a plain corridor the current direction is
                                    // kept.
                                    if ((exits & ~(mazeState[18 + dir] | mazeState[18 + (dir + 2 & 3)])) != 0) {
                                        int offX = mazeState[ent + 13] - cellX;
                                        int offY = mazeState[ent + 14] - cellY;
                                        int preferX = -1, preferY = -1;
                                        if (offX < 0 && (exits & 4) != 0 && dir != 0) {
                                            preferX = 2;
                                        } else if (offX > 0 && (exits & 1) != 0 && dir != 2) {
                                            preferX = 0;
                                        }
                                        if (offY < 0 && (exits & 8) != 0 && dir != 1) {
                                            preferY = 3;
                                        } else if (offY > 0 && (exits & 2) != 0 && dir != 3) {
                                            preferY = 1;
                                        }
                                        if (preferX != -1 && (Math.abs(offX) > Math.abs(offY) || preferY == -1)) {
                                            mazeState[ent + 5] = preferX;
                                        } else {
                                            mazeState[ent + 5] = preferY;
                                        }
                                        chooseDirection(ent, exits, dir);
                                    }
                                    break;

                                case 4:
                                    if ((exits & ~(mazeState[18 + dir] | mazeState[18 + (dir + 2 & 3)])) != 0) {
                                        int offX = tileX - cellX;
                                        int offY = tileY - cellY;
                                        switch (mazeState[ent + 11]) {
                                            case 1:
                                                // Targets three cells ahead of the player, clamped
                                                // to x 3..28 and y 1..29.
                                                offX = Math.max(3, Math.min(28, tileX + 3 * dx)) - cellX;
                                                offY = Math.max(1, Math.min(29, tileY + 3 * dy)) - cellY;
                                                break;

                                            case 2:
                                                offX = 0;
                                                offY = tileY - cellY;
                                                break;

                                            case 3:
                                                offX = tileX - cellX;
                                                offY = 0;
                                                break;
                                        }
                                        steerTowards(ent, offX, offY, exits, dir);
                                    }
                                    break;

                                case 16:
                                    if ((exits & ~(mazeState[18 + dir] | mazeState[18 + (dir + 2 & 3)])) != 0) {
                                        int offX = tileX + dx - cellX;
                                        int offY = tileY + dy - cellY;
                                        int preferX = -1, preferY = -1;
                                        if (offX < 0 && (exits & 4) != 0 && dir != 0) {
                                            preferX = 2;
                                        } else if (offX > 0 && (exits & 1) != 0 && dir != 2) {
                                            preferX = 0;
                                        }
                                        if (offY < 0 && (exits & 8) != 0 && dir != 1) {
                                            preferY = 3;
                                        } else if (offY > 0 && (exits & 2) != 0 && dir != 3) {
                                            preferY = 1;
                                        }
                                        if (preferX != -1 && (Math.abs(offX) > Math.abs(offY) || preferY == -1)) {
                                            mazeState[ent + 5] = preferX;
                                        } else {
                                            mazeState[ent + 5] = preferY;
                                        }
                                        chooseDirection(ent, exits, dir);
                                    }
                                    break;

                                case 32:
                                    if ((exits & ~(mazeState[18 + dir] | mazeState[18 + (dir + 2 & 3)])) != 0) {
                                        int offX = 15 - cellX;
                                        int offY = 11 - cellY;
                                        int preferX = -1, preferY = -1;
                                        if (offX < 0 && (exits & 4) != 0 && dir != 0) {
                                            preferX = 2;
                                        } else if (offX > 0 && (exits & 1) != 0 && dir != 2) {
                                            preferX = 0;
                                        }
                                        if (offY < 0 && (exits & 8) != 0 && dir != 1) {
                                            preferY = 3;
                                        } else if (offY > 0 && (exits & 2) != 0 && dir != 3) {
                                            preferY = 1;
                                        }
                                        if (preferX != -1 && (Math.abs(offX) > Math.abs(offY) || preferY == -1)) {
                                            mazeState[ent + 5] = preferX;
                                        } else {
                                            mazeState[ent + 5] = preferY;
                                        }
                                        chooseDirection(ent, exits, dir);
                                    }
                                    break;

                                case 64:
                                    // 3968 and 4224 are the centres of columns 15 and 16. Once
                                    // between them, the entity moves straight along y.
                                    if (px < 3968) {
                                        mazeState[ent + 5] = 0;
                                        break;
                                    }
                                    if (px > 4224) {
                                        mazeState[ent + 5] = 2;
                                        break;
                                    }
                                    mazeState[ent + 5] = 1;
                                    break;

                                case 128:
                                    if (px < 3968) {
                                        mazeState[ent + 5] = 0;
                                        break;
                                    }
                                    if (px > 4224) {
                                        mazeState[ent + 5] = 2;
                                        break;
                                    }
                                    mazeState[ent + 5] = 3;
                                    break;

                                case 256:
                                    if ((exits & mazeState[18 + dir]) == 0) {
                                        mazeState[ent + 5] = dir + 2 & 3;
                                    }
                                    break;

                                case 512:
                                    if ((exits & ~(mazeState[18 + dir] | mazeState[18 + (dir + 2 & 3)])) != 0) {
                                        // Offsets are negated, so this steers away from the
                                        // player.
                                        steerTowards(ent, cellX - tileX, cellY - tileY, exits, dir);
                                    }
                                    break;
                            }
                        }
                        // Modes 64 and 128 ignore walls entirely.
                        if ((mazeState[ent + 9] & 0xc0) != 0) {
                            exits = 15;
                        }
                        int curDir = mazeState[ent + 5];
                        int dirDx = mazeState[14 + curDir];
                        int dirDy = mazeState[13 + curDir];
                        mazeState[ent + 10] = 1;
                        // Blocked at a centre ends movement for this tick, and field 10 records 2
                        // instead of 1.
                        if (subX == 128 && subY == 128 && (exits & mazeState[18 + curDir]) == 0) {
                            budget = 0;
                            mazeState[ent + 10] = 2;
                        }
                        stepY = stepX = 0;
                        // First close the gap to the current centre along the axis of travel, but
                        // only if the centre lies ahead.
                        if (dirDx != 0 && (128 - (px & 0xff)) * dirDx > 0) {
                            stepX = (128 - (px & 0xff)) * dirDx;
                        } else if (dirDy != 0 && (128 - (py & 0xff)) * dirDy > 0) {
                            stepY = (128 - (py & 0xff)) * dirDy;
                        } else if (dirDx != 0 && (exits & mazeState[18 + curDir]) != 0) {
                            // When already at the centre and the way ahead is open, step 129
                            // units, one past the cell edge. The next pass then snaps to the next
                            // cell's centre, so a full cell still takes 256 units. Example: sub
                            // 128 moving +1 lands on sub 1 of the next cell.
                            stepX = (128 + dirDx * 129 - (px & 0xff)) * dirDx;
                        } else if (dirDy != 0 && (exits & mazeState[18 + curDir]) != 0) {
                            stepY = (128 + dirDy * 129 - (py & 0xff)) * dirDy;
                        }
                        if (stepX > maxStep) {
                            stepX = maxStep;
                        }
                        if (stepY > maxStep) {
                            stepY = maxStep;
                        }
                        px += stepX * dirDx;
                        py += stepY * dirDy;
                    }
                    mazeState[ent + 0] = px;
                    mazeState[ent + 1] = py;
                }
                // These use the position after movement, so pellets and collisions see where the
                // player ended the tick.
                int playerTileX = mazeState[51] >> 8;
                int playerTileY = mazeState[52] >> 8;

                // Pellets are column bitmasks from 160 with bit y per row. The four cells (3 or
                // 28, 3 or 23) are special pellets.
                if ((mazeState[160 + playerTileX] >> playerTileY & 1) != 0) {
                    if ((playerTileX == 3 || playerTileX == 28) && (playerTileY == 3 || playerTileY == 23)) {
                        mazeState[62] = 1;
                        int idx = 0;
                        ptr = 64;
                        while (idx < mazeState[12]) {
                            if (mazeState[ptr + 12] != 4) {
                                // Every entity not in state 4 enters state 5 for 150 ticks at
                                // speed 80. Those in modes 2, 4, 8 or 16 switch to mode 512.
                                mazeState[ptr + 12] = 5;
                                mazeState[ptr + 15] = 150;
                                mazeState[ptr + 7] = 80;
                                mazeState[ptr + 8] = 80;

                                if ((mazeState[ptr + 9] & 0x1e) != 0) {
                                    mazeState[ptr + 9] = 512;
                                }
                            }
                            idx++;
                            ptr += 16;
                        }
                        gameState[8] += mazeState[44];
                        mazeState[40] = 0;
                        mazeState[42]--;
                    } else {
                        gameState[8] += mazeState[45];
                    }
                    // Clearing the bit stops the pellet from scoring again. Count 22 reaches 0
                    // when the last one is eaten.
                    mazeState[160 + playerTileX] &= ~(1 << playerTileY);
                    mazeState[22]--;
                }

                // Player and entity boxes are ±64 units. They overlap when both axis distances are
                // within 128, which is half a cell.
                int minX = mazeState[51] - 64;
                int maxX = mazeState[51] + 64;
                int minY = mazeState[52] - 64;
                int maxY = mazeState[52] + 64;

                int listEnd = 262;

                int idx = 0;
                ptr = 64;
                while (idx < mazeState[12]) {
                    if (mazeState[ptr + 12] != 4) {
                        mazeState[listEnd + 0] = ptr;
                        mazeState[listEnd + 1] = 1;
                        listEnd += 2;
                    }
                    idx++;
                    ptr += 16;
                }
                if (mazeState[43] != -1) {
                    mazeState[listEnd + 0] = mazeState[43];
                    mazeState[listEnd + 1] = 2;
                    listEnd += 2;
                }
                for (int t = 262; t < listEnd; t += 2) {
                    int target = mazeState[t + 0];

                    int tMinX;
                    int tMaxX;
                    int tMinY;
                    int tMaxY;
                    // The item at mazeState[43] has a zero-size box, so the player must be
                    // within 64 units of that point. A value of -1 means there is no item.
                    if (mazeState[t + 1] == 2) {
                        tMinX = mazeState[target + 0] - 0;
                        tMinY = mazeState[target + 1] - 0;
                        tMaxX = tMinX + 0;
                        tMaxY = tMinY + 0;
                    } else {
                        tMinX = mazeState[target + 0] - 64;
                        tMaxX = mazeState[target + 0] + 64;
                        tMinY = mazeState[target + 1] - 64;
                        tMaxY = mazeState[target + 1] + 64;
                    }

                    if (maxX < tMinX || minX > tMaxX || maxY < tMinY || minY > tMaxY) {
                        continue;
                    }
                    if (mazeState[t + 1] == 1) {

                        // Touching a state 5 entity sends it to mode 32 at speed 256 and into
                        // state 4. It also adds a record at the player position carrying the
                        // current combo count, and increases that count. State 4 entities never
                        // collide.
                        if (mazeState[target + 12] == 5) {
                            mazeState[target + 9] = 32;
                            mazeState[target + 7] = 256;
                            mazeState[target + 8] = 256;
                            mazeState[target + 12] = 4;
                            mazeState[target + 2] = 0;
                            mazeState[mazeState[41] + 11] = 1;
                            mazeState[mazeState[41] + 12] = mazeState[40];
                            mazeState[mazeState[41] + 0] = mazeState[51];
                            mazeState[mazeState[41] + 1] = mazeState[52];
                            mazeState[mazeState[41] + 2] = 1;
                            mazeState[41] += 13;
                            gameState[8] += mazeState[48];
                            mazeState[40]++;
                            nextMode = 8;
                            if ((mazeState[39] & 16) != 0) {
                                nextMode = 64;
                            }
                        } else if (mazeState[target + 12] != 4) {
                            nextMode = 32;
                        }
                    } else if (mazeState[t + 1] == 2) {
                        mazeState[target + 11] = 4;
                        gameState[8] += mazeState[46];
                        nextMode = 16;
                    }
                }

                // End conditions are chosen by flags in mazeState[39]. Flag 2 means no pellets
                // left, 32 means the player reached the row 14 edges, 4 means count 42 hit zero,
                // and 1 means counters[4] passed counters[3].
                if (((mazeState[39] & 2) != 0 && mazeState[22] == 0) || ((mazeState[39] & 32) != 0 && (tileY == 14 && (tileX <= 4 || tileX >= 28))) || ((mazeState[39] & 4) != 0 && mazeState[42] == 0)) {
                    nextMode = 64;
                } else if ((mazeState[39] & 1) != 0 && counters[4] > counters[3]) {
                    if ((mazeState[39] & 64) != 0) {
                        nextMode = 64;
                        break;
                    }
                    nextMode = 32;
                }
                break;

            // With no break, this also runs case 4's 45-tick check. It has no effect, because the
            // switch to mode 4 at 15 ticks resets the timer first.
            case 32:

                idx = 0;
                ptr = 64;
                while (idx < mazeState[12]) {
                    mazeState[ptr + 2]++;
                    idx++;
                    ptr += 16;
                }
                if (mazeState[23] >= 15) {
                    nextMode = 4;
                }

            case 4:

                if (mazeState[23] >= 45) {
                    gameState[7] = 0;
                    result = applyEvent(536870912);
                }
                break;

            case 8:

                if (mazeState[23] > 15) {
                    nextMode = 1;
                }
                break;

            case 16:

                if ((mazeState[53] & 3) == 0) {
                    if (mazeState[63] == 1) {
                        nextMode = 64;
                    } else {
                        mazeState[63]++;
                    }
                }
                mazeState[53]++;

                idx = 0;
                ptr = 64;
                while (idx < mazeState[12]) {
                    mazeState[ptr + 2]++;
                    idx++;
                    ptr += 16;
                }
                break;

            case 64:

                if (mazeState[23] >= 45) {
                    gameState[7] = 1;
                    result = applyEvent(536870912);
                }
                break;
        }

        // Any mode change restarts the mode timer, so the first tick in a new mode sees 1.
        if (nextMode != 0) {
            arcadeState = nextMode;
            mazeState[23] = 0;
        }

        return result;
    }

    /**
     * Used only when steering found no direction (-1). It tries dir + 1, then dir + 3, and
     * reverses only if both are closed.
     */
    private static void chooseDirection(final int entity, final int exits, final int dir) {
        if (mazeState[entity + 5] == -1) {
            int cwDir = dir + 1 & 3;
            if ((exits & mazeState[18 + cwDir]) != 0) {
                mazeState[entity + 5] = cwDir;
                return;
            }
            int ccwDir = dir + 3 & 3;
            if ((exits & mazeState[18 + ccwDir]) != 0) {
                mazeState[entity + 5] = ccwDir;
                return;
            }
            mazeState[entity + 5] = dir + 2 & 3;
        }
    }

    /**
     * Picks an open exit toward the offset without reversing. The axis with the larger distance
     * wins. A tie, or no usable x exit, takes the y choice, which may be -1 and is then resolved
     * by chooseDirection.
     */
    private static void steerTowards(
            final int entity,
            final int offX,
            final int offY,
            final int exits,
            final int dir) {
        int preferX = -1, preferY = -1;
        if (offX < 0 && (exits & 4) != 0 && dir != 0) {
            preferX = 2;
        } else if (offX > 0 && (exits & 1) != 0 && dir != 2) {
            preferX = 0;
        }
        if (offY < 0 && (exits & 8) != 0 && dir != 1) {
            preferY = 3;
        } else if (offY > 0 && (exits & 2) != 0 && dir != 3) {
            preferY = 1;
        }
        if (preferX != -1 && (Math.abs(offX) > Math.abs(offY) || preferY == -1)) {
            mazeState[entity + 5] = preferX;
        } else {
            mazeState[entity + 5] = preferY;
        }
        chooseDirection(entity, exits, dir);
    }

    /**
     * Runs one setup phase: 0 parses the level into fresh arrays, 1 derives neighbour flags, 2
     * adjusts the two counts. Phases 1 and 2 need the arrays built by phase 0. Any other value
     * does nothing.
     */
    private static void initLevel(int level) {
        // Picks which two-byte pointer in the level table is read for this level.
        int slot = gameState[10];
        switch (level) {
            case 0: {
                // Load level from resource archive
                digState = new int[295];
                digTiles = new byte[420];
                digState[2] = 0;
                digState[3] = 148;
                digState[6] = 202;
                counters[4] = 0;
                digState[258] = 16;
                digState[18] = 0;
                digState[19] = 0;

                // Load level data chunk
                byte[] data = ResourceLoader.loadBytes("/dd.cat", 2);
                
                // Copy the shared header bytes
                int offset = 2;
                // Copies the 38 bytes at data[2..39] into slots 27 to 64. The offset ends at 40,
                // where the pointer table starts.
                int index = 27;
                while (index < 65) {
                    digState[index] = (byte) (data[offset] & 0xff);
                    index++;
                    offset++;
                }

                // Read level header
                int pos = data[offset + 2 * slot] & 0xff | (data[offset + 2 * slot + 1] & 0xff) << 8;
                // 24-bit little-endian header. Bits 3-5 and 6-7 fill slots 4 and 5. Bits 13-14
                // give the position-entry count.
                int flags = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
                pos += 3;

                digState[1] = flags;
                digState[4] = flags >> 3 & 7;
                digState[5] = flags >> 6 & 3;
                // Bit 0 or bit 15 means one extra byte follows, scaled by 15 (a byte of 4 gives
                // 60). It must be consumed before the five values below.
                if ((digState[1] & 0x8001) != 0) {
                    counters[3] = 15 * (data[pos] & 0xff);
                    pos++;
                    if ((digState[1] & 1) != 0) {
                        gameState[32] |= 2;
                    }
                }
                if ((digState[1] & 0x10000) != 0) {
                    // Bit 16 is part of this field, so the override is always odd: 1, 3, 5 or 7.
                    digState[4] = flags >> 16 & 7;
                }

                // Read five single-byte level values
                digState[20] = data[pos] & 0xff;
                pos++;
                digState[21] = data[pos] & 0xff;
                pos++;
                digState[22] = data[pos] & 0xff;
                pos++;
                digState[23] = data[pos] & 0xff;
                pos++;
                digState[24] = data[pos] & 0xff;
                pos++;

                // Read the packed position entries counted in the header flags
                int k = 0;
                while (k < (digState[1] >> 13 & 3)) {
                    int value = data[pos] & 0xff;
                    // Low 3 bits x give ((x + 1) << 9) + 256, so x = 0 gives 1280. Bits 3-5 y give
                    // (y << 9) + 1024, so y = 2 gives 2048.
                    digState[9 + k] = ((value & 7) + 1 << 9) + 256;
                    digState[12 + k] = ((value >> 3 & 7) << 9) + 1024;
                    digState[15 + k] = value >> 6 & 3;
                    k++;
                    pos++;
                }

                // Parse course map
                int pair = 0;
                // Each pair is 16 bits holding eight 2-bit segments for rows 3-18, two rows per
                // segment. It fills columns 2*pair and 2*pair+1, giving 20 x 21 = 420 cells.
                while (pair < 10) {
                    int bits = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
                    for (int row = 0; row < 21; row++) {
                        int kind;
                        if (row < 2) {
                            kind = 0;
                        } else if (row < 3 || row >= 19) {
                            kind = 1;
                        } else {
                            int seg = row - 3 >> 1;
                            kind = bits >> (seg << 1) & 3;
                            if (seg > 0 && (bits >> (seg - 1 << 1) & 3) == 0 ||
                                    seg < 7 && (bits >> (seg + 1 << 1) & 3) == 0) {
                                kind |= 8;  // Next to an empty segment
                            }
                        }

                        // Only even rows match, so each kind-2 segment adds one 9-slot entry,
                        // starting at slot 148.
                        if ((kind & 7) == 2 && (row & 1) == 0) {
                            // Add an entry for this cell
                            int entry = digState[3];
                            digState[entry + 0] = (pair << 9) + 256;
                            digState[entry + 1] = row << 8;
                            digState[entry + 6] = 8;
                            digState[entry + 2] = 0;
                            digState[entry + 5] = 240;
                            digState[entry + 7] = 8;
                            digState[3] += 9;
                        }

                        digTiles[(pair << 1) + 20 * row] = (byte) kind;
                        digTiles[(pair << 1) + 1 + 20 * row] = (byte) kind;
                    }
                    pair++;
                    pos += 2;
                }

                // Read a packed position
                int tail = data[pos] & 0xff;
                pos++;
                digState[65] = ((tail & 0xf) << 9) + 256;
                digState[66] = ((tail >> 4 & 7) << 9) + 1024;
                digState[71] = 262144;
                digState[67] = 0;
                digState[70] = 56;
                digState[72] = 1;

                // Read item entries
                digState[2] = data[pos] & 0xff;
                pos++;
                int count = 0;
                int base = 80;
                while (count < digState[2]) {
                    int packed = data[pos] & 0xff;
                    digState[base + 0] = ((packed & 0xf) << 9) + 256;
                    digState[base + 1] = ((packed >> 4 & 7) << 9) + 1024;
                    digState[base + 5] = 55;
                    // Entries are 13 slots apart from slot 80. The default value is 90, 180, 270,
                    // and so on.
                    digState[base + 8] = count * 90 + 90;
                    if ((packed >> 7 & 1) == 0) {
                        digState[base + 7] = 2;
                        digState[base + 6] = 2;
                        digState[base + 2] = 0;
                        digState[7]++;
                    } else {
                        digState[base + 7] = 4;
                        digState[base + 6] = 8388608;
                        digState[base + 2] = 0;
                        digState[8]++;
                    }
                    if ((digState[1] & 0x8000) != 0) {
                        digState[base + 8] = counters[3] - 30;
                    }
                    count++;
                    pos++;
                    base += 13;
                }
                return;
            }
            case 1: {
                // Compute neighbour flags for each map cell
                for (int y = 0; y < 21; y++) {
                    for (int x = 0; x < 20; x++) {
                        if (y == 0) {
                            digTiles[x + 20 * y] = 0;
                        } else if (y == 1) {
                            digTiles[x + 20 * y] = 32;
                        } else {
                            int flags;
                            // Neighbours are masked with & 7, so flag bits set earlier in this
                            // pass don't change later results.
                            if ((flags = digTiles[x + 20 * y] & 7) != 0 || x + 1 >= 20 ||
                                    (digTiles[x + 1 + 20 * y] & 7) != 0) {
                                digTiles[x + 20 * y] |= 0x10;
                            }
                            if (flags != 0 || y + 1 >= 21 || (digTiles[x + 20 * (y + 1)] & 7) != 0) {
                                digTiles[x + 20 * y] |= 0x20;
                            }
                            if (flags != 0 || x - 1 < 0 || (digTiles[x - 1 + 20 * y] & 7) != 0) {
                                digTiles[x + 20 * y] |= 0x40;
                            }
                            if (flags != 0 || y - 1 < 0 || (digTiles[x + 20 * (y - 1)] & 7) != 0) {
                                digTiles[x + 20 * y] |= 0x80;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // Forces each count to at least 1.
                if (digState[7] == 0) {
                    digState[7]++;
                }
                if (digState[8] == 0) {
                    digState[8]++;
                }
                break;
            }
        }
    }

    private static void releaseData() {
        // After this call, phase 0 must run again before phase 1 or 2.
        digTiles = null;
        digState = null;
    }

    // =========================================================================
    // GAME OBJECT TABLE (player, enemies and other objects in fixed-stride slots)


    // =========================================================================
    // CONSTANTS
    // =========================================================================
    private static final int TILEMAP_COLS = 20;
    /**
     * A tile blocks when any of its low three bits is set. The masks cleared by falling objects
     * leave these bits alone, so clearing never changes solidity.
     */
    private static final int TILE_SOLID_MASK = 0x07;

    // =========================================================================
    // GAME OBJECT SYSTEM - Per-frame Update
    // Moves every active object, advances its state machine and handles
    // contacts between objects, the player and the tile map.
    // Each object slot starts with:
    //   [x, y, age, direction, requested direction, speed, state, kind, countdown, ...]
    // Returns the result of a triggered event, or 0.
    // =========================================================================
    private static int updateDigGame() {
        int result = 0;
        int nextState = 0;
        int actionResult;
        // digState[0] counts frames in the current mode and is reset when the mode changes at
        // the end.
        digState[0]++;

        // Modes other than 0x4000000, 1, 8 and 0x10 only advance that frame counter.
        switch (arcadeState) {
            case 0x4000000: // freeze frame
                // The mode becomes 1 and runs as gameplay in this same frame.
                arcadeState = 1;
                // fall through
            case 1: // gameplay
            case 8:
            case 0x10: {
                // counters[4] counts only mode-1 frames, not frames in 8 or 0x10.
                if (arcadeState == 1) {
                    counters[4]++;
                }

                // The update queue is written into digState from index 132. Each entry holds
                // the base index of an object slot, and slots in state 0x10 are left out.
                int queueEnd = 132;

                // Player always first in the update queue
                digState[132] = 65;
                queueEnd++;

                // Slot 252 (0xfc) is queued second unless its state, at index 258, is 0x10.
                if (digState[258] != 0x10) {
                    digState[133] = 0xfc;
                    queueEnd++;
                }

                // Enemies (stride 13)
                int enemy = 0;
                int enemyBase = 0x50;
                // Enemy slots start at 0x50; digState[2] is their count. digState[3] and
                // digState[6] are the end indices of the stride-9 and pickup lists.
                while (enemy < digState[2]) {
                    if (digState[enemyBase + 6] != 0x10) {
                        digState[queueEnd + 0] = enemyBase;
                        queueEnd++;
                    }
                    enemy++;
                    enemyBase += 0x0d;
                }

                // Objects with stride 9
                for (int slot = 0x94; slot < digState[3]; slot += 9) {
                    if (digState[slot + 6] != 0x10) {
                        digState[queueEnd + 0] = slot;
                        queueEnd++;
                    }
                }

                // Pickups (stride 0xA)
                for (int slot = 0xca; slot < digState[6]; slot += 0xa) {
                    if (digState[slot + 6] != 0x10) {
                        digState[queueEnd + 0] = slot;
                        queueEnd++;
                    }
                }

                // Update every queued object
                digState[25] = 0;
                for (int entry = 132; entry < queueEnd; entry++) {
                    int obj = digState[entry + 0];
                    // Age and countdown advance for every queued object, including the ones the
                    // mode check below then skips.
                    digState[obj + 2]++;
                    digState[obj + 8]--;

                    int posX = digState[obj + 0];
                    int posY = digState[obj + 1];
                    // Positions are 8.8 fixed point: the high bits give the tile and the low byte
                    // the place inside it, with 0x80 as the half.
                    int tileX = posX >> 8;
                    int tileY = posY >> 8;
                    int speed = digState[obj + 5];

                    // In modes 8 and 0x10, only objects in states 4, 0x800, 0x20000, 0x100000,
                    // 0x2000000 or 0x4000000 (mask 0x6120804) are updated, and digState[25]
                    // counts them. The mode ends on the first frame that count is zero.
                    if ((arcadeState & 0x18) != 0) {
                        if ((digState[obj + 6] & 0x6120804) == 0) {
                            continue;
                        }
                        digState[25]++;
                    }

                    switch (digState[obj + 6]) {
                        case 0x40000: {
                            // State 0x40000 waits for any key in 0x5f, then switches to state 1
                            // and is handled as state 1 in the same frame.
                            if ((heldKeys & 0x5f) == 0) {
                                continue;
                            }
                            digState[78] = 8;
                            actionResult = applyAction(obj, 1);
                            // Once nextState is 0x10, no later result may replace it; any other
                            // result replaces the one before. Every applyAction call below is
                            // guarded the same way.
                            if (nextState != 0x10) { nextState = actionResult; }
                        }
                        // fall through
                        case 1:
                            // A key in 0x50 with bit 4 of digState[1] set puts the player in
                            // 0x10000 and starts slot 252 at the player's position and heading,
                            // with speed 0xa0 and state 0x20. The player does not move this frame.
                            if ((heldKeys & 0x50) != 0 && (digState[1] & 4) != 0) {
                                actionResult = applyAction(65, 0x10000);
                                if (nextState != 0x10) { nextState = actionResult; }
                                digState[261] = digState[65];
                                digState[262] = digState[66];
                                digState[252] = digState[261];
                                digState[253] = digState[262];
                                digState[255] = digState[68];
                                digState[257] = 0xa0;
                                actionResult = applyAction(252, 0x20);
                                if (nextState != 0x10) { nextState = actionResult; }
                                continue;
                            }
                            // With no direction key held, movement is skipped and the object stays
                            // in place this frame.
                            if ((heldKeys & 0xf) == 0) {
                                continue;
                            }
                            // Keys map 2 to 0, 8 to 1, 1 to 2 and 4 to 3; the first held key in
                            // that order wins.
                            if ((heldKeys & 2) != 0) {
                                digState[69] = 0;
                            } else if ((heldKeys & 8) != 0) {
                                digState[69] = 1;
                            } else if ((heldKeys & 1) != 0) {
                                digState[69] = 2;
                            } else if ((heldKeys & 4) != 0) {
                                digState[69] = 3;
                            }
                            digState[75] = 0;
                            if (digState[76] != 0) {
                                speed = 0x30;
                            }
                            break;

                        case 2:
                            if (digState[obj + 8] <= 0) {
                                actionResult = applyAction(obj, 0x1000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            break;

                        case 4:
                        case 0x100000:
                            speed = 0xf0;
                            break;

                        case 8:
                            // Objects span columns tileX - 1 and tileX, so both tiles of the row
                            // below are tested.
                            if ((digTiles[tileX + TILEMAP_COLS * (tileY + 1)] & TILE_SOLID_MASK) == 0
                                && (digTiles[tileX - 1 + TILEMAP_COLS * (tileY + 1)] & TILE_SOLID_MASK) == 0) {
                                int distX = Math.abs(digState[65] - posX);
                                int distY = digState[66] - posY;
                                // The object holds while the player is within 0x100 sideways and 0
                                // to 0x300 below, unless digState[78] has bit 1 or 8 set.
                                // Otherwise it starts falling with direction 1.
                                if (distX <= 0x100 && distY >= 0 && distY <= 0x300 && (digState[78] & 9) == 0) {
                                    continue;
                                }
                                actionResult = applyAction(obj, 0x400);
                                if (nextState != 0x10) { nextState = actionResult; }
                                digState[obj + 3] = 1;
                            }
                            continue;

                        case 0x40:
                            if (digState[obj + 2] >= 3) {
                                actionResult = applyAction(obj, 0x80000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x100:
                            // Each 0x14-frame period takes one from the count in obj+10, so state
                            // 0x100 lasts count × 20 frames; a count of 3 gives 60.
                            if (digState[obj + 2] >= 0x14) {
                                digState[obj + 2] = 0;
                                digState[obj + 10]--;
                                if (digState[obj + 10] == 0) {
                                    if ((digState[71] & 0x80040) != 0) {
                                        actionResult = applyAction(65, 0x40000);
                                        if (nextState != 0x10) { nextState = actionResult; }
                                        actionResult = applyAction(252, 0x10);
                                        if (nextState != 0x10) { nextState = actionResult; }
                                    }
                                    actionResult = applyAction(obj, 0x2);
                                    if (nextState != 0x10) { nextState = actionResult; }
                                }
                            }
                            continue;

                        case 0x400:
                            if (digState[obj + 2] >= 0xf) {
                                actionResult = applyAction(obj, 0x4);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x800:
                            // digState[19] alternates, so only every second object finishing
                            // this state spawns a pickup.
                            if (digState[obj + 2] >= 0xf) {
                                digState[19]++;
                                if (digState[19] == 2) {
                                    digState[19] = 0;
                                    int spawn = digState[6];
                                    // The tables at 9, 0xc and 0xf are three entries apart, so the
                                    // index in digState[0x12] must stay below 3 to read
                                    // matching entries. The new slot lies past the end used to
                                    // build the queue, so it does not move this frame, but the
                                    // collection loop below already sees it.
                                    digState[spawn + 0] = digState[0x09 + digState[0x12]];
                                    digState[spawn + 1] = digState[0x0c + digState[0x12]];
                                    digState[spawn + 9] = digState[0x0f + digState[0x12]];
                                    actionResult = applyAction(spawn, 0x200000);
                                    if (nextState != 0x10) { nextState = actionResult; }
                                    digState[6] += 0xa;
                                    digState[0x12]++;
                                }
                                actionResult = applyAction(obj, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x1000:
                            speed = 0x20;
                            break;

                        case 0x8000:
                            if (digState[obj + 2] >= 0xf) {
                                actionResult = applyAction(obj, 0x800000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x10000:
                        case 0x1000000:
                            // No action
                            continue;

                        case 0x20000:
                            if (digState[obj + 2] >= 0x1e) {
                                actionResult = applyAction(obj, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x80000:
                            if (digState[obj + 2] >= 10 && (heldKeys & 0x50) != 0) {
                                actionResult = applyAction(obj, 0x40);
                                if (nextState != 0x10) { nextState = actionResult; }
                                continue;
                            }
                            if ((heldKeys & 0xf) != 0) {
                                actionResult = applyAction(obj, 0x40000);
                                if (nextState != 0x10) { nextState = actionResult; }
                                actionResult = applyAction(252, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x200000:
                            // A spawned pickup is removed after more than 150 frames unless bit
                            // 0x40 or 0x80 of digState[1] is set.
                            if (digState[obj + 2] > 0x96 && (digState[1] & 0xc0) == 0) {
                                actionResult = applyAction(obj, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x400000:
                            if (digState[obj + 2] >= 7) {
                                actionResult = applyAction(obj, 0x8000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x2000000:
                            if (digState[obj + 2] >= 10) {
                                actionResult = applyAction(obj, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x4000000:
                            if (digState[obj + 2] >= 0xf) {
                                if (digState[obj + 7] == 1) {
                                    actionResult = applyAction(obj, 0x20000);
                                    if (nextState != 0x10) { nextState = actionResult; }
                                    continue;
                                }
                                actionResult = applyAction(obj, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        default:
                            break;
                    }

                    // Move the object step by step until its speed is used up
                    move:
                    while (true) {
                        if (speed <= 0) {
                            break;
                        }
                        int dir = digState[obj + 3];
                        int subX = posX & 0xff;
                        int subY = posY & 0xff;
                        // This runs at every half-tile point (both coordinates multiples of 0x80)
                        // and reads the player's request from digState[69].
                        if ((posX & 0x7f) == 0 && (posY & 0x7f) == 0 && digState[obj + 6] == 1) {
                            int requested = digState[69];
                            if ((heldKeys & 0x5f) == 0) {
                                actionResult = applyAction(65, 0x40000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            } else {
                                boolean reversed = false;
                                // A request on the same axis but in the other direction is a
                                // reversal, so it is taken at any half-tile point rather than only
                                // on whole tiles.
                                if ((requested & 1) == (digState[obj + 3] & 1) && requested != digState[obj + 3]) {
                                    digState[obj + 3] = requested;
                                    digState[76] = 0;
                                    digState[78] = 1;
                                    reversed = true;
                                }
                                if ((posX & 0xff) != 0 || (posY & 0xff) != 0) {
                                    digState[79]++;
                                    if (digState[79] > 0) {
                                        digState[76] = 0;
                                    }
                                    digState[78] = 4;
                                    markTiles(tileX, tileY, dir);
                                }
                                if (reversed) {
                                    break;
                                }
                            }
                        }

                        if ((posY & 0xff) == 0) {
                            switch (digState[obj + 6]) {
                                case 4:
                                case 0x100000:
                                    // The fall test stops at row 20; an object whose next row
                                    // would be 21 lands instead.
                                    if (tileY + 1 < 21
                                        && (digTiles[tileX + TILEMAP_COLS * (tileY + 1)] & TILE_SOLID_MASK) == 0
                                        && (digTiles[tileX - 1 + TILEMAP_COLS * (tileY + 1)] & TILE_SOLID_MASK) == 0) {

                                        // Only state 4 clears the tiles of its 2×2 footprint.
                                        // State 0x100000 falls the same way without clearing.
                                        if (digState[obj + 6] == 4
                                            && (digTiles[tileX + TILEMAP_COLS * tileY] & TILE_SOLID_MASK) == 0
                                            && (digTiles[tileX - 1 + TILEMAP_COLS * tileY] & TILE_SOLID_MASK) == 0) {
                                            digTiles[tileX + TILEMAP_COLS * tileY] &= ~0x60;
                                            digTiles[tileX - 1 + TILEMAP_COLS * tileY] &= ~0x30;
                                            digTiles[tileX + TILEMAP_COLS * (tileY + 1)] &= ~0xc0;
                                            digTiles[tileX - 1 + TILEMAP_COLS * (tileY + 1)] &= ~0x90;
                                            // One int per column from index 232 holds one bit per
                                            // row. The 20 columns fill 232 to 251, just below slot
                                            // 252, and row bits up to 20 fit in the int.
                                            digState[232 + tileX] |= 1 << tileY;
                                            digState[232 + (tileX - 1)] |= 1 << tileY;
                                            digState[232 + tileX] |= 1 << (tileY + 1);
                                            digState[232 + (tileX - 1)] |= 1 << (tileY + 1);
                                        }
                                        break;
                                    }
                                    // Kind 8 lands in 0x800; any other kind lands in 0x4000000.
                                    if (digState[obj + 7] == 8) {
                                        actionResult = applyAction(obj, 0x800);
                                        if (nextState != 0x10) { nextState = actionResult; }
                                        break move;
                                    }
                                    actionResult = applyAction(obj, 0x4000000);
                                    if (nextState != 0x10) { nextState = actionResult; }
                                    break move;
                                default:
                                    break;
                            }
                        }

                        // Choose a new direction when standing exactly on a tile
                        turn: {
                            if ((posX & 0xff) == 0 && (posY & 0xff) == 0) {
                                switch (digState[obj + 6]) {
                                    case 1: {
                                        int wanted = digState[obj + 4];
                                        // Directions 0 and 2 move along x, 1 and 3 along y. An x
                                        // turn is allowed only on row 1 or on even rows from 4; a
                                        // y turn only on odd columns.
                                        if (wanted != digState[obj + 3]
                                            && ((wanted & 1) == 0 && (tileY == 1 || tileY > 3 && (tileY & 1) == 0)
                                                || (wanted & 1) == 1 && (tileX & 1) == 1)
                                            && isFreeSpace(tileX, tileY, wanted)) {
                                            digState[78] = 1;
                                            digState[obj + 3] = wanted;
                                            break turn;
                                        }
                                        // A request that can't be taken keeps the current heading
                                        // while it is free. If the heading is blocked, the player
                                        // enters 0x40000 and stops.
                                        if (isFreeSpace(tileX, tileY, digState[obj + 3])) {
                                            digState[78] = 4;
                                            break turn;
                                        }
                                        digState[78] = 2;
                                        actionResult = applyAction(obj, 0x40000);
                                        if (nextState != 0x10) { nextState = actionResult; }
                                        break move;
                                    }
                                    case 2:
                                    case 0x2000:
                                    case 0x4000:
                                        break;
                                    case 0x20:
                                        // The object stays in flight while the way ahead is
                                        // passable and it is within a Manhattan distance of 0x500
                                        // of the player. Otherwise it and the player's current
                                        // state both end.
                                        if (isPassable(tileX, tileY, dir)
                                            && Math.abs(digState[65] - posX) + Math.abs(digState[66] - posY) < 0x500) {
                                            break turn;
                                        }
                                        actionResult = applyAction(obj, 0x10);
                                        if (nextState != 0x10) { nextState = actionResult; }
                                        actionResult = applyAction(65, 0x40000);
                                        if (nextState != 0x10) { nextState = actionResult; }
                                        break move;
                                    case 0x1000: {
                                        // After 15 frames, once its 2×2 footprint (this row and
                                        // the row above) is all open, the object leaves this
                                        // state: kind 4 goes to 0x4000 and other kinds to 0x2000.
                                        if (digState[obj + 2] > 0xf
                                            && (digTiles[tileX + TILEMAP_COLS * tileY] & TILE_SOLID_MASK) == 0
                                            && (digTiles[tileX - 1 + TILEMAP_COLS * tileY] & TILE_SOLID_MASK) == 0
                                            && (digTiles[tileX + TILEMAP_COLS * (tileY - 1)] & TILE_SOLID_MASK) == 0
                                            && (digTiles[tileX - 1 + TILEMAP_COLS * (tileY - 1)] & TILE_SOLID_MASK) == 0) {
                                            if (digState[obj + 7] == 4) {
                                                actionResult = applyAction(obj, 0x4000);
                                                if (nextState != 0x10) { nextState = actionResult; }
                                                break move;
                                            }
                                            actionResult = applyAction(obj, 0x2000);
                                            if (nextState != 0x10) { nextState = actionResult; }
                                            break move;
                                        }
                                        // Head towards the player
                                        int toPlayerX = (digState[65] >> 8) - tileX;
                                        int toPlayerY = (digState[66] >> 8) - tileY;
                                        int lastDir = digState[obj + 12];
                                        // The object moves along y unless its last move was along
                                        // y and the player is in another column, so the chase
                                        // alternates axes. Breaking out of turn skips the
                                        // open-direction search, so this state never tests walls.
                                        if (toPlayerY != 0 && ((lastDir & 1) != 1 || toPlayerX == 0)) {
                                            if (toPlayerY > 0) {
                                                digState[obj + 3] = 1;
                                            } else {
                                                digState[obj + 3] = 3;
                                            }
                                        } else if (toPlayerX > 0) {
                                            digState[obj + 3] = 0;
                                        } else {
                                            digState[obj + 3] = 2;
                                        }
                                        digState[obj + 12] = digState[obj + 3];
                                        break turn;
                                    }
                                    case 0x800000:
                                        // On an odd column and even row with an x heading, a
                                        // chance of 0x1f in 256 per tile starts a reach check over
                                        // up to 6 clear tiles. obj+11 gets half the reach, and
                                        // only a reach of 2 or more switches to 0x400000. A reach
                                        // of 5 gives 2, which the contact test turns into 2 ×
                                        // 0x200 = 0x400 ahead.
                                        if ((tileX & 1) == 1 && (tileY & 1) == 0 && (dir & 1) == 0 && (ResourceLoader.nextRandom() & 0xff) < 0x1f) {
                                            int reach = 0;
                                            while (reach < 6
                                                && isClearPath(
                                                    tileX + reach * digState[0x1c + dir],
                                                    tileY + reach * digState[0x1b + dir],
                                                    dir
                                                )) {
                                                reach++;
                                            }
                                            if ((reach >> 1) > 0) {
                                                digState[obj + 11] = reach >> 1;
                                                actionResult = applyAction(obj, 0x400000);
                                                if (nextState != 0x10) { nextState = actionResult; }
                                                break move;
                                            }
                                        }
                                        break;
                                    default:
                                        break turn;
                                }

                                // Pick an open direction, avoiding turning back unless it is the only way
                                int preferred = directionTo(tileX, tileY);
                                int openMask = 0;
                                int openCount = 0;
                                if (isClearPath(tileX, tileY, 0)) {
                                    openMask = 1;
                                    openCount++;
                                }
                                if (isClearPath(tileX, tileY, 1)) {
                                    openMask |= 2;
                                    openCount++;
                                }
                                if (isClearPath(tileX, tileY, 2)) {
                                    openMask |= 4;
                                    openCount++;
                                }
                                if (isClearPath(tileX, tileY, 3)) {
                                    openMask |= 8;
                                    openCount++;
                                }
                                // With no direction clear, the object enters 0x1000 but still
                                // moves on its current heading in this pass.
                                if (openCount != 0) {
                                    int back = dir + 2 & 3;
                                    for (int step = 0; step < 4; step++) {
                                        // The offset adds up across tries, so they run preferred,
                                        // +1, +3, +2 modulo 4. From preferred 0 that is 0, 1, 3,
                                        // 2, which leaves the opposite of the preferred direction
                                        // last. The reverse of the old heading is taken only when
                                        // it is the sole opening.
                                        preferred = preferred + step & 3;
                                        if ((openMask & 1 << preferred) != 0 && (preferred != back || openCount == 1)) {
                                            digState[obj + 3] = preferred;
                                            break;
                                        }
                                    }
                                } else {
                                    actionResult = applyAction(obj, 0x1000);
                                    if (nextState != 0x10) { nextState = actionResult; }
                                }
                            }
                        }

                        int heading = digState[obj + 3];
                        int stepX = digState[0x1c + heading];
                        int stepY = digState[0x1b + heading];
                        int moveX = 0;
                        int moveY = 0;
                        // Each pass stops at the next multiple of 0x80, so the half-tile and
                        // whole-tile checks are reached exactly and never stepped over. Example:
                        // fracX 0x30 heading +x with speed 0x60 moves 0x50 to the 0x80 mark and
                        // leaves 0x10 for the next pass. Heading -x it moves -0x30 to the mark.
                        // From a mark it moves at most 0x80.
                        int fracX = subX & 0x7f;
                        int fracY = subY & 0x7f;

                        if (stepX > 0) {
                            moveX = Math.min(0x80 - fracX, speed);
                        } else if (stepX < 0) {
                            moveX = (fracX == 0) ? -Math.min(0x80, speed) : -Math.min(fracX, speed);
                        }
                        if (stepY > 0) {
                            moveY = Math.min(0x80 - fracY, speed);
                        } else if (stepY < 0) {
                            moveY = (fracY == 0) ? -Math.min(0x80, speed) : -Math.min(fracY, speed);
                        }

                        posX += moveX;
                        posY += moveY;
                        tileX = posX >> 8;
                        tileY = posY >> 8;
                        speed -= ((moveX > 0) ? moveX : -moveX) + ((moveY > 0) ? moveY : -moveY);
                    }
                    // Every way out of the loop keeps the movement made so far.
                    digState[obj + 0] = posX;
                    digState[obj + 1] = posY;
                }

                // Enemy contacts with the player
                int playerX = digState[65];
                int playerY = digState[66];
                int other = 0;
                int otherBase = 0x50;
                while (other < digState[2]) {
                    if ((digState[otherBase + 6] & 0x2020010) == 0) {
                        if (digState[258] == 0x20) {
                            int relX = digState[otherBase + 0] - digState[0xfc];
                            int relY = digState[otherBase + 1] - digState[0xfd];
                            // The offset from slot 252 is put into that slot's frame: an odd
                            // direction swaps the axes and directions 2 and 3 mirror x. The hit
                            // box then reaches 0x1a0 ahead and 0x40 behind.
                            if ((digState[0xff] & 1) == 1) {
                                int swap = relX;
                                relX = relY;
                                relY = swap;
                            }
                            if (digState[0xff] >= 2) {
                                relX = -relX;
                            }
                            if (relX >= -0x40 && relX <= 0x1a0 && relY >= -0x60 && relY <= 0x100) {
                                actionResult = applyAction(otherBase, 0x100);
                                if (nextState != 0x10) { nextState = actionResult; }
                                actionResult = applyAction(0xfc, 0x1000000);
                                if (nextState != 0x10) { nextState = actionResult; }
                                digState[0x4d] = otherBase;
                                actionResult = applyAction(65, 0x80000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                        }
                        if ((digState[71] & 0x20010) == 0 && (digState[otherBase + 6] & 0x6120110) == 0) {
                            // Touch is a Manhattan distance of 0x120 or less. It forces mode 0x10
                            // whatever result came earlier.
                            if (Math.abs(playerX - digState[otherBase + 0]) + Math.abs(playerY - digState[otherBase + 1]) <= 0x120) {
                                applyAction(65, 0x20000);
                                nextState = 0x10;
                            }
                            if (digState[otherBase + 6] == 0x8000) {
                                int reachX = digState[otherBase + 0xb] * 0x200;
                                // For directions 2 and 3 the extended reach points toward -x.
                                if (digState[otherBase + 3] >= 2) {
                                    reachX = -reachX;
                                }
                                if (Math.abs(playerX - digState[otherBase + 0] - reachX) < 0x140
                                    && Math.abs(playerY - digState[otherBase + 1]) < 0x140) {
                                    applyAction(65, 0x20000);
                                    nextState = 0x10;
                                }
                            }
                        }
                    }
                    other++;
                    otherBase += 0x0d;
                }

                // Stride-9 objects in state 4 pull the player and enemies below them up
                for (int slot = 0x94; slot < digState[3]; slot += 9) {
                    if (digState[slot + 6] == 4) {
                        // The player counts as caught when 0 to 0x220 below the object and within
                        // 0xc0 sideways, and is then set to the object's y.
                        int below = playerY - digState[slot + 1];
                        if ((digState[71] & 0x120010) == 0
                            && Math.abs(digState[slot + 0] - playerX) < 0xc0
                            && below >= 0 && below <= 0x220) {
                            digState[66] = digState[slot + 1];
                            actionResult = applyAction(65, 0x100000);
                            if (nextState != 0x10) { nextState = actionResult; }
                        }

                        int caught = 0;
                        int caughtBase = 0x50;
                        while (caught < digState[2]) {
                            if ((digState[caughtBase + 6] & 0x6100010) == 0) {
                                int caughtBelow = digState[caughtBase + 1] - digState[slot + 1];
                                if (Math.abs(digState[slot + 0] - digState[caughtBase + 0]) < 0x160
                                    && caughtBelow >= 0 && caughtBelow <= 0x220) {
                                    digState[caughtBase + 1] = digState[slot + 1];
                                    actionResult = applyAction(caughtBase, 0x100000);
                                    if (nextState != 0x10) { nextState = actionResult; }
                                }
                            }
                            caught++;
                            caughtBase += 0x0d;
                        }
                    }
                }

                // Pickup collection
                for (int slot = 0xca; slot < digState[6]; slot += 0xa) {
                    // Collection needs a Manhattan distance of at most 0x100. Each pickup lowers
                    // the remaining count in digState[5] and adds digState[24] to
                    // gameState[8].
                    if ((digState[slot + 6] & 0x10) == 0
                        && Math.abs(digState[slot + 0] - playerX) + Math.abs(digState[slot + 1] - playerY) <= 0x100) {
                        digState[5]--;
                        gameState[8] += digState[24];
                        actionResult = applyAction(slot, 0x10);
                        if (nextState != 0x10) { nextState = actionResult; }
                    }
                }

                // State transitions
                if (arcadeState == 8 && digState[25] == 0) {
                    gameState[7] = 1;
                    result = applyEvent(0x20000000);
                } else {
                    if (arcadeState == 0x10 && digState[25] == 0) {
                        gameState[7] = 0;
                        result = applyEvent(0x20000000);
                        break;
                    }
                    if (arcadeState == 1) {
                        // With bit 1 of digState[1] set, counters[4] going past counters[3]
                        // ends the round. It goes to mode 8 if bit 0x400 is set; otherwise the
                        // player is hit and mode 0x10 follows.
                        if ((digState[1] & 1) != 0 && counters[4] > counters[3]) {
                            if ((digState[1] & 0x400) != 0) {
                                nextState = 8;
                            } else {
                                applyAction(65, 0x20000);
                                nextState = 0x10;
                            }
                        }
                        // Any met goal moves to mode 8 unless the player was hit this frame. The
                        // last term is a goal only when 0x100 or 0x200 is set in digState[1].
                        if (((digState[1] & 0xc0) != 0 && digState[5] == 0
                            || (digState[1] & 0x38) != 0 && digState[4] == 0
                            || (digState[1] & 0x300) != 0
                                && ((digState[1] & 0x100) == 0 || digState[7] == 0)
                                && ((digState[1] & 0x200) == 0 || digState[8] == 0))
                            && nextState != 0x10) {
                            nextState = 8;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        // The new mode takes effect only after every object has run, so all objects this frame saw
        // the same arcadeState.
        if (nextState != 0) {
            digState[0] = 0;
            arcadeState = nextState;
        }

        return result;
    }

    /**
     * Applies an event code to the slot that starts at digState[baseOffset]. Slot fields used here
     * are +0/+1 position (8.8, so >> 8 gives a tile), +2 a counter reset on every action, +3, +6
     * the last action and +7 a kind. Returns 16 when the event also fired applyAction(65,
     * 0x20000), otherwise 0.
     */
    private static int applyAction(int baseOffset, int action) {
        int fallThrough = 0;

        if (action == 0x100000 || action == 0x2000000) {
            if (action == 0x100000) {
                digState[baseOffset + 3] = 1;
            }

            if (digState[baseOffset + 7] == 2) {
                gameState[8] += digState[21];
                digState[7]--;

                if ((digState[1] & 0x100) == 0) {
                    applyAction(65, 0x20000);

                    fallThrough = 16;
                }
            } else if (digState[baseOffset + 7] == 4) {
                gameState[8] += digState[22];
                digState[8]--;

                if ((digState[1] & 0x200) == 0) {
                    applyAction(65, 0x20000);

                    fallThrough = 16;
                }
            } else if (digState[baseOffset + 7] == 1) {
                fallThrough = 16;
            }
        } else if (action == 0x40000) {
            heldKeys &= ~0x50;
        } else if (action == 0x20000) {
            if (digState[baseOffset + 7] == 1) {
                applyAction(252, 16);

                // Slot 65 keeps its earlier action if that action has any of the bits 0x100000,
                // 0x20000 or 16. The early return skips the bookkeeping at the end, so slot 65's
                // +6 and +2 stay as they were.
                if ((digState[baseOffset + 6] & 0x120010) != 0) {
                    return 0;
                }
            }
        } else if (action == 0x80000) {
            int levelSlot = digState[77];

            digState[levelSlot + 10]++;
            digState[levelSlot + 2] = 0;

            if (digState[levelSlot + 10] == 4) {
                applyAction(levelSlot, 0x2000000);
                applyAction(252, 16);

                // On the fourth hit of the slot at digState[77], the slot is recorded as 0x40000
                // instead of 0x80000, and that call's result (always 0) is returned.
                return applyAction(baseOffset, 0x40000);
            }
        } else if (action == 4) {
            int tileX = digState[baseOffset + 0] >> 8;
            int tileY = digState[baseOffset + 1] >> 8;

            // Marks the 2x2 tiles whose shared corner is (tileX, tileY): tile type bits 0-1 become
            // 1. Needs tileX >= 1 and tileY >= 1, or the reads wrap into the previous row or
            // before the array.
            digTiles[tileX + (20 * tileY)] &= ~3;
            digTiles[tileX + (20 * tileY)] |= 1;
            digTiles[(tileX - 1) + (20 * tileY)] &= ~3;
            digTiles[(tileX - 1) + (20 * tileY)] |= 1;
            digTiles[tileX + (20 * (tileY - 1))] &= ~3;
            digTiles[tileX + (20 * (tileY - 1))] |= 1;
            digTiles[(tileX - 1) + (20 * (tileY - 1))] &= ~3;
            digTiles[(tileX - 1) + (20 * (tileY - 1))] |= 1;
        } else if (action == 4096) {
            if ((digState[1] & 32768) != 0) {
                applyAction(65, 0x20000);

                fallThrough = 16;
            }
        } else if (action == 2048) {
            digState[4]--;

            if (((digState[1] & 65536) != 0) && (arcadeState == 1) && (digState[4] == 0)) {
                applyAction(65, 0x20000);

                fallThrough = 16;
            }
        }

        // Every path except the early return above records the action and restarts the slot's +2
        // counter. Nested calls do their own bookkeeping on their own slot first.
        digState[baseOffset + 6] = action;
        digState[baseOffset + 2] = 0;

        return fallThrough;
    }

    /**
     * Clears the 2x2 block around the corner (tileX, tileY), moved one tile right for param 0 or
     * down for param 1. Corner bits per block cell: left column 16, right column 64, top row 32,
     * bottom row 128.
     */
    private static void markTiles(int tileX, int tileY, int param) {
        if (param == 0) {
            tileX += 1;
        } else if (param == 1) {
            tileY += 1;
        }

        // Any occupied tile (low 3 bits) in the block raises digState[76] and restarts
        // digState[79].
        if (((digTiles[tileX + (20 * tileY)] & 7) != 0)
                || ((digTiles[(tileX - 1) + (20 * tileY)] & 7) != 0)
                || ((digTiles[tileX + (20 * (tileY - 1))] & 7) != 0)
                || ((digTiles[(tileX - 1) + (20 * (tileY - 1))] & 7) != 0)) {
            digState[76] = 1;
            digState[79] = 0;
        }

        for (int dX = 0; dX < 2; ++dX) {
            for (int dY = 0; dY < 2; ++dY) {
                int negAttr = (0 == dX) ? (64) : (16);

                negAttr |= (0 == dY) ? (128) : (32);

                // The score check has to come before the clear below, or no tile would ever count.
                if ((digTiles[(tileX - dX) + (20 * (tileY - dY))] & 7) != 0) {
                    gameState[8] += digState[18 + 2];
                }

                // Type bits 1|2, bit 8 and this cell's two corner bits are cleared. Corner bits it
                // shares with a neighbouring block stay set.
                digTiles[(tileX - dX) + (20 * (tileY - dY))] &= ~(negAttr | (1 | 2) | 8);

                if ((digState[68] & 1) == 1) {
                    digTiles[(tileX - dX) + (20 * (tileY - dY))] |= 8;
                }

                // One bit per row in digState[232 + column], so columns 0-19 use
                // digState[232..251].
                digState[232 + (tileX - dX)] |= (1 << (tileY - dY));
            }
        }
    }

    /**
     * Direction codes used throughout: 0 is +x, 1 is +y, 2 is -x, 3 is -y. Equal |dx| and |dy|
     * pick the y axis, and a zero delta gives 3.
     */
    private static int directionTo(int octoPlayerX, int octoPlayerY) {
        int deltaX = (digState[65] >> 8) - octoPlayerX;
        int deltaY = (digState[66] >> 8) - octoPlayerY;

        if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (deltaX > 0) {
                return 0;
            }

            return 2;
        }

        if (deltaY > 0) {
            return 1;
        }

        return 3;
    }

    /**
     * True when the 2x2 block one step in direction param carries none of its corner bits.
     * Example: param 0 from (5,7) checks tiles x 5..6, y 6..7.
     */
    private static boolean isClearPath(int tileX, int tileY, int param) {
        if (!inBounds(tileX, tileY, param)) {
            return false;
        }

        if (0 == param) {
            if (0 == ((digTiles[tileX + (20 * (tileY - 1))] & 32 + 16)) && 0 == ((digTiles[tileX + (20 * tileY)] & 128 + 16)) && 0 == ((digTiles[(tileX + 1) + (20 * (tileY - 1))] & 64 + 32)) && 0 == ((digTiles[(tileX + 1) + (20 * tileY)] & 128 + 64))) {
                return true;
            }
        } else if (1 == param) {
            if (0 == ((digTiles[(tileX - 1) + (20 * tileY)] & 32 + 16)) && 0 == ((digTiles[(tileX - 1) + (20 * (tileY + 1))] & 128 + 16)) && 0 == ((digTiles[tileX + (20 * tileY)] & 64 + 32)) && 0 == ((digTiles[tileX + (20 * (tileY + 1))] & 128 + 64))) {
                return true;
            }
        } else if (2 == param) {
            if (0 == ((digTiles[(tileX - 2) + (20 * (tileY - 1))] & 32 + 16)) && 0 == ((digTiles[(tileX - 2) + (20 * tileY)] & 128 + 16)) && 0 == ((digTiles[(tileX - 1) + (20 * (tileY - 1))] & 64 + 32)) && 0 == ((digTiles[(tileX - 1) + (20 * tileY)] & 128 + 64))) {
                return true;
            }
        } else {
            if (0 == ((digTiles[(tileX - 1) + (20 * (tileY - 2))] & 32 + 16)) && 0 == ((digTiles[(tileX - 1) + (20 * (tileY - 1))] & 128 + 16)) && 0 == ((digTiles[tileX + (20 * (tileY - 2))] & 64 + 32)) && 0 == ((digTiles[tileX + (20 * (tileY - 1))] & 128 + 64))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tiles of type 0 or 1 count as free, so tiles marked by action 4 do not block movement.
     */
    private static boolean isFreeSpace(int tileX, int tileY, int param) {
        if (!inBounds(tileX, tileY, param)) {
            return false;
        }

        int octoPlayerNewX = tileX + digState[28 + param];
        int octoPlayerNewY = tileY + digState[27 + param];

        if ((digTiles[octoPlayerNewX + (20 * octoPlayerNewY)] & 7) < 2
                && ((digTiles[(octoPlayerNewX - 1) + (20 * octoPlayerNewY)] & 7) < 2)
                && ((digTiles[octoPlayerNewX + (20 * (octoPlayerNewY - 1))] & 7) < 2)
                && ((digTiles[(octoPlayerNewX - 1) + (20 * (octoPlayerNewY - 1))] & 7) < 2)) {
            return true;
        }

        return false;
    }

    /**
     * digState[28 + d] is the x step and digState[27 + d] the y step for direction d, so the two
     * tables overlap by one index. The lower bounds are strict so that reads at x-1 and y-1 stay
     * inside the grid.
     */
    private static boolean inBounds(int octoPlayerX, int octoPlayerY, int param) {
        int octoPlayerNewX = octoPlayerX + digState[28 + param];
        int octoPlayerNewY = octoPlayerY + digState[27 + param];

        if ((octoPlayerNewX > 0) && (octoPlayerNewX < 20) && (octoPlayerNewY > 0) && (octoPlayerNewY < 21)) {
            return true;
        }

        return false;
    }

    private static boolean isPassable(int octoPlayerX, int octoPlayerY, int param) {
        if (0 == param) {
            // Each direction checks its own grid edge before reading the neighbouring column or
            // row.
            if (octoPlayerX < 19) {
                if (0 == (digTiles[(octoPlayerX + 1) + (20 * octoPlayerY)] & (16 + 64)) && (0 == (digTiles[(octoPlayerX + 1) + (20 * (octoPlayerY - 1))] & (16 + 64)))) {
                    return true;
                }
            }
        } else if (1 == param) {
            if (octoPlayerY < 20) {
                if (0 == (digTiles[octoPlayerX + (20 * (octoPlayerY + 1))] & (32 + 128)) && (0 == (digTiles[(octoPlayerX - 1) + (20 * (octoPlayerY + 1))] & (32 + 128)))) {
                    return true;
                }
            }
        } else if (2 == param) {
            if (octoPlayerX >= 2) {
                if (0 == (digTiles[(octoPlayerX - 2) + (20 * octoPlayerY)] & (16 + 64)) && (0 == (digTiles[(octoPlayerX - 2) + (20 * (octoPlayerY - 1))] & (16 + 64)))) {
                    return true;
                }
            }
        } else if (octoPlayerY >= 2) {
            if (0 == (digTiles[octoPlayerX + (20 * (octoPlayerY - 2))] & (32 + 128)) && (0 == (digTiles[(octoPlayerX - 1) + (20 * (octoPlayerY - 2))] & (32 + 128)))) {
                return true;
            }
        }

        return false;
    }

    private static void loadLevel(int param) {
        switch (param) {
            case 0:
                // 120 ints leave room for 24 header ints plus 16 entities of 6 ints each.
                craneState = new int[120];

                counters[4] = 0;
                break;
            case 1:
                byte[] fileBytes = ResourceLoader.loadBytes("/cl.lvl", 342);
                int offset = 0;

                // the file starts with a table of 16-bit little-endian level offsets
                int levelIndex = gameState[10];
                // Entry i lives at bytes 2(i+1), so the first two bytes are not part of the table.
                offset = (fileBytes[(levelIndex + 1) * 2] & 0xff) | ((fileBytes[(levelIndex + 1) * 2 + 1] & 0xff) << 8);

                int data = (fileBytes[offset] & 0xff) | ((fileBytes[offset + 1] & 0xff) << 8);
                ++offset;
                ++offset;

                craneState[2] = data;

                if ((craneState[2] & 1) != 0) {
                    // The time limit is counted in frames, 15 per unit of the stored byte.
                    // updateCraneGame compares it with counters[4].
                    counters[3] = (fileBytes[offset] & 0xff) * 15;

                    gameState[32] |= 2;

                    ++offset;
                }

                if ((craneState[2] & 64) != 0) {
                    craneState[15] = fileBytes[offset] & 0xff;

                    ++offset;
                }

                craneState[16] = fileBytes[offset] & 0xff;

                ++offset;

                data = fileBytes[offset] & 0xff;
                // In pixels: a byte of 40 gives 320. [3] holds the same value in 8.8 as the wrap
                // length of the entity row.
                int spacing = data * 8;

                ++offset;

                craneState[3] = spacing * 256;

                // The wrap length is never shorter than 288 pixels, which is twice the ±144-pixel
                // span the entities wrap at.
                if (craneState[3] < (256 * 288)) {
                    craneState[3] = 256 * 288;
                }

                // Flag bits 4-5 choose the horizontal speed per frame. Flag 8 mirrors the level:
                // it changes the direction code, the speed sign and every entity x.
                if (((craneState[2] >> 4) & 3) == 3) {
                    craneState[12] = -2100;
                } else if (((craneState[2] >> 4) & 3) == 2) {
                    craneState[12] = -1300;
                } else if (((craneState[2] >> 4) & 3) == 1) {
                    craneState[12] = -900;
                } else {
                    craneState[12] = 0;
                }

                craneState[11] = 2;

                if ((craneState[2] & 8) != 0) {
                    craneState[11] = 4;
                    craneState[12] = -craneState[12];
                }

                craneState[14] = 0;

                data = (fileBytes[offset] & 0xff) | ((fileBytes[offset + 1] & 0xff) << 8);

                ++offset;
                ++offset;

                // Bits 8-14 map to -32768..32256 in steps of 512. For example, 64 gives 64*512 -
                // 32768 = 0, which is centred.
                craneState[18] = ((((data >> 8) & 127) << 9) - 32768);
                craneState[19] = 24576;

                int octSpawnSide = data >> 15;
                octSpawnSide = octSpawnSide & 1;
                craneState[21] = octSpawnSide;

                // Only 0, 1 and 2 map to a start mode when the mode resets. A value of 3 leaves
                // the mode at 1 << 26.
                octSpawnSide = data & 3;
                craneState[22] = octSpawnSide;

                craneState[6] = (fileBytes[offset] & 0xff) | ((fileBytes[offset + 1] & 0xff) << 8);

                ++offset;
                ++offset;

                craneState[7] = fileBytes[offset] & 0xff;

                ++offset;

                craneState[8] = (fileBytes[offset] & 0xff) | ((fileBytes[offset + 1] & 0xff) << 8);

                ++offset;
                ++offset;

                craneState[9] = (fileBytes[offset] & 0xff) | ((fileBytes[offset + 1] & 0xff) << 8);

                ++offset;
                ++offset;

                // [6], [8] and [9] are masks indexed by entity type. Since they are read as 16
                // bits, only types 0-15 can match. [10] gets the types in none of the three masks.
                craneState[10] = ~(craneState[6] | craneState[8] | craneState[9]);

                craneState[4] = fileBytes[offset] & 0xff;

                ++offset;

                // each entity takes 6 ints starting at index 24
                for (int entityIndex = 24, levelDataIndex = 0; levelDataIndex < ((craneState[4])); ++levelDataIndex) {
                    craneState[entityIndex + 3] = (fileBytes[offset] & 0xff);
                    ++offset;

                    // A spacing-scaled slot minus 144*256 spreads entities around x = 0. Their y
                    // is fixed at 53760 (1680*32), the depth where the drop in updateCraneGame turns
                    // back.
                    craneState[entityIndex + 0] = (spacing * (fileBytes[offset] & 0xff)) - 36864;

                    if ((craneState[2] & 8) != 0) {
                        craneState[entityIndex + 0] = -craneState[entityIndex + 0];
                    }

                    ++offset;

                    craneState[entityIndex + 1] = 53760;

                    craneState[entityIndex + 4] = 1;

                    if ((craneState[2] & 128) != 0) {
                        // A random phase in 0..4095. Entities in the upper half of the phase start
                        // paused (state 8).
                        craneState[entityIndex + 5] = ResourceLoader.nextRandom() & 0xfff;

                        if (craneState[entityIndex + 5] > 2048) {
                            craneState[entityIndex + 4] = 8;
                        }
                    }

                    entityIndex = entityIndex + 6;
                }

                craneState[5] = ((craneState[4]) * 6) + 24;

                // Flag 256 marks levels that need fewer targets than they hold.
                if ((craneState[7]) < ((craneState[4]))) {
                    craneState[2] |= 256;
                }
                break;
        }
    }

    private static void clearLevelData() {
        craneState = null;
    }

    /**
     * Advances one frame of the level state machine. arcadeState holds one bit. craneState[1] counts
     * frames in the current mode and is reset to 0 on every change. Returns whatever applyEvent
     * returns once the level ends, otherwise 0.
     */
    private static int updateCraneGame() {
        int updates = 0;
        int newMode = 0;

        craneState[1]++;

        if (arcadeState == (1 << 26)) {
            newMode = (1 << 26);
        }

        if ((arcadeState & (2 | 4 | 8 | 16 | 32 | 64 | 128 | 256 | 512)) != 0) {
            counters[4]++;

            if ((arcadeState & (2 | 4 | 256)) != 0) {
                // Input bits 16 or 64 start the drop. With flag 64 set, each drop uses up one of
                // [15].
                if ((newPress & 16 + 64) != 0) {
                    newMode = (1 << 3);

                    if ((craneState[2] & 64) != 0) {
                        craneState[15]--;
                    }
                } else {
                    int added = 0;

                    if (arcadeState == (1 << 2)) {
                        if (0 == craneState[21]) {
                            added = 1638;
                        } else {
                            added = -1638;
                        }
                    } else if (arcadeState == (1 << 1)) {
                        if ((heldKeys & 1) != 0) {
                            added = -1638;
                        }
                        if ((heldKeys & 2) != 0) {
                            added += 1638;
                        }

                        if ((craneState[2] & 4) != 0) {
                            added = -added;
                        }
                    }

                    craneState[18] += added;

                    if (added > 0) {
                        if (craneState[18] > 30976) {
                            // Bounces off the edge by reflecting the overshoot: 31500 becomes
                            // 61952 - 31500 = 30452. The sweep direction is flipped for auto mode
                            // 4.
                            craneState[18] = 61952 - craneState[18];
                            craneState[21] = 1;
                        }
                    } else if (added < 0) {
                        if (craneState[18] < -30976) {
                            craneState[18] = -61952 - craneState[18];
                            craneState[21] = 0;
                        }
                    }
                }
            } else if (arcadeState == (1 << 3)) {
                craneState[19] += 2000;

                if (craneState[19] > (1560 * 32)) {
                    newMode = (1 << 4);
                }
            } else if (arcadeState == (1 << 4)) {
                craneState[19] += 2000;

                for (int entityIndex = 24; entityIndex < craneState[5]; entityIndex += 6) {
                    // Only entities in the catchable state count: state 1 normally, or state 8
                    // when the level uses phases.
                    if ((((craneState[2] & 128) == 0) && (craneState[entityIndex + 4] == 1)) || (((craneState[2] & 128) != 0) && (craneState[entityIndex + 4] == ((1 << 2) << 1)))) {
                        if ((craneState[18] > (craneState[entityIndex + 0] - 16 * 256)) && (craneState[18] < (craneState[entityIndex + 0] + 16 * 256))) {
                            craneState[entityIndex + 4] = (1 << 2);
                            craneState[23] = craneState[entityIndex + 3];

                            newMode = (1 << 6);

                            break;
                        }
                    }
                }

                // A missed drop is reflected at 53760 the same way the sideways bounce is, and
                // then rises.
                if ((1680 * 32) <= craneState[19] && (0 == newMode)) {
                    craneState[19] = (2 * (1680 * 32)) - craneState[19];

                    newMode = (1 << 5);
                }
            } else if ((arcadeState & (32 | 64 | 512)) != 0) {
                craneState[19] -= 2000;

                if (arcadeState == 64) {
                    if (craneState[19] <= (1360 * 32)) {
                        // The type of the caught entity picks the result. The first mask adds the
                        // score and counts down the targets still needed, [9] starts a speed
                        // reversal, and a type in no mask ends the level as mode 1 << 10.
                        if (0 != (craneState[6] & (1 << craneState[23]))) {
                            newMode = (1 << 9);
                            gameState[8] += craneState[16];
                            craneState[7]--;
                        } else if (0 != (craneState[8] & (1 << craneState[23]))) {
                            newMode = (1 << 9);
                        } else if (0 != (craneState[9] & (1 << craneState[23]))) {
                            newMode = (1 << 9);

                            craneState[11] = 16;
                            craneState[13] = 0;
                        } else {
                            newMode = (1 << 10);
                        }
                    }
                } else if (craneState[19] <= (256 * 96)) {
                    // Clamped to 24576, the height loadLevel starts from.
                    craneState[19] = (256 * 96);

                    if (arcadeState == (1 << 9)) {
                        newMode = (1 << 7);
                    } else {
                        newMode = (1 << 26);
                    }
                }
            } else if (craneState[1] >= 5) {
                newMode = (1 << 26);
            }

            craneState[13]++;

            int elapsed = craneState[12];

            if ((craneState[11] & (8 | 16)) != 0) {
                if (craneState[13] >= 30) {
                    // Over 30 frames the speed ramps linearly from e to -e: with e = -900 and 10
                    // frames, -900 - (2*-900*10)/30 = -300. At frame 30 the sign flip is stored.
                    elapsed = -elapsed;

                    craneState[12] = elapsed;

                    if (craneState[11] == 8) {
                        craneState[11] = 2;
                    } else {
                        craneState[11] = 4;
                    }
                } else {
                    elapsed -= (2 * elapsed * craneState[13]) / 30;
                }
            }

            craneState[14] += elapsed;

            if (craneState[14] < -13032) {
                // Keeps the phase in -13032..13032 with a period of 26064.
                craneState[14] += 26064;
            } else if (craneState[14] > 13032) {
                craneState[14] -= 26064;
            }

            int added = 0;

            for (int entityIndex = 24; entityIndex < craneState[5]; entityIndex += 6) {
                if ((craneState[2] & 128) != 0) {
                    if ((craneState[entityIndex + 4] & (1 | 8)) != 0) {
                        // About 60 frames per phase cycle (4096 / 68). The entity moves only in
                        // the lower half.
                        craneState[entityIndex + 5] += 68;
                        craneState[entityIndex + 5] &= 0xfff;

                        if (craneState[entityIndex + 5] > 2048) {
                            craneState[entityIndex + 4] = 8;
                        } else {
                            craneState[entityIndex + 4] = 1;
                        }
                    }
                }

                if ((craneState[entityIndex + 4] & 1) != 0) {
                    craneState[entityIndex + 0] += elapsed;

                    if (elapsed < 0) {
                        if (craneState[entityIndex + 0] < -(288 * 128)) {
                            // Wraps an entity that leaves ±144 pixels by the current wrap length.
                            craneState[entityIndex + 0] += craneState[3];
                        }

                        added = (added > (craneState[entityIndex + 0] + 32768 - -(288 * 128))) ? (added) : (craneState[entityIndex + 0] + 32768 - -(288 * 128));
                    } else if (elapsed > 0) {
                        if (craneState[entityIndex + 0] > (288 * 128)) {
                            craneState[entityIndex + 0] -= craneState[3];
                        }

                        added = (added > (-craneState[entityIndex + 0] + 32768 + (288 * 128))) ? (added) : (-craneState[entityIndex + 0] + 32768 + (288 * 128));
                    }
                }
            }

            // The wrap length can only shrink here, and never to 288 pixels or less.
            if ((added < craneState[3]) && (added > (256 * 288))) {
                craneState[3] = added;
            }

            // These checks run in order, so a later one overrides the mode chosen earlier in the
            // frame. The timer is ignored while a catch is still rising (mode 64).
            if (craneState[7] == 0) {
                newMode = (1 << 11);
            } else {
                if ((craneState[2] & 1) != 0) {
                    if ((counters[4]) > counters[3]) {
                        if (arcadeState != 64) {
                            newMode = (1 << 10);
                        }
                    }
                }

                if ((craneState[2] & 64) != 0) {
                    if (0 != (arcadeState & (32 | 512)) && 0 == craneState[15]) {
                        newMode = (1 << 10);
                    }
                }
            }
        } else if (arcadeState == (1 << 10)) {
            // mode is not changed here, so this branch runs again on every call until mode is
            // changed elsewhere.
            gameState[7] = 0;

            updates = applyEvent(1 << 29);
        } else if (arcadeState == (1 << 11)) {
            gameState[7] = 1;

            updates = applyEvent(1 << 29);
        }

        if (newMode != 0) {
            craneState[1] = 0;

            // The reset mode 1 << 26 resolves to the level's start mode from [22].
            if (newMode == (1 << 26)) {
                if (craneState[22] == 0) {
                    newMode = (1 << 2);
                } else if (craneState[22] == 1) {
                    newMode = (1 << 1);
                } else if (craneState[22] == 2) {
                    newMode = (1 << 8);
                }
            }

            arcadeState = newMode;
        }

        return updates;
    }

    /**
     * mode holds one bit. Any other value does nothing, both here and in paintScene.
     */
    private static void loadSceneResources(int param) throws IOException {
        switch (mode) {
            case (2):
                loadSpaceResources(param);
                break;
            case (4):
                loadMazeResources(param);
                break;
            case (8):
                loadDigResources(param);
                break;
            case (1):
                enterStage(param);
                break;
            case (16):
                loadCraneResources(param);
                break;
        }
    }

    /**
     * Releases the assets of every screen, whatever mode is.
     */
    private static void resetAll() {
        unload3DMeshes();
        releaseSpaceResources();
        releaseMazeResources();
        releaseDigResources();
        releaseCraneResources();
    }

    private static void paintScene(Graphics g) {
        switch (mode) {
            case (2):
                paintSpaceGame(g);
                break;
            case (4):
                paintMaze(g);
                break;
            case (8):
                paintDigGame(g);
                break;
            case (1):
                paintFrame(g);
                break;
            case (16):
                paintCraneGame(g);
                break;
        }
    }

    private static void initTables() {
        cameraVector = null;
        cameraMatrix = null;
        worldToCamera = null;

        cameraVector = new float[16];
        cameraMatrix = new float[16];
        worldToCamera = new float[16];

        // The value is degrees before this line, and 0.01745328 converts it to radians. tan(22.5°)
        // ≈ 0.4142, so focalX ≈ 104 / 0.4142 ≈ 251. Half of 208 gives a 45° field of view along
        // that axis. Using the same focal length on both axes keeps pixels square.
        fovTan = 22.5f;
        fovTan = (float) java.lang.Math.tan(fovTan * 0.01745328f);
        focalX = (208 / 2.0f) / fovTan;
        focalY = focalX;

        // Eight segments of 256 entries each, plus 8 tail entries copied from shorts 32-39 of the
        // file.
        atanTable = new short[256 * 8 + 8];

        short[] short_data = ResourceLoader.loadShorts("/accatantab.bin", 80);

        System.arraycopy(short_data, 16 * 2, atanTable, 256 * 8, 8);

        // Shorts 0-15 hold one pair for each segment.
        for (int i = 0, count = 256 * 0; i < (8 * 2); i += 2, count += 256) {
            fillAngleTable(short_data, short_data[i], count, short_data[i + 1]);
        }

        // bobPhases must already hold at least 5 entries. It gets 0, 72, ... 288, evenly spaced
        // around the circle.
        for (int i = 0; i < 5; ++i) {
            bobPhases[i] = i * 72;
        }
    }

    /**
     * Perspective projection centred at (88, 104). A transformed z of 0 divides by zero. A new
     * 4-float buffer is allocated on every call.
     */
    private static void projectPoint(float posX, float posY, float posZ, float[] outputCoord) {
        float[] lastMVPmatrix = worldToCamera;
        float[] tempRes = new float[4];

        tempRes[0] = posX;
        tempRes[1] = posY;
        tempRes[2] = posZ;
        tempRes[3] = 1;

        transformVector(tempRes, lastMVPmatrix, tempRes, false);

        outputCoord[0] = ((tempRes[0] * focalX / tempRes[2]) + (176 / 2.0f));
        outputCoord[1] = ((tempRes[1] * focalY / tempRes[2]) + (208 / 2.0f));
    }

    // rotation by angle degrees around the axis (posX, posY, posZ)
    private static void buildRotation(float angle, float posX, float posY, float posZ, float[] resMat, float[] nextMat) {
        float[] tempRotMat = new float[16];
        float cosTerm = 1 - (float) java.lang.Math.cos(angle * 0.01745328f);
        float sinTerm = (float) java.lang.Math.sin(angle * 0.01745328f);
        float cosAngle = (float) java.lang.Math.cos(angle * 0.01745328f);

        tempRotMat[0] = (posX) * (posX) * cosTerm + cosAngle;
        tempRotMat[1] = (posX) * (posY) * cosTerm - (posZ) * sinTerm;
        tempRotMat[2] = (posX) * (posZ) * cosTerm + (posY) * sinTerm;
        tempRotMat[3] = 0;

        tempRotMat[4] = (posY) * (posX) * cosTerm + (posZ) * sinTerm;
        tempRotMat[5] = (posY) * (posY) * cosTerm + cosAngle;
        tempRotMat[6] = (posY) * (posZ) * cosTerm - (posX) * sinTerm;
        tempRotMat[7] = 0;

        tempRotMat[8] = (posX) * (posZ) * cosTerm - (posY) * sinTerm;
        tempRotMat[9] = (posY) * (posZ) * cosTerm + (posX) * sinTerm;
        tempRotMat[10] = (posZ) * (posZ) * cosTerm + cosAngle;
        tempRotMat[11] = 0;

        tempRotMat[12] = 0;
        tempRotMat[13] = 0;
        tempRotMat[14] = 0;
        tempRotMat[15] = 1;

        multiply(resMat, tempRotMat, nextMat);
    }

    /**
     * Builds a row-major translation with the offset in elements 3, 7 and 11 and multiplies it on
     * the right of matrix. result may be matrix itself, because multiply buffers the product.
     */
    private static void translate(float x, float y, float z, float[] matrix, float[] result) {
        float[] translation;
        (translation = new float[16])[0] = 1.0F;
        translation[1] = 0.0F;
        translation[2] = 0.0F;
        translation[3] = x;
        translation[4] = 0.0F;
        translation[5] = 1.0F;
        translation[6] = 0.0F;
        translation[7] = y;
        translation[8] = 0.0F;
        translation[9] = 0.0F;
        translation[10] = 1.0F;
        translation[11] = z;
        translation[12] = 0.0F;
        translation[13] = 0.0F;
        translation[14] = 0.0F;
        translation[15] = 1.0F;
        multiply(matrix, translation, result);
    }

    /**
     * Multiplies two 4x4 row-major matrices; the result may be one of the inputs.
     */
    private static void multiply(float[] left, float[] right, float[] result) {
        float[] product;
        (product = new float[16])[0] = left[0] * right[0] + left[1] * right[4] + left[2] * right[8] + left[3] * right[12];
        product[1] = left[0] * right[1] + left[1] * right[5] + left[2] * right[9] + left[3] * right[13];
        product[2] = left[0] * right[2] + left[1] * right[6] + left[2] * right[10] + left[3] * right[14];
        product[3] = left[0] * right[3] + left[1] * right[7] + left[2] * right[11] + left[3] * right[15];
        product[4] = left[4] * right[0] + left[5] * right[4] + left[6] * right[8] + left[7] * right[12];
        product[5] = left[4] * right[1] + left[5] * right[5] + left[6] * right[9] + left[7] * right[13];
        product[6] = left[4] * right[2] + left[5] * right[6] + left[6] * right[10] + left[7] * right[14];
        product[7] = left[4] * right[3] + left[5] * right[7] + left[6] * right[11] + left[7] * right[15];
        product[8] = left[8] * right[0] + left[9] * right[4] + left[10] * right[8] + left[11] * right[12];
        product[9] = left[8] * right[1] + left[9] * right[5] + left[10] * right[9] + left[11] * right[13];
        product[10] = left[8] * right[2] + left[9] * right[6] + left[10] * right[10] + left[11] * right[14];
        product[11] = left[8] * right[3] + left[9] * right[7] + left[10] * right[11] + left[11] * right[15];
        product[12] = left[12] * right[0] + left[13] * right[4] + left[14] * right[8] + left[15] * right[12];
        product[13] = left[12] * right[1] + left[13] * right[5] + left[14] * right[9] + left[15] * right[13];
        product[14] = left[12] * right[2] + left[13] * right[6] + left[14] * right[10] + left[15] * right[14];
        product[15] = left[12] * right[3] + left[13] * right[7] + left[14] * right[11] + left[15] * right[15];
        for (int i = 0; i < 16; i++) {
            result[i] = product[i];
        }
    }

    private static void setIdentity(float[] matrix) {
        matrix[0] = 1.0F;
        matrix[1] = 0.0F;
        matrix[2] = 0.0F;
        matrix[3] = 0.0F;
        matrix[4] = 0.0F;
        matrix[5] = 1.0F;
        matrix[6] = 0.0F;
        matrix[7] = 0.0F;
        matrix[8] = 0.0F;
        matrix[9] = 0.0F;
        matrix[10] = 1.0F;
        matrix[11] = 0.0F;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
    }

    /**
     * The first argument is read only for its first four entries, and the second as a 4x4
     * row-major matrix. With the flag set, the output is that row times the matrix (column sums);
     * otherwise it is the matrix times it as a column (row sums). The output is written only after
     * all four sums, so it may share an array with either input.
     */
    private static void transformVector(float[] matrix, float[] vector_in, float[] vector_out, boolean ensure_standardized) {
        double[] tempVector = new double[4];
        if (ensure_standardized) {
            tempVector[0] = (matrix[0] * vector_in[0]) + (matrix[1] * vector_in[4]) + (matrix[2] * vector_in[8]) + (matrix[3] * vector_in[12]);
            tempVector[1] = (matrix[0] * vector_in[1]) + (matrix[1] * vector_in[5]) + (matrix[2] * vector_in[9]) + (matrix[3] * vector_in[13]);
            tempVector[2] = (matrix[0] * vector_in[2]) + (matrix[1] * vector_in[6]) + (matrix[2] * vector_in[10]) + (matrix[3] * vector_in[14]);
            tempVector[3] = (matrix[0] * vector_in[3]) + (matrix[1] * vector_in[7]) + (matrix[2] * vector_in[11]) + (matrix[3] * vector_in[15]);
        } else {
            tempVector[0] = (matrix[0] * vector_in[0]) + (matrix[1] * vector_in[1]) + (matrix[2] * vector_in[2]) + (matrix[3] * vector_in[3]);
            tempVector[1] = (matrix[0] * vector_in[4]) + (matrix[1] * vector_in[5]) + (matrix[2] * vector_in[6]) + (matrix[3] * vector_in[7]);
            tempVector[2] = (matrix[0] * vector_in[8]) + (matrix[1] * vector_in[9]) + (matrix[2] * vector_in[10]) + (matrix[3] * vector_in[11]);
            tempVector[3] = (matrix[0] * vector_in[12]) + (matrix[1] * vector_in[13]) + (matrix[2] * vector_in[14]) + (matrix[3] * vector_in[15]);
        }

        vector_out[0] = (float) tempVector[0];
        vector_out[1] = (float) tempVector[1];
        vector_out[2] = (float) tempVector[2];
        vector_out[3] = (float) tempVector[3];
    }

    private static void loadLevel(byte[] data) {
        int mapWidth = data[0] & 0xFF;
        int mapHeight = data[1] & 0xFF;

        // Four header bytes, with width and height in the first two, are followed by one flag byte
        // per tile. Extra tile entries start right after those.
        int i = 4 + mapWidth * mapHeight;

        // Dropping the old grid and collecting before allocating keeps two grids from being held
        // at once.
        tileGrid = null;
        System.gc();
        tileGrid = new int[mapWidth][mapHeight][6];

        int x = 0;
        int y = 0;
        // tiles are read diagonal by diagonal
        int k = 0;
        while (k < mapWidth) {
            int j = 0;
            for (int l = k; j < mapHeight && l >= 0; l--) {
                // Extra entries after the flag bytes are consumed in this diagonal visiting order,
                // so level data must store them in the same order. For a 3 by 3 map the (j, l)
                // order is (0,0), (0,1), (1,0), (0,2), (1,1), (2,0), and then the second loop
                // gives (1,2), (2,1), (2,2).
                i = readTile(data, j, l, 4 + l * mapWidth + j, i);

                j++;
            }

            k++;
        }
        k = 1;
        while (k < mapHeight) {
            int j = k;
            for (int l = mapWidth - 1; j < mapHeight && l >= 0; l--) {
                i = readTile(data, j, l, 4 + l * mapWidth + j, i);

                j++;
            }

            k++;
        }

        initTileObjects();
    }

    /**
     * Reads the flags of the given tile from the level data and, for a tile with extra entries,
     * consumes those entries; returns the read position after them.
     */
    private static int readTile(byte[] inputStream, int x, int y, int pos, int currentInputStreamPosition) {
        // Any read or index failure is swallowed and the position reached so far is returned,
        // leaving this tile partly filled.
        try {
            // Flag byte layout: bits 0-2 go to entry 3, bits 4-6 to entry 1, and bit 7 marks a
            // tile with extra entries. Masking after the shift removes the byte's sign extension.
            tileGrid[x][y][3] = inputStream[pos] & 7;
            tileGrid[x][y][1] = inputStream[pos] >> 4 & 7;
            tileGrid[x][y][2] = 0;

            if ((inputStream[pos] & 128) == 0) {
                tileGrid[x][y][0] = 0;
            } else {
                tileGrid[x][y][0] = -1;

                // Extra entries run until one with bit 7 set. Only type 3 (bits 4-6) is used: its
                // low nibble indexes tileAngles, and that nibble minus one is stored in entry 3,
                // so nibble 0 gives -1. A tile whose entries hold no type 3 keeps entry 0 at -1.
                do {
                    switch (inputStream[currentInputStreamPosition] >> 4 & 7) {
                        case 3:
                            tileGrid[x][y][2] = tileAngles[inputStream[currentInputStreamPosition] & 15];
                            tileGrid[x][y][0] = 3;
                            tileGrid[x][y][3] = (inputStream[currentInputStreamPosition] & 15) - 1;
                            break;
                    }

                    currentInputStreamPosition++;
                } while ((inputStream[currentInputStreamPosition - 1] & 128) == 0);
            }
        } catch (Exception e) {
        }

        return currentInputStreamPosition;
    }

    private static void initTileObjects() {
        updateObjectPositions();

        objectCount = 0;
        obstacleRecords = null;
        // Holds at most 45 type-3 tiles; more within the mapWidth by mapHeight area would overflow
        // the array.
        obstacleRecords = new float[45][5];

        float x = courseOrigin[0];
        float y = courseOrigin[1];
        // Cells are 110 units apart and centred on the origin. For mapWidth 5, minX is -220; for
        // mapHeight 3, maxY is 110.
        int minX = -((mapWidth - 1) * 110) / 2;
        int maxY = (mapHeight - 1) * 110 / 2;

        for (int i = 0; i < 50; i++) {
            courseBounds[i][0] = 0.0F;
            courseBounds[i][1] = minX;
            courseBounds[i][2] = maxY;
            courseBounds[i][3] = 0.0F;
        }

        roomOffset = null;
        roomOffset = new float[3];
        roomOffset[0] = -1500.0F;
        roomOffset[1] = 1500.0F;
        roomOffset[2] = 0.0F;

        // Scans mapWidth columns by mapHeight rows, which must not exceed the loaded map's width
        // and height. x moves 110 right per column and returns to the row start; y moves 110 down
        // per row.
        for (int jx = 0; jx < mapHeight; jx++) {
            for (int ix = 0; ix < mapWidth; ix++) {
                if (tileGrid[ix][jx][0] != 0 || tileGrid[ix][jx][3] >= 7) {
                    switch (tileGrid[ix][jx][0]) {
                        case 3:
                            obstacleRecords[objectCount][0] = (float) x;
                            obstacleRecords[objectCount][1] = (float) y;
                            obstacleRecords[objectCount][2] = (float) (tileGrid[ix][jx][1] * 50);
                            obstacleRecords[objectCount][3] = (float) tileGrid[ix][jx][2];
                            obstacleRecords[objectCount][4] = (float) tileGrid[ix][jx][3];
                            objectCount++;
                            break;
                    }
                }

                x += 110.0F;
            }

            y -= 110.0F;
            x = x - (float) (110 * mapWidth);
        }
    }

    private static void updateCamera(float relativePositionX, float relativePositionY, float relativePositionZ) {
        pitchStep = 2.5F;
        yawStep = 2.5F;
        applyPreset: {
            modeSwitch: switch (golfState) {
                case 1:
                case 2:
                    cameraSet = 0;
                    cameraStep = 0;
                    cameraDistance = 2000.0F;
                    cameraYaw = 0.0F;
                    cameraPitch = 45.0F;
                    break;
                case 4:
                    cameraSet = 0;
                    cameraStep = 0;
                    cameraDistance = 2000.0F;
                    cameraYaw += 1.0F;
                    if (cameraYaw > 359.0F) {
                        cameraYaw -= 360.0F;
                    }

                    if (cameraYaw < 0.0F) {
                        cameraYaw += 360.0F;
                    }

                    cameraPitch = 55.0F;
                    break;
                case 16:
                    switch (playPhase) {
                        case 4:
                            cameraSet = 1;
                            cameraStep = nearestNode;
                            resetCamera = true;
                            followTarget = true;
                            // Only this sub-mode and 1048576 set smoothing; every other mode keeps
                            // the last value. It is the divisor for all easing below, so it must
                            // be nonzero by then.
                            smoothing = 35.0F;
                            break;
                        case 64:
                            cameraSet = 0;
                            cameraStep = 0;
                            cameraDistance = 1350.0F;
                            cameraYaw = heading;
                            if (cameraYaw > 359.0F) {
                                cameraYaw -= 360.0F;
                            }

                            if (cameraYaw < 0.0F) {
                                cameraYaw += 360.0F;
                            }

                            cameraPitch = 65.0F;
                            relativePositionX = anchorPos[0];
                            relativePositionY = anchorPos[1];
                            relativePositionZ = anchorPos[2] + 200.0F;
                            // Breaking out of modeSwitch rather than the inner switch sends this
                            // sub-mode on to the shared preset write below. Unlike the other
                            // playPhase cases, its pitch, yaw and distance land in
                            // cameraKeyframes[0][0], and resetCamera is set.
                            break modeSwitch;
                        case 1048576:
                            cameraSet = 0;
                            cameraStep = 0;
                            cameraDistance = 2000.0F;
                            cameraYaw = 0.0F;
                            cameraPitch = 30.0F;
                            relativePositionX = freeLookPos[0];
                            relativePositionY = freeLookPos[1];
                            relativePositionZ = freeLookPos[2] + 200.0F;
                            cameraKeyframes[0][0][7] = cameraPitch;
                            cameraKeyframes[0][0][8] = cameraYaw;
                            cameraKeyframes[0][0][9] = cameraDistance;
                            resetCamera = false;
                            followTarget = false;
                            smoothing = 5.0F;
                            break;
                        default: {
                            cameraSet = 0;
                            cameraStep = 0;
                            cameraDistance = 1750.0F;
                            // ballState[37] is in 1/512 turns and is
                            // converted with integer division. A value of 128 gives 90, so yaw is
                            // 360, wrapped to 0; a value of 0 gives 450, wrapped to 90. Only one
                            // turn is ever removed.
                            cameraYaw = 360 - ballState[37] * 360 / 512 + 90;
                            if (cameraYaw > 359.0F) {
                                cameraYaw -= 360.0F;
                            }

                            float[] position;
                            setCameraPosition(position = new float[3], relativePositionX, relativePositionY, relativePositionZ);
                            relativePositionX = position[0];
                            relativePositionY = position[1];
                            relativePositionZ = position[2];
                            cameraKeyframes[0][0][7] = cameraPitch;
                            // The offsets are added after the heading is computed. The wrap
                            // corrects only one turn either way, and zoomOffset is also folded
                            // into cameraDistance itself.
                            cameraKeyframes[0][0][8] = cameraYaw + yawOffset;
                            if (cameraKeyframes[0][0][8] < 0.0F) {
                                cameraKeyframes[0][0][8] += 360.0F;
                            } else if (cameraKeyframes[0][0][8] >= 360.0F) {
                                cameraKeyframes[0][0][8] -= 360.0F;
                            }

                            cameraKeyframes[0][0][9] = cameraDistance += zoomOffset;
                            resetCamera = true;
                            followTarget = false;
                            break;
                        }
                    }
                    // these modes set up the camera preset themselves
                    break applyPreset;
                case 32:
                case 33554432:
                    cameraSet = 0;
                    cameraStep = 0;
                    cameraDistance = 1350.0F;
                    cameraYaw = heading;
                    if (cameraYaw > 359.0F) {
                        cameraYaw -= 360.0F;
                    }

                    if (cameraYaw < 0.0F) {
                        cameraYaw += 360.0F;
                    }

                    cameraPitch = 65.0F;
                    relativePositionX = anchorPos[0];
                    relativePositionY = anchorPos[1];
                    relativePositionZ = anchorPos[2] + 200.0F;
                    break;
                default:
                    cameraSet = 0;
                    cameraStep = 0;
                    cameraDistance = 2000.0F;
                    cameraYaw = 360 - ballState[37] * 360 / 512 + 90;
                    if (cameraYaw > 359.0F) {
                        cameraYaw -= 360.0F;
                    }
                    break;
            }

            cameraKeyframes[0][0][7] = cameraPitch;
            cameraKeyframes[0][0][8] = cameraYaw;
            cameraKeyframes[0][0][9] = cameraDistance;
            resetCamera = true;
            followTarget = false;
        }

        if (cooldown > 0) {
            cooldown--;
            if (lastCameraStep != cameraStep && lastCameraSet == cameraSet) {
            }
        } else if (autoSelectCamera) {
            // The nearest node is picked only once cooldown has run out. It becomes the camera
            // index the next time playPhase is 4.
            nearestNode = findNearestPathNode(ballPos[0], ballPos[1], 1, 0, 3);
        }

        // When moving from a type-0 preset to a type-2 preset, the eased target is seeded from
        // copyCameraVector. The blend then starts from the current view rather than the old follow
        // target.
        if ((cameraStep != prevCameraStep || cameraSet != lastCameraSet)
                && (int) cameraKeyframes[lastCameraSet][prevCameraStep][0] == 0
                && (int) cameraKeyframes[cameraSet][cameraStep][0] == 2) {
            float[] vect = copyCameraVector();
            prevCameraPos[0] = vect[0];
            prevCameraPos[1] = vect[1];
            prevCameraPos[2] = vect[2];
        }

        prevCameraStep = cameraStep;

        float[] angles;
        // Preset types: 0 follows the given position with the stored pitch, yaw and distance in
        // entries 7-9. Type 1 looks from entries 1-3 at the fixed point in entries 4-6. Type 2
        // aims from entries 1-3 at the given position, then uses entries 1-3 as the target.
        // Coordinates are truncated to whole units before the angles are worked out. Other types
        // leave the target as it was.
        switch ((int) cameraKeyframes[cameraSet][cameraStep][0]) {
            case 0:
                cameraPos[0] = relativePositionX;
                cameraPos[1] = relativePositionY;
                cameraPos[2] = relativePositionZ;
                cameraPitch = cameraKeyframes[cameraSet][cameraStep][7];
                cameraYaw = cameraKeyframes[cameraSet][cameraStep][8];
                cameraDistance = cameraKeyframes[cameraSet][cameraStep][9];
                break;
            case 1:
                cameraPos[0] = cameraKeyframes[cameraSet][cameraStep][4];
                cameraPos[1] = cameraKeyframes[cameraSet][cameraStep][5];
                cameraPos[2] = cameraKeyframes[cameraSet][cameraStep][6];
                angles = computeHeadingAndDistance((float) (int) cameraKeyframes[cameraSet][cameraStep][1], (float) (int) cameraKeyframes[cameraSet][cameraStep][2], (float) (int) cameraKeyframes[cameraSet][cameraStep][3], (float) (int) cameraPos[0], (float) (int) cameraPos[1], (float) (int) cameraPos[2]);
                cameraPitch = angles[0];
                cameraYaw = angles[1];
                cameraDistance = angles[2];
                break;
            case 2:
                cameraPos[0] = relativePositionX;
                cameraPos[1] = relativePositionY;
                cameraPos[2] = relativePositionZ;
                angles = computeHeadingAndDistance((float) (int) cameraKeyframes[cameraSet][cameraStep][1], (float) (int) cameraKeyframes[cameraSet][cameraStep][2], (float) (int) cameraKeyframes[cameraSet][cameraStep][3], (float) (int) cameraPos[0], (float) (int) cameraPos[1], (float) (int) cameraPos[2]);
                cameraPitch = angles[0];
                cameraYaw = angles[1];
                cameraDistance = angles[2];
                cameraPos[0] = cameraKeyframes[cameraSet][cameraStep][1];
                cameraPos[1] = cameraKeyframes[cameraSet][cameraStep][2];
                cameraPos[2] = cameraKeyframes[cameraSet][cameraStep][3];
                break;
            default:
                break;
        }

        // A reset snaps the eased state to the new values, so the first frame does not ease from
        // stale ones.
        if (resetCamera) {
            prevCameraPos[0] = cameraPos[0];
            prevCameraPos[1] = cameraPos[1];
            prevCameraPos[2] = cameraPos[2];
            prevPitch = cameraPitch;
            prevYaw = cameraYaw;
            prevDistance = cameraDistance;
            resetCamera = false;
        }

        // Each axis covers 1/smoothing of the remaining gap per frame. With smoothing 5, a
        // 100-unit gap closes by 20, then by 16.
        if (cameraPos[0] != prevCameraPos[0]) {
            cameraPos[0] = prevCameraPos[0] + (cameraPos[0] - prevCameraPos[0]) / smoothing;
        }

        if (cameraPos[1] != prevCameraPos[1]) {
            cameraPos[1] = prevCameraPos[1] + (cameraPos[1] - prevCameraPos[1]) / smoothing;
        }

        if (cameraPos[2] != prevCameraPos[2]) {
            cameraPos[2] = prevCameraPos[2] + (cameraPos[2] - prevCameraPos[2]) / smoothing;
        }

        float deltaAngle;
        int direction;
        // Tracking overwrites the previous angles too, so the step limits below do not slow this
        // frame's turn.
        if (followTarget) {
            angles = computeHeadingAndDistance((float) (int) cameraPos[0], (float) (int) cameraPos[1], (float) (int) cameraPos[2], (float) (int) relativePositionX, (float) (int) relativePositionY, (float) (int) relativePositionZ);
            cameraPitch = angles[0];
            cameraYaw = angles[1];
            cameraDistance = angles[2];
            prevPitch = cameraPitch;
            prevYaw = cameraYaw;
            prevDistance = cameraDistance;
        }

        if (prevDistance != cameraDistance) {
            cameraDistance = prevDistance + (cameraDistance - prevDistance) / smoothing;
        }

        // turn the yaw towards its target by at most two steps per frame, the short way round
        if (prevYaw != cameraYaw) {
            deltaAngle = cameraYaw - prevYaw;
            direction = 0;
            // Direction 1 turns upward; it is chosen for a gap in (0, 180) or below -180. From 350
            // to 10 the gap is -340, so yaw rises by 5 (two steps) to 355. A gap of at most
            // yawStep is taken whole.
            if (deltaAngle < 0.0F) {
                deltaAngle = -deltaAngle;
                if (deltaAngle > 180.0F) {
                    direction = 1;
                }
            } else if (deltaAngle < 180.0F) {
                direction = 1;
            }

            if (!(deltaAngle <= yawStep)) {
                float adjustment = yawStep;
                if (deltaAngle > adjustment * 2.0F) {
                    adjustment *= 2.0F;
                }

                if (direction == 1) {
                    cameraYaw = prevYaw + adjustment;
                } else {
                    cameraYaw = prevYaw - adjustment;
                }

                if (cameraYaw >= 360.0F) {
                    cameraYaw -= 360.0F;
                } else if (cameraYaw < 0.0F) {
                    cameraYaw += 360.0F;
                }
            }
        }

        // Pitch uses the same limited step, but wraps above 359 rather than at 360.
        if (prevPitch != cameraPitch) {
            deltaAngle = cameraPitch - prevPitch;
            direction = 0;
            if (deltaAngle < 0.0F) {
                deltaAngle = -deltaAngle;
                if (deltaAngle > 180.0F) {
                    direction = 1;
                }
            } else if (deltaAngle < 180.0F) {
                direction = 1;
            }

            if (!(deltaAngle <= pitchStep)) {
                float adjustment = pitchStep;
                if (deltaAngle > adjustment * 2.0F) {
                    adjustment *= 2.0F;
                }

                if (direction == 1) {
                    cameraPitch = prevPitch + adjustment;
                } else {
                    cameraPitch = prevPitch - adjustment;
                }

                if (cameraPitch > 359.0F) {
                    cameraPitch -= 360.0F;
                } else if (cameraPitch < 0.0F) {
                    cameraPitch += 360.0F;
                }
            }
        }

        // The values reached this frame become the starting point for next frame's easing.
        prevCameraPos[0] = cameraPos[0];
        prevCameraPos[1] = cameraPos[1];
        prevCameraPos[2] = cameraPos[2];
        prevDistance = cameraDistance;
        prevYaw = cameraYaw;
        prevPitch = cameraPitch;
        lastCameraStep = cameraStep;
        lastCameraSet = cameraSet;
    }

    private static void renderScene(Graphics graphics) {
        updateObjectPositions();
        updateCamera(ballPos[0], ballPos[1], ballPos[2]);
        // On the first frame of mode 32 the clip frame is reset. The clip follows
        // GameData.values[172], and the chosen clip's start and end are copied only when animStart
        // is not already that clip's start.
        if (golfState == 32) {
            if (!animating) {
                animFrame = 0;
            }

            animating = true;
            if (GameData.values[172] == 1) {
                animMode = 1;
                if (animStart != goodClipStart) {
                    animEnd = goodClipEnd;
                    animStart = goodClipStart;
                    animFrame = animStart;
                }
            } else {
                animMode = 2;
                if (animStart != poorClipStart) {
                    animEnd = poorClipEnd;
                    animStart = poorClipStart;
                    animFrame = animStart;
                }
            }
        }

        // playPhase 2 skips drawing the scene and the markers.
        switch (playPhase) {
            case 2:
                break;
            default:
                renderFrame(graphics);
                float[] pos = new float[3];
                float[] screenPos = new float[4];

                // each marker has four entries: height level, value, packed grid position, unused
                for (int i = 0; i < scorePopupLength; i += 4) {
                    // The grid position packs the column in the low byte and the row in the high
                    // byte, sign-extended by the shift. Multiplying by 655360 gives 16.16 fixed
                    // point at 10 per cell, and the factor 11 below makes 110 units per cell.
                    // Column 3 becomes 1966080, then 30.0, then 330 units.
                    int y2 = (scorePopups[i + 2] & 0xFF) * 655360;
                    int distance = (scorePopups[i + 2] >> 8) * 655360;
                    pos[0] = courseOrigin[0] + y2 / 65536.0F * 11.0F;
                    pos[1] = courseOrigin[1] - distance / 65536.0F * 11.0F;
                    // terrainHeight is scaled back from the same fixed point. Level 22 adds
                    // nothing, and each level below it raises the point by 10 units.
                    pos[2] = courseOrigin[2] + (terrainHeight(y2, distance) / 65536.0F + (22 - scorePopups[i + 0]) * 1) * 10.0F;
                    GameData.graphics = graphics;
                    if (scorePopups[i + 1] >= 0) {
                        projectPoint(pos[0], pos[1], pos[2], screenPos);
                        int length;
                        // formatNumber fills numberChars and returns its length. The digits are
                        // shifted right one place to put '+' in front, so numberChars needs room
                        // for one more character.
                        for (int k = length = GameData.formatNumber(scorePopups[i + 1], 3, 0); k > 0; k--) {
                            GameData.textBuffer[k] = GameData.textBuffer[k - 1];
                        }

                        GameData.textBuffer[0] = '+';
                        length++;
                        GameData.drawChars((int) screenPos[0], (int) screenPos[1], 2, GameData.textBuffer, 0, length, 0, 33);
                    } else {
                        // Negative values are labels drawn 150 units higher. -1, -2 and anything
                        // below -5 are loaded texts; -3 to -5 are the countdown digits 3, 2, 1.
                        projectPoint(pos[0], pos[1], pos[2] + 150.0F, screenPos);
                        int length;
                        if (scorePopups[i + 1] == -1) {
                            length = GameData.loadText(GameData.textChars, 0, 37, 0);
                        } else if (scorePopups[i + 1] == -2) {
                            length = GameData.loadText(GameData.textChars, 0, 40, 0);
                        } else if (scorePopups[i + 1] == -3) {
                            length = 1;
                            GameData.textChars[0] = '3';
                        } else if (scorePopups[i + 1] == -4) {
                            length = 1;
                            GameData.textChars[0] = '2';
                        } else if (scorePopups[i + 1] == -5) {
                            length = 1;
                            GameData.textChars[0] = '1';
                        } else {
                            length = GameData.loadText(GameData.textChars, 0, 44, 0);
                        }

                        GameData.drawChars((int) screenPos[0], (int) screenPos[1], 2, GameData.textChars, 0, length, 0, 33);
                    }
                }
                break;
        }

        animTick++;
        // This acts as a modulo only if animMask is one less than a power of two; with 7, the
        // counter runs 0 to 7.
        animTick &= animMask;
        // Three degrees per frame, so one turn takes 120 frames.
        spin += 3.0F;
        if (spin >= 360.0F) {
            spin -= 360.0F;
        }

        // Each height swings between 25 and 125 around 75, and 36 degrees per frame gives a cycle
        // every 10 frames. The constant converts degrees to radians.
        for (int i = 0; i < 5; i++) {
            bobOffsets[i] = 75.0F;
            bobOffsets[i] += (float) Math.sin(bobPhases[i] * 0.01745328F) * 50.0F;
            bobPhases[i] += 36.0F;
            if (bobPhases[i] >= 360.0F) {
                bobPhases[i] -= 360.0F;
            }
        }
    }

    private static void updateObjectPositions() {
        // Centres the grid on the origin at 110 units per tile, then shifts by half a tile so
        // courseOrigin is the centre of tile (0, 0). For mapWidth 10: x = -550 + 55 = -495 and y =
        // 550 - 55 = 495. Grid y runs opposite to world y, hence the subtraction below.
        courseOrigin[0] = -(mapWidth * 110) / 2;
        courseOrigin[1] = mapWidth * 110 / 2;
        courseOrigin[0] += 55.0F;
        courseOrigin[1] -= 55.0F;
        courseOrigin[2] = 0.0F;
        // Positions are 16.16 fixed point. x and y scale by 11 world units per unit and z by 10.
        // Example: ballState[0] = 5 << 16 gives 55 units, half a tile. The ball is then lifted 5
        // units.
        ballPos[0] = courseOrigin[0] + ballState[0] / 65536.0F * 11.0F;
        ballPos[1] = courseOrigin[1] - ballState[1] / 65536.0F * 11.0F;
        ballPos[2] = courseOrigin[2] + ballState[2] / 65536.0F * 10.0F;
        ballPos[2] += 5.0F;
        // This point shares the ball's x and y, but its height comes from terrainHeight rather
        // than the ball's own z.
        int height = terrainHeight(ballState[0], ballState[1]);
        ballGroundPos[0] = ballPos[0];
        ballGroundPos[1] = ballPos[1];
        ballGroundPos[2] = height / 65536.0F * 10.0F;
        ballGroundPos[2] += 0.0F;
        // Slots 33–35 use the same scaling as slots 0–2.
        holePos[0] = courseOrigin[0] + ballState[33] / 65536.0F * 11.0F;
        holePos[1] = courseOrigin[1] - ballState[34] / 65536.0F * 11.0F;
        holePos[2] = courseOrigin[2] + ballState[35] / 65536.0F * 10.0F;
    }

    private static float sampleHeight(int x, int y) {
        // Uses the same height scale as updateObjectPositions.
        return courseOrigin[2] + terrainHeight(x, y) / 65536.0F * 10.0F + 0.0F;
    }

    /**
     * Returns the keyframe in [fromIndex, toIndex] (inclusive) nearest to (x, y) in the plane, or
     * 0 if the range is empty. Keyframe fields 1 and 2 hold x and y. Each squared term is cast to
     * int separately before the two are added.
     */
    private static int findNearestPathNode(float x, float y, int level, int fromIndex, int toIndex) {
        int bestDist = 999999999;
        int bestIndex = 0;
        for(int index = fromIndex; index <= toIndex; ++index) {
            int dist;
            if((dist = (int)((cameraKeyframes[level][index][1] - x) * (cameraKeyframes[level][index][1] - x))
               + (int)((cameraKeyframes[level][index][2] - y) * (cameraKeyframes[level][index][2] - y))) < bestDist) {
                bestDist = dist;
                bestIndex = index;
            }
        }

        // Any marker whose aim point lies within 440 units (193600 = 440²) overrides the
        // nearest-node choice. Keyframe 4 of this level is rewritten in place and returned, even
        // when 4 lies outside the searched range. Later markers win over earlier ones.
        for(int index = 0; index < cabinetCount; ++index) {
            int tileIndex = cabinets[index][2] * mapWidth + cabinets[index][1];
            // The low three bits of the tile flags, 0–7, set the height of the rewritten keyframe:
            // 600 plus 50 per step, so 600–950.
            int tileLevel = tileFlags[tileIndex] >> 0 & 7;
            float heading = 0.0F;
            switch(cabinets[index][0]) {
                case 1:
                    heading = 180.0F;
                    break;
                case 2:
                    heading = 90.0F;
                    break;
            }

            // The marker sits one tile (110 units) past the tile's position in both axes. The aim
            // point lies 330 units, three tiles, along the heading, and the keyframe goes 800
            // units to the side at heading + 90. 0.01745328 converts degrees to radians.
            float markX = courseOrigin[0] + cabinets[index][1] * 110 + 110;
            float markY = courseOrigin[1] - cabinets[index][2] * 110 + -110;
            float range = 330.0F;
            float offX = (float)Math.sin(heading * 0.01745328F) * range;
            float offY = (float)Math.cos(heading * 0.01745328F) * range;
            float endX = markX + offX;
            float endY = markY + offY;
            if((int)((endX - x) * (endX - x)) + (int)((endY - y) * (endY - y)) < 193600) {
                bestIndex = 4;
                float sideX = (float)Math.sin((heading + 90.0F) * 0.01745328F) * 800.0F;
                float sideY = (float)Math.cos((heading + 90.0F) * 0.01745328F) * 800.0F;
                cameraKeyframes[level][4][1] = endX + sideX;
                cameraKeyframes[level][4][2] = endY + sideY;
                cameraKeyframes[level][4][3] = tileLevel * 50 + 600;
            }
        }

        return bestIndex;
    }

    /**
     * Returns pitch and heading in degrees, plus the straight-line distance. Both lookup inputs
     * are truncated to int, so differences under one unit read as zero.
     */
    private static float[] computeHeadingAndDistance(float originX, float originY, float originZ, float targetX, float targetY, float targetZ) {
        float[] result = new float[3];
        int[] delta = new int[2];
        delta[0] = (int)(targetX - originX);
        delta[1] = (int)(targetY - originY);
        result[1] = (float)atan2Lookup(delta[0], delta[1]);
        // Converts 1024ths of a turn to degrees: 256 becomes 90.
        result[1] = result[1] * 360.0F / 1024.0F;
        float pad = 0.0F;
        float planarDist;
        delta[0] = (int)(planarDist = (float)Math.sqrt((targetX - originX) * (targetX - originX) + (targetY - originY) * (targetY - originY)));
        delta[1] = (int)(originZ - targetZ);
        result[0] = (float)atan2Lookup(delta[0], delta[1]);
        result[0] = result[0] * 360.0F / 1024.0F;
        result[2] = (originZ - targetZ) * (originZ - targetZ) + planarDist * planarDist;
        result[2] = (float)Math.sqrt((double)result[2]);
        // The heading is mirrored and wrapped into [0, 360). A lookup of 0 gives 360 here, which
        // the modulo turns back into 0.
        result[1] = 360.0F - result[1];
        if(result[1] < 0.0F) {
            result[1] += 360.0F;
        }

        result[1] %= 360.0F;
        return result;
    }

    private static float[] copyCameraVector() {
        // Passes the homogeneous origin (0, 0, 0, 1) through cameraVector. The result is where
        // cameraVector maps the origin, with the fourth component dropped.
        float[] copy = new float[3];
        float[] source;
        transformVector(source = new float[]{0.0F,0.0F,0.0F,1.0F}, cameraVector, source, false);
        copy[0] = source[0];
        copy[1] = source[1];
        copy[2] = source[2];
        return copy;
    }

    // Fills 256 table entries, advancing the value by step wherever the bit stream has a set bit.
    private static void fillAngleTable(short[] bits, int initial, int offset, int step) {
        int value = initial;
        // Bits are read most significant first, starting at bits[16], so one call consumes words
        // 16 through 31. bits must hold at least 32 words, and atanTable at least offset + 256
        // entries. Stored values wrap to 0–1023, one full turn.
        int wordIndex = 16;
        int bitIndex = 15;

        for(int i = 0; i < 256; ++i) {
            atanTable[i + offset] = (short)(value & 1023);
            if((bits[wordIndex] & 1 << bitIndex) != 0) {
                value += step;
            }

            if(--bitIndex < 0) {
                bitIndex = 15;
                ++wordIndex;
            }
        }

    }

    // Table-based atan2; the result is in 1024ths of a full turn.
    private static int atan2Lookup(int dx, int dy) {
        // The sign bits pick the octant. 1024 marks a negative dx, 512 a negative dy, and 256 is
        // added when the axes are swapped so that the smaller component is divided by the larger.
        // This keeps (dx << 8) / dy within 0–255, so indices stay below 2048. Exact diagonals,
        // including (0, 0), read entry 2048, 2050, 2052 or 2054. Example: dx = 1, dy = 2 reads
        // entry 128.
        int quadrant = 0;
        if(dx < 0) {
            quadrant = 1024;
            dx = -dx;
        }

        if(dy < 0) {
            quadrant |= 512;
            dy = -dy;
        }

        short result;
        if(dx == dy) {
            result = atanTable[2048 + (quadrant >> 8)];
        } else {
            if(dy < dx) {
                quadrant |= 256;
                int swap = dx;
                dx = dy;
                dy = swap;
            }

            if(dy == 0) {
                result = atanTable[quadrant];
            } else {
                // Components must stay below 2^23 in magnitude, or the shift overflows.
                result = atanTable[(dx << 8) / dy + quadrant];
            }
        }

        return result;
    }

    private static int lookupSpeedClass(int speedType) {
        int speedClass = 0;
        switch(speedType) {
            case 2:
                speedClass = 2;
                break;
            case 3:
                speedClass = 2;
        }

        return speedClass;
    }

    private static int indexOfValue(int value) {
        int result = 0;

        for(int i = 0; i < hazardMeshIds.length; ++i) {
            if(hazardMeshIds[i] == value) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Items 60–62 shift two tiles, -220 in x and +220 in y. Every other type gets (0, 0). The
     * array starts zeroed, so -= gives exactly -220.
     */
    private static int[] offsetForItem(int itemType) {
        int[] offsets = new int[2];
        switch(itemType) {
            case 60:
            case 61:
            case 62:
                offsets[0] -= 220;
                offsets[1] += 220;
                break;
            default:
                offsets[0] = 0;
                offsets[1] = 0;
        }

        return offsets;
    }

    /**
     * swingPower is first clamped to 0.3–1.0. The target is swingRestStep scaled by (1 - power):
     * swingRestStep 100 at power 0.3 gives 70. While backswing is set, the step falls by 1 per call.
     * A step that would take it below 5 or below the target is undone, and backswing is cleared.
     * Otherwise the step climbs by 2 until it is capped at swingRestStep, which ends the animation
     * and resets animFrame.
     */
    private static int updateSwingStep() {
        if(swingPower < 0.3D) {
            swingPower = 0.3F;
        } else if(swingPower > 1.0F) {
            swingPower = 1.0F;
        }

        int targetStep = (int)((float)swingRestStep * (1.0F - swingPower));
        if(backswing) {
            --swingStep;
            if(swingStep < 5 || swingStep < targetStep) {
                ++swingStep;
                backswing = false;
            }
        } else {
            swingStep += 2;
            if(swingStep > swingRestStep) {
                swingStep = swingRestStep;
                animating = false;
                animFrame = 0;
            }
        }

        return swingStep;
    }

    /**
     * Places pos 400 units from (x, y) at cameraYaw degrees, with sin on x and cos on y, and raises it
     * by twice cameraPitch.
     */
    private static void setCameraPosition(float[] pos, float x, float y, float z) {
        float distance = 400.0F;
        float offsetX = (float)Math.sin(cameraYaw * 0.01745328F) * distance;
        float offsetY = (float)Math.cos(cameraYaw * 0.01745328F) * distance;
        pos[0] = x + offsetX;
        pos[1] = y + offsetY;
        pos[2] = z + cameraPitch * 2.0F;
    }

    /**
     * Stages 0–3 are separate calls, and each call runs only its own stage. assetsLoaded marks the
     * shared assets as loaded. Once stage 3 has set it, stages 0 and 1 skip their loads and only
     * reselect the per-level parts. Any exception ends the call with a printed message and leaves
     * the rest of that stage undone.
     */
    private static void loadLevelAssets(int level, int stage) {
        try {
            if(stage == 0) {
                System.gc();
                aimPoseSet = false;
                if(!assetsLoaded) {
                    initTables();
                    new Transform();
                    mainCamera = new Camera();
                    mainCamera.setPerspective(45.0F, 0.84615386F, 110.0F, 10000.0F);
                    cameraTransform = new Transform();
                    cameraTransform2 = new Transform();
                    background = new Background();
                    // Both clears are disabled, so this Background clears neither colour nor
                    // depth.
                    background.setColor(11206570);
                    background.setColorClearEnable(false);
                    background.setDepthClearEnable(false);
                    // 168 is PolygonMode.WINDING_CCW and 165 is SHADE_SMOOTH. The two modes differ
                    // only in perspective correction.
                    fillMode = new PolygonMode();
                    fillMode.setPerspectiveCorrectionEnable(true);
                    fillMode.setWinding(168);
                    fillMode.setShading(165);
                    polygonModeLine = new PolygonMode();
                    polygonModeLine.setPerspectiveCorrectionEnable(false);
                    polygonModeLine.setWinding(168);
                    polygonModeLine.setShading(165);
                    compositeBlend = new CompositingMode();
                    // 68 is CompositingMode.REPLACE in all three modes. Only depthOffBlend skips
                    // the depth test and depth writes.
                    compositeBlend.setBlending(68);
                    compositeBlend.setDepthWriteEnable(true);
                    compositeBlend.setDepthTestEnable(true);
                    depthOffBlend = new CompositingMode();
                    depthOffBlend.setBlending(68);
                    depthOffBlend.setDepthWriteEnable(false);
                    depthOffBlend.setDepthTestEnable(false);
                    alphaBlend = new CompositingMode();
                    alphaBlend.setBlending(68);
                    alphaBlend.setDepthWriteEnable(true);
                    alphaBlend.setDepthTestEnable(true);
                    hazardMeshes = null;
                    hazardMeshes = new Mesh[17];
                    loadAmusements();
                    loadCabinets();
                    loadThingsOnSticks();
                }

                animating = false;
            }

            if(stage == 1) {
                System.gc();
                int index = 0;
                if(!assetsLoaded) {
                    roomMeshesA = new Mesh[3];
                    roomMeshesB = new Mesh[3];
                    roomMeshesC = new Mesh[3];
                    loadSkybox(index);
                }

                // Levels below 10 use set 0, levels below 19 use set 1, and the rest use set 2.
                if(level < 10) {
                    roomMeshA = roomMeshesA[0];
                    roomMeshB = roomMeshesB[0];
                    roomMeshC = roomMeshesC[0];
                } else if(level < 19) {
                    roomMeshA = roomMeshesA[1];
                    roomMeshB = roomMeshesB[1];
                    roomMeshC = roomMeshesC[1];
                } else {
                    roomMeshA = roomMeshesA[2];
                    roomMeshB = roomMeshesB[2];
                    roomMeshC = roomMeshesC[2];
                }

                if(!assetsLoaded) {
                    animControllers = null;
                    System.gc();
                    animControllers = new AnimationController[3];
                    characterMeshes = new SkinnedMesh[3];
                    characterMeshesByLevel = new SkinnedMesh[4][1];
                    // 99 is Image2D.RGB, so any alpha in the PNG is dropped. The texture field is
                    // cleared once attached, because the Appearance holds its own reference.
                    Image image = Image.createImage("/characters.png");
                    Image2D image2D = new Image2D(99, image);
                    characterTexture = new Texture2D(image2D);
                    System.gc();
                    characterAppearance = new Appearance();
                    characterAppearance.setPolygonMode(polygonModeLine);
                    characterAppearance.setCompositingMode(alphaBlend);
                    characterAppearance.setTexture(0, characterTexture);
                    characterAppearance.setMaterial(null);
                    characterTexture = null;

                    for(int i = 0; i < 4; ++i) {
                        // Loads /ch01_swing.m3g through /ch04_swing.m3g one at a time. Each World
                        // is dropped and collected before the next to limit peak memory. Character
                        // numbers passed on are 1-based.
                        String basePath = new StringBuffer().append("/ch0").append(i + 1).toString();
                        String swingPath = new StringBuffer().append(basePath).append("_swing").toString();
                        loadedWorld = (World)Loader.load(new StringBuffer().append(swingPath).append(".m3g").toString())[0];
                        loadCharacterMesh(loadedWorld, i + 1, characterMeshesByLevel[i][0], 0);
                        loadedWorld = null;
                        System.gc();
                    }
                }

                // gameState[17] chooses the character, 0–3.
                characterMeshes[0] = characterMeshesByLevel[gameState[17]][0];
                if(!assetsLoaded) {
                    Image image = Image.createImage("/course.png");
                    Image2D image2D = new Image2D(99, image);
                    courseTexture = new Texture2D(image2D);
                    System.gc();
                    courseAppearance = new Appearance();
                    courseAppearance.setPolygonMode(polygonModeLine);
                    courseAppearance.setCompositingMode(alphaBlend);
                    courseAppearance.setTexture(0, courseTexture);
                    courseAppearance.setMaterial(null);
                    courseMeshes = new Mesh[28];
                }
            }

            if(stage == 2) {
                int from = 1;
                int to = 0;
                boolean reload = false;
                // Courses are held in blocks of nine: 1–9, 10–18 and 19–27. If the requested
                // course is not loaded, every slot is cleared and its whole block is reloaded, so
                // at most one block is held at a time. Level 0 loads nothing and leaves
                // currentCourseMesh null. A level of 28 or more throws at the final lookup, which
                // lands in the outer catch.
                if(level > 0 && level < 10) {
                    if(courseMeshes[level] == null) {
                        for(int i = 0; i < 28; ++i) {
                            courseMeshes[i] = null;
                        }

                        reload = true;
                    }

                    System.gc();
                    from = 1;
                    to = 10;
                } else if(level > 9 && level < 19) {
                    if(courseMeshes[level] == null) {
                        for(int i = 0; i < 28; ++i) {
                            courseMeshes[i] = null;
                        }

                        reload = true;
                    }

                    System.gc();
                    from = 10;
                    to = 19;
                } else if(level > 18 && level < 28) {
                    if(courseMeshes[level] == null) {
                        for(int i = 0; i < 28; ++i) {
                            courseMeshes[i] = null;
                        }

                        reload = true;
                    }

                    System.gc();
                    from = 19;
                    to = 28;
                }

                if(reload) {
                    // to is exclusive, so block 1–9 loads indices 1 through 9. Index 0 is never
                    // filled.
                    for(; from < to; ++from) {
                        // Builds the resource name by overwriting characters of "/course0.m3g".
                        // Index 7 gets the group letter and indices 9–11 become "d3g", so course 5
                        // loads from "/courseb.d3g". Each file serves three consecutive course
                        // numbers, and the course number is passed as the id.
                        StringBuffer buffer = new StringBuffer("/course0.m3g");
                        switch(from) {
                            case 1:
                            case 2:
                            case 3:
                                buffer.setCharAt(7, 'a');
                                break;
                            case 4:
                            case 5:
                            case 6:
                                buffer.setCharAt(7, 'b');
                                break;
                            case 7:
                            case 8:
                            case 9:
                                buffer.setCharAt(7, 'c');
                                break;
                            case 10:
                            case 11:
                            case 12:
                                buffer.setCharAt(7, 'd');
                                break;
                            case 13:
                            case 14:
                            case 15:
                                buffer.setCharAt(7, 'e');
                                break;
                            case 16:
                            case 17:
                            case 18:
                                buffer.setCharAt(7, 'f');
                                break;
                            case 19:
                            case 20:
                            case 21:
                                buffer.setCharAt(7, 'g');
                                break;
                            case 22:
                            case 23:
                            case 24:
                                buffer.setCharAt(7, 'h');
                                break;
                            case 25:
                            case 26:
                            case 27:
                                buffer.setCharAt(7, 'i');
                        }

                        buffer.setCharAt(9, 'd');
                        buffer.setCharAt(10, '3');
                        buffer.setCharAt(11, 'g');
                        String path = buffer.toString();
                        courseMeshes[from] = buildMeshFromResource(path, courseAppearance, from, 32768);
                    }
                }

                currentCourseMesh = courseMeshes[level];
            }

            if(stage == 3) {
                // loadMiscObjects reads its appearance from currentCourseMesh, so stage 2 must run
                // first. assetsLoaded is set even if that load failed, because that method catches its
                // own errors.
                if(!assetsLoaded) {
                    loadMiscObjects(level);
                    assetsLoaded = true;
                }

                // 57 and 60 must appear in hazardMeshIds. An index of -1 would throw, and the catch
                // would skip initWorld.
                if(level < 10) {
                    hazardMeshes[indexOfValue(57)] = lowBandMesh57;
                    hazardMeshes[indexOfValue(60)] = lowBandMesh60;
                } else if(level > 18) {
                    hazardMeshes[indexOfValue(57)] = highBandMesh57;
                    hazardMeshes[indexOfValue(60)] = highBandMesh60;
                } else {
                    hazardMeshes[indexOfValue(57)] = midBandMesh57;
                    hazardMeshes[indexOfValue(60)] = midBandMesh60;
                }

                initWorld();
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("gone wrong loading data in load3D  ").append(e).toString());
        }

    }

    /**
     * level is 1-based. The mesh argument is not used; the result goes to
     * characterMeshesByLevel[level - 1][0].
     */
    private static void loadCharacterMesh(World world, int level, SkinnedMesh mesh, int index) {
        try {
            if(characterAppearance == null) {
                boneCount = 0;

                for(int k = 0; k < 3; ++k) {
                    // Each row of sceneRanges is an inclusive range, so [2, 5] contributes 4
                    // bones.
                    boneCount += sceneRanges[k][1] - sceneRanges[k][0] + 1;
                }

                int offset = 0;
                boneMap = null;
                boneMap = new int[boneCount][2];

                for(int row = 0; row < 3; ++row) {
                    boneMap[row][0] = offset;

                    for(int col = 0; col < sceneRanges[row][1] - sceneRanges[row][0] + 1; ++col) {
                        boneMap[row][1] = offset;
                        ++offset;
                    }
                }

                boneIndices[0] = boneRanges[level - 1][0];
                boneIndices[1] = boneRanges[level - 1][1];
                boneIndices[2] = boneRanges[level - 1][2];
            }

            characterSkin = (SkinnedMesh)takeChildByUserId(world, meshIndex[level - 1]);
            ((Mesh)characterSkin).setAppearance(0, characterAppearance);
            SkinnedMesh skinnedMesh = null;
            System.gc();
            // Only index 0 is handled. Any other index leaves skinnedMesh null and ends in the
            // catch below.
            switch(index) {
                case 0:
                    skinnedMesh = (SkinnedMesh)takeChildByUserId(world, sceneCoords[level - 1][0]);
                    characterMeshesByLevel[level - 1][0] = skinnedMesh;
                    animControllers[index] = (AnimationController)world.find(sceneCoords[level - 1][3]);
            }

            ((Mesh)skinnedMesh).setAppearance(0, characterAppearance);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Gone wrong in loadCharacterSkinned ").append(e).toString());
        }

    }

    private static void loadMiscObjects(int level) {
        try {
            Appearance appearance = currentCourseMesh.getAppearance(0);
            String path = "/miscobs.d3g";
            holeMeshA = buildMeshFromResource("/miscobs.d3g", appearance, 682, 30815);
            holeMeshB = buildMeshFromResource(path, appearance, 683, 30815);
            ballMesh = buildMeshFromResource(path, appearance, 680, 30815);
            aimPointMeshes = new Mesh[8];

            // Eight separate meshes are built from the same id, 660.
            for(int i = 0; i < 8; ++i) {
                aimPointMeshes[i] = buildMeshFromResource(path, appearance, 660, 30815);
            }

            ballShadowMesh = buildMeshFromResource(path, appearance, shadowMeshIds[level][0], 30815);
            buildMeshFromResource(path, appearance, shadowMeshIds[level][1], 30815);
            lowBandMesh57 = buildMeshFromResource(path, appearance, 57, 30815);
            midBandMesh57 = buildMeshFromResource(path, appearance, 59, 30815);
            highBandMesh57 = buildMeshFromResource(path, appearance, 58, 30815);
            cabinetBlinkMeshB = buildMeshFromResource(path, appearance, 46, 30815);
            cabinetIdleMesh = buildMeshFromResource(path, appearance, 63, 30815);
            cabinetBlinkMeshA = buildMeshFromResource(path, appearance, 65, 30815);
            buildMeshFromResource(path, appearance, 64, 30815);
            coinMesh = buildMeshFromResource(path, appearance, 66, 30815);
            bonusMeshC = buildMeshFromResource(path, appearance, 72, 30815);
            bonusMeshB = buildMeshFromResource(path, appearance, 73, 30815);
            bonusMeshA = buildMeshFromResource(path, appearance, 74, 30815);
            // sceneLevel picks the stand variant using the level bands of stage 3: below 10, above
            // 18, otherwise.
            if(sceneLevel < 10) {
                standMesh = buildMeshFromResource(path, appearance, 75, 30815);
            } else if(sceneLevel > 18) {
                standMesh = buildMeshFromResource(path, appearance, 77, 30815);
            } else {
                standMesh = buildMeshFromResource(path, appearance, 76, 30815);
            }

            bushMesh = buildMeshFromResource(path, appearance, 70, 30815);
            bannerMesh = buildMeshFromResource(path, appearance, 71, 30815);
            // The old array is released and collected before the new one is built.
            barrierMeshes = null;
            System.gc();
            barrierMeshes = new Mesh[6];
            barrierMeshes[0] = buildMeshFromResource(path, appearance, 80, 30815);
            barrierMeshes[1] = buildMeshFromResource(path, appearance, 81, 30815);
            barrierMeshes[2] = buildMeshFromResource(path, appearance, 82, 30815);
            barrierMeshes[3] = buildMeshFromResource(path, appearance, 83, 30815);
            barrierMeshes[4] = buildMeshFromResource(path, appearance, 84, 30815);
            barrierMeshes[5] = buildMeshFromResource(path, appearance, 85, 30815);
            flowerMeshes = null;
            System.gc();
            flowerMeshes = new Mesh[2];
            flowerMeshes[0] = buildMeshFromResource(path, appearance, 78, 30815);
            flowerMeshes[1] = buildMeshFromResource(path, appearance, 79, 30815);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("failed in loadMiscObs ").append(e).toString());
        }

    }

    private static void loadSkybox(int skyboxIndex) {
        try {
            // Load the paletted room image and its palette
            byte[] roomBytes = ResourceLoader.loadBytes("/room.png", 4986);

            byte[] paletteBytes = ResourceLoader.loadBytes("/roompal.bin", 2324);

            // Each pass builds its own texture from palette variant i. roomTexture ends holding
            // only the last one, while each pass's appearance keeps its own.
            for (int i = 0; i < 3; ++i) {
                Image spriteImage =
                    ResourceLoader.createImage(
                        roomBytes, paletteBytes, 4986, i);
                // Format 99 is Image2D.RGB, so any alpha in the source image is dropped from the
                // texture.
                Image2D spriteImage2d = new Image2D(99, spriteImage);
                // m3g texture built from the room image in image2d format
                roomTexture = new Texture2D(spriteImage2d);

                // Garbage collector
                System.gc();

                Appearance appearance;
                appearance = new Appearance();
                appearance.setPolygonMode(fillMode);
                appearance.setCompositingMode(depthOffBlend);
                appearance.setTexture(0, roomTexture);
                // With no Material, M3G disables lighting and the texture colours are drawn as
                // they are.
                appearance.setMaterial(null);
                String file;
                file = ("/room.d3g");
                // Meshes 40, 41 and 42 from room.d3g fill slot i of the three arrays.
                roomMeshesA[i] =
                    buildMeshFromResource(file, appearance, 40, 1545);
                roomMeshesB[i] =
                    buildMeshFromResource(file, appearance, 41, 1545);
                roomMeshesC[i] =
                    buildMeshFromResource(file, appearance, 42, 1545);
            }

            return;
        } catch (Exception exception) {
            // A failure part way through leaves the remaining slots of all three arrays unfilled.
            System.out.println(
                new StringBuffer()
                    .append("failed in loadSkybox ")
                    .append(exception)
                    .toString());
        }
    }

    private static void loadCabinets() {
        try {
            // Load the cabinets.png texture image
            Image spriteImage = null;
            spriteImage = Image.createImage("/cabinets.png");

            Image2D spriteImage2d = new Image2D(99, spriteImage);
            // m3g texture built from the image in image2d format
            cabinetTexture = new Texture2D(spriteImage2d);

            // Garbage collector
            System.gc();

            Appearance appearance;
            appearance = new Appearance();
            appearance.setPolygonMode(polygonModeLine);
            appearance.setCompositingMode(alphaBlend);
            appearance.setTexture(0, cabinetTexture);
            String file;
            file = ("/cabinets.d3g");
            // Each slot is found from the same ID that is passed to the builder. initWorld looks
            // cabinets up by these IDs, so these meshes must be loaded before it runs.
            hazardMeshes[indexOfValue(47)] =
                buildMeshFromResource(file, appearance, 47, 3384);
            hazardMeshes[indexOfValue(49)] =
                buildMeshFromResource(file, appearance, 49, 3384);
            hazardMeshes[indexOfValue(48)] =
                buildMeshFromResource(file, appearance, 48, 3384);
            hazardMeshes[indexOfValue(50)] =
                buildMeshFromResource(file, appearance, 50, 3384);

        } catch (Exception exception) {
            System.out.println(
                new StringBuffer()
                    .append("failed loadCabinets ")
                    .append(exception)
                    .toString());
        }

    }

    private static void loadAmusements() {
        try {
            // Load the amusements.png texture image
            Image spriteImage = null;
            spriteImage = Image.createImage("/amusements.png");

            Image2D spriteImage2d = new Image2D(99, spriteImage);
            // m3g texture built from the image in image2d format
            amusementTexture = new Texture2D(spriteImage2d);

            // Garbage collector
            System.gc();

            Appearance appearance;
            appearance = new Appearance();
            appearance.setPolygonMode(polygonModeLine);
            appearance.setCompositingMode(alphaBlend);
            appearance.setTexture(0, amusementTexture);
            String file;
            file = ("/machines.d3g");
            // IDs 55 and 56 go into hazardMeshes. IDs 60–62 go to dedicated fields instead.
            hazardMeshes[indexOfValue(55)] =
                buildMeshFromResource(file, appearance, 55, 7267);
            hazardMeshes[indexOfValue(56)] =
                buildMeshFromResource(file, appearance, 56, 7267);
            lowBandMesh60 =
                buildMeshFromResource(file, appearance, 62, 7267);
            highBandMesh60 =
                buildMeshFromResource(file, appearance, 61, 7267);
            midBandMesh60 =
                buildMeshFromResource(file, appearance, 60, 7267);

        } catch (Exception exception) {
            System.out.println(
                new StringBuffer()
                    .append("failed loadCabinets ")
                    .append(exception)
                    .toString());
        }
    }

    private static void loadThingsOnSticks() {
        try {
            // Load the thingsonsticks.png texture image
            Image spriteImage = null;
            spriteImage = Image.createImage("/thingsonsticks.png");

            Image2D spriteImage2d = new Image2D(99, spriteImage);
            // m3g texture built from the image in image2d format
            thingsOnSticksTexture = new Texture2D(spriteImage2d);

            // Garbage collector
            System.gc();

            Appearance appearance;
            appearance = new Appearance();
            appearance.setPolygonMode(polygonModeLine);
            appearance.setCompositingMode(alphaBlend);
            appearance.setTexture(0, thingsOnSticksTexture);
            String file;
            file = ("/thingsonsticks.d3g");
            hazardMeshes[indexOfValue(51)] =
                buildMeshFromResource(file, appearance, 51, 9450);
            hazardMeshes[indexOfValue(52)] =
                buildMeshFromResource(file, appearance, 52, 9450);
            hazardMeshes[indexOfValue(53)] =
                buildMeshFromResource(file, appearance, 53, 9450);
            hazardMeshes[indexOfValue(54)] =
                buildMeshFromResource(file, appearance, 54, 9450);

        } catch (Exception exception) {
            System.out.println(
                new StringBuffer()
                    .append("failed loadCabinets ")
                    .append(exception)
                    .toString());
        }
    }

    private static void renderFrame(Graphics graphics) {
        computeCameraTransform();
        try {
            updateSceneNodes();

            // Bind the render target to be used for rendering operations
            graphics3D.bindTarget(graphics, true, 0);
            // With color clearing off, only the depth buffer is reset, and whatever was drawn to
            // graphics before this call shows through.
            background.setColorClearEnable(false);
            background.setDepthClearEnable(true);
            graphics3D.clear(background);

            // overlay world
            graphics3D.setCamera(mainCamera, cameraTransform);
            camera.setTransform(
                cameraTransform);
            camera.setRenderingEnable(true);
            // render(World) clears with that world's own background, and both backgrounds here
            // clear depth only. So the main world, drawn second, always lands on top of the
            // overlay, while the 2D content already in graphics stays behind both.
            graphics3D.render(overlayWorld);

            // main world
            mainWorldCamera.setTransform(
                cameraTransform);
            mainWorldCamera.setRenderingEnable(true);
            graphics3D.render(mainWorld);
        } catch (Exception exception) {
            System.out.println("xxxxxxxxxxx");
        }
        // Released outside the try, so the target is freed even when updateSceneNodes or a render
        // throws.
        graphics3D.releaseTarget();
    }

    // Takes a mesh off a world whichever it finds first with a matching ID and
    // return it
    private static SkinnedMesh takeChildByUserId(World world, int userId) {
        // If no child has the ID, childCount keeps the full count and getChild is then asked for
        // an index past the end. Callers must pass a world that holds a SkinnedMesh with this ID.
        int childCount = world.getChildCount();
        for(int i = 0; i < childCount; i++) {
            if (((Object3D)((Group)world).getChild(i)).getUserID() == userId) {
                childCount = i;
                break;
            }
        }

        // childCount now holds the index of the match. The cast requires that child to be a
        // SkinnedMesh.
        SkinnedMesh child =
            (SkinnedMesh) world.getChild(childCount);
        world.removeChild(child);
        return child;
    }

    // Transforms the cameras compound matrix by all the camera
    // tilt/roll/position data
    private static void computeCameraTransform() {
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;
        x = cameraPos[0];
        y = cameraPos[1];
        z = cameraPos[2];
        // Keyframe type 2.0 places the camera at cameraPos itself, rotating about +Z. Every other
        // type rotates about -Z and then pulls back by cameraDistance, orbiting the point. The
        // order of the calls fixes the result, so the two matrices must be built in the same
        // order.
        if (cameraKeyframes[cameraSet][cameraStep][0] == 2.0F) {
            setIdentity(cameraVector);
            translate(x, y, z, cameraVector, cameraVector);
            buildRotation(cameraYaw, 0.0F, 0.0F, 1.0F, cameraVector, cameraVector);
            buildRotation(cameraPitch,1.0F, 0.0F, 0.0F, cameraVector, cameraVector);
            cameraTransform.set(cameraVector);
            setIdentity(cameraMatrix);
            translate(x, y, z, cameraMatrix, cameraMatrix);
            buildRotation(cameraYaw, 0.0F, 0.0F, 1.0F, cameraMatrix, cameraMatrix);
            buildRotation(cameraPitch, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);
            // cameraMatrix repeats the view transform with an extra 180° turn about X, and its
            // inverse is what ends up in worldToCamera.
            buildRotation(180F, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);
        } else {
            setIdentity(cameraVector);
            translate(x, y, z, cameraVector, cameraVector);
            buildRotation(cameraYaw, 0.0F, 0.0F, -1.0F, cameraVector, cameraVector);
            buildRotation(cameraPitch, 1.0F, 0.0F, 0.0F, cameraVector, cameraVector);
            translate(0.0F, 0.0F, cameraDistance, cameraVector, cameraVector);
            cameraTransform.set(cameraVector);
            setIdentity(cameraMatrix);
            translate(x, y, z, cameraMatrix, cameraMatrix);
            buildRotation(cameraYaw, 0.0F, 0.0F, -1.0F, cameraMatrix, cameraMatrix);
            buildRotation(cameraPitch, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);
            translate(0.0F, 0.0F, cameraDistance, cameraMatrix, cameraMatrix);
            buildRotation(180F, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);
        }
        try {
            cameraTransform2.set(cameraMatrix);
            // invert throws on a singular matrix. When it does, worldToCamera keeps the previous frame's
            // values.
            cameraTransform2.invert();
            cameraTransform2.get(worldToCamera);
        } catch(Exception exception) {
            System.out.println("gone wrong in update camera with inversion");
        }
    }

    private static void addToWorld(World world, Node node) {
        world.addChild(node);
    }

    private static void clearWorld() {
        int childCount = mainWorld.getChildCount();
        // The count is read once and child 0 is removed each time, because the remaining children
        // shift down after every removal.
        for(int i = 0; i < childCount; i++) {
            mainWorld.removeChild(mainWorld.getChild(0));
        }

    }

    /**
     * Every shared mesh added below (room, course, hole, characters, aim points, ball,
     * shadow, banner, bush) can have only one parent in M3G, and addChild throws if a node already
     * has one. So before this runs again, those nodes must be removed from the previous worlds,
     * for example with clearWorld. A throw lands in the catch below and leaves the rest of the
     * scene unbuilt.
     */
    private static void initWorld() {
        mainWorld = null;
        mainWorld = new World();
        try {

            updateObjectPositions();
            mainWorldCamera = null;
            mainWorldCamera = new Camera();
            new Transform();
            new Transform();
            addToWorld(mainWorld, mainWorldCamera);
            mainWorld.setActiveCamera(mainWorldCamera);
            mainWorld.setBackground(background);
            overlayBackground = new Background();
            overlayBackground.setColor(0xaaffaa);
            overlayBackground.setColorClearEnable(false);
            overlayBackground.setDepthClearEnable(true);
            overlayWorld = null;
            overlayWorld = new World();
            camera = new Camera();
            overlayWorld.setBackground(overlayBackground);

            addToWorld(overlayWorld, camera);
            overlayWorld.setActiveCamera(camera);
            // Both cameras share one projection, with a width:height of 11:13 and a near/far range
            // of 175–9500, so objects in either world project identically.
            camera.setPerspective(45F, 0.84615386F, 175F, 9500F);
            mainWorldCamera.setPerspective(45F, 0.84615386F, 175F, 9500F);

            addToWorld(overlayWorld, roomMeshA);
            addToWorld(overlayWorld, roomMeshC);
            addToWorld(overlayWorld, roomMeshB);
            // The three room meshes sit at the course position offset by roomOffset, while the course mesh
            // uses the bare position. Column 0 of each courseBounds row is not read here.
            roomMeshA.setTranslation(courseBounds[sceneLevel][1] + roomOffset[0], courseBounds[sceneLevel][2] + roomOffset[1], courseBounds[sceneLevel][3] + roomOffset[2]);
            roomMeshC.setTranslation(courseBounds[sceneLevel][1] + roomOffset[0], courseBounds[sceneLevel][2] + roomOffset[1], courseBounds[sceneLevel][3] + roomOffset[2]);
            roomMeshB.setTranslation(courseBounds[sceneLevel][1] + roomOffset[0], courseBounds[sceneLevel][2] + roomOffset[1], courseBounds[sceneLevel][3] + roomOffset[2]);
            currentCourseMesh.setTranslation(courseBounds[sceneLevel][1], courseBounds[sceneLevel][2], courseBounds[sceneLevel][3]);
            addToWorld(mainWorld, currentCourseMesh);


            addToWorld(mainWorld, holeMeshB);
            holeMeshB.setTranslation(holePos[0], holePos[1], holePos[2]);

            holeMeshA.setTranslation(holePos[0], holePos[1], holePos[2]);
            addToWorld(mainWorld, holeMeshA);
            addToWorld(mainWorld, characterMeshes[0]);

            addToWorld(mainWorld, characterSkin);

            for(int j = 0; j < 8; j++)
            {
                addToWorld(mainWorld, aimPointMeshes[j]);
                // The aim points stay in the world but hidden, to be switched on individually later.
                // The same applies to the ball, shadow and characters below.
                aimPointMeshes[j].setRenderingEnable(false);
            }

            int itemOffset[] = null;
            obstacleMeshes = null;
            obstacleMeshes = new Mesh[objectCount];
            for(int item = 0; item < objectCount; item++)
            {
                // An obstacleRecords row is x, y, z, a rotation in degrees about -Z, and an index into
                // objectMeshIds. That index gives the mesh ID, which selects both the hazard mesh and
                // its x/y offset.
                itemOffset = offsetForItem(objectMeshIds[(int)obstacleRecords[item][4]]);
                obstacleMeshes[item] = (Mesh)hazardMeshes[indexOfValue(objectMeshIds[(int)obstacleRecords[item][4]])].duplicate();
                obstacleMeshes[item].setTranslation(obstacleRecords[item][0] + (float)itemOffset[0], obstacleRecords[item][1] + (float)itemOffset[1], obstacleRecords[item][2]);
                obstacleMeshes[item].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                obstacleMeshes[item].postRotate(obstacleRecords[item][3], 0.0F, 0.0F, -1F);
                addToWorld(mainWorld, obstacleMeshes[item]);
            }

            cabinetMeshes = null;
            cabinetMeshes = new Mesh[cabinetCount];
            cabinetLightMeshes = null;
            cabinetLightMeshes = new Mesh[cabinetCount * 3];
            for(int cabinet = 0; cabinet < cabinetCount; cabinet++)
            {
                int tileIndex = cabinets[cabinet][2] * mapWidth + cabinets[cabinet][1];
                // low three bits of the tile flags give the height level
                int level = tileFlags[tileIndex] >> 0 & 7;
                float rotation = 0.0F;
                int cabinetIndex;
                // lookupSpeedClass results 0–3 map to cabinet IDs 50, 48, 47 and 49. Any other
                // result is left in cabinetIndex and used directly as the hazardMeshes index.
                switch(cabinetIndex = lookupSpeedClass(sceneLevel))
                {
                    case 0:
                        cabinetIndex = indexOfValue(50);
                        break;

                    case 1:
                        cabinetIndex = indexOfValue(48);
                        break;

                    case 2:
                        cabinetIndex = indexOfValue(47);
                        break;

                    case 3:
                        cabinetIndex = indexOfValue(49);
                        break;
                }
                switch(cabinets[cabinet][0])
                {
                    case 1:
                        rotation = 180F;
                        break;

                    case 2:
                        rotation = 90F;
                        break;

                    default:
                        break;
                }
                cabinetMeshes[cabinet] = (Mesh)hazardMeshes[cabinetIndex].duplicate();
                // Tiles are 110 units apart, and the row axis runs toward negative y. Column 3,
                // row 2, level 4 gives x = origin0 + 440, y = origin1 - 330, z = 200.
                cabinetMeshes[cabinet].setTranslation(
                        courseOrigin[0] + cabinets[cabinet][1] * 110 + 110,
                        courseOrigin[1] - cabinets[cabinet][2] * 110 + -110,
                        level * 50);
                cabinetMeshes[cabinet].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                cabinetMeshes[cabinet].postRotate(rotation, 0.0F, 0.0F, -1F);
                addToWorld(mainWorld, cabinetMeshes[cabinet]);
                // The three extra meshes for cabinet n sit in slots n*3 to n*3+2 and share the
                // cabinet's position and rotation.
                cabinetLightMeshes[cabinet * 3 + 0] = (Mesh)cabinetBlinkMeshA.duplicate();
                cabinetLightMeshes[cabinet * 3 + 0].setTranslation(
                        courseOrigin[0] + cabinets[cabinet][1] * 110 + 110,
                        courseOrigin[1] - cabinets[cabinet][2] * 110 + -110,
                        level * 50);
                cabinetLightMeshes[cabinet * 3 + 0].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                cabinetLightMeshes[cabinet * 3 + 0].postRotate(rotation, 0.0F, 0.0F, -1F);
                addToWorld(mainWorld, cabinetLightMeshes[cabinet * 3 + 0]);
                cabinetLightMeshes[cabinet * 3 + 1] = (Mesh)cabinetBlinkMeshB.duplicate();
                cabinetLightMeshes[cabinet * 3 + 1].setTranslation(
                        courseOrigin[0] + cabinets[cabinet][1] * 110 + 110,
                        courseOrigin[1] - cabinets[cabinet][2] * 110 + -110,
                        level * 50);
                cabinetLightMeshes[cabinet * 3 + 1].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                cabinetLightMeshes[cabinet * 3 + 1].postRotate(rotation, 0.0F, 0.0F, -1F);
                addToWorld(mainWorld, cabinetLightMeshes[cabinet * 3 + 1]);
                cabinetLightMeshes[cabinet * 3 + 2] = (Mesh)cabinetIdleMesh.duplicate();
                cabinetLightMeshes[cabinet * 3 + 2].setTranslation(
                        courseOrigin[0] + cabinets[cabinet][1] * 110 + 110,
                        courseOrigin[1] - cabinets[cabinet][2] * 110 + -110,
                        level * 50);
                cabinetLightMeshes[cabinet * 3 + 2].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                cabinetLightMeshes[cabinet * 3 + 2].postRotate(rotation, 0.0F, 0.0F, -1F);
                addToWorld(mainWorld, cabinetLightMeshes[cabinet * 3 + 2]);
            }

            addToWorld(mainWorld, ballMesh);
            addToWorld(mainWorld, ballShadowMesh);

            ballMesh.setRenderingEnable(false);
            ballShadowMesh.setRenderingEnable(false);
            coinMeshes = null;
            coinStandMeshes = null;
            coinMeshes = new Mesh[coinCount];
            coinStandMeshes = new Mesh[coinCount];
            coinMeshPositions = null;
            coinMeshPositions = new float[coinCount][2];
            float position[] = new float[3];
            coinMeshCount = coinCount;
            for(int marker = 0; marker < coinCount; marker++)
            {
                // Marker coordinates are 16.16 fixed point. Each whole unit becomes 11 world
                // units, so 0x00050000 (5.0) lands at origin0 + 55. The result is lifted 25 units
                // above the sampled ground.
                position[0] = courseOrigin[0] + ((float)coins[marker][0] / 65536.0F) * 11F;
                position[1] = courseOrigin[1] - ((float)coins[marker][1] / 65536.0F) * 11F;
                position[2] = sampleHeight(coins[marker][0], coins[marker][1]);
                position[2] += 25F;
                coinMeshPositions[marker][0] = position[0];
                coinMeshPositions[marker][1] = position[1];
                coinMeshes[marker] = (Mesh)coinMesh.duplicate();
                coinMeshes[marker].setTranslation(position[0], position[1], position[2]);
                coinStandMeshes[marker] = (Mesh)standMesh.duplicate();
                coinStandMeshes[marker].setTranslation(position[0], position[1], position[2]);
                addToWorld(mainWorld, coinMeshes[marker]);
                addToWorld(mainWorld, coinStandMeshes[marker]);
            }

            bonusMeshes = null;
            bonusMeshes = new Mesh[bonusItemCount / 4];
            bonusMarkerMeshes = null;
            bonusMarkerMeshes = new Mesh[bonusItemCount / 4];
            bonusPositions = null;
            bonusPositions = new float[bonusItemCount / 4][2];
            bonusCount = bonusItemCount / 4;
            int bonusIndex = 0;
            // Each bonus entry is four shorts: x, y, type, and a fourth that is not read here.
            // bonusItemCount must be a multiple of 4, or the last pass writes past the arrays
            // sized count / 4.
            for(int entry = 0; entry < bonusItemCount; entry += 4)
            {
                // Whole-unit shorts are shifted into 16.16 so the same conversion and sampleHeight
                // input apply as for the markers.
                int bonusX = bonusItems[entry + 0] << 16;
                int bonusY = bonusItems[entry + 1] << 16;
                position[0] = courseOrigin[0] + ((float)bonusX / 65536.0F) * 11F;
                position[1] = courseOrigin[1] - ((float)bonusY / 65536.0F) * 11F;
                position[2] = sampleHeight(bonusX, bonusY);
                bonusPositions[bonusIndex][0] = position[0];
                bonusPositions[bonusIndex][1] = position[1];
                // Type 0 uses bonusMeshA, 1 uses bonusMeshB, and any other value uses
                // bonusMeshC.
                if(bonusItems[entry + 2] == 0)
                    bonusMeshes[bonusIndex] = (Mesh)bonusMeshA.duplicate();
                else
                if(bonusItems[entry + 2] == 1)
                    bonusMeshes[bonusIndex] = (Mesh)bonusMeshB.duplicate();
                else
                    bonusMeshes[bonusIndex] = (Mesh)bonusMeshC.duplicate();
                bonusMarkerMeshes[bonusIndex] = (Mesh)standMesh.duplicate();
                addToWorld(mainWorld, bonusMeshes[bonusIndex]);
                addToWorld(mainWorld, bonusMarkerMeshes[bonusIndex]);
                bonusIndex++;
            }

            fenceMeshes = null;
            fenceMeshes = new Mesh[warpCount * 3];
            for(int slot = 0; slot < warpCount; slot++)
            {
                // warps holds four ints per slot, and only the first two (x, y, already
                // 16.16) are read.
                int base = slot << 2;
                int edgeX = warps[base + 0];
                int edgeY = warps[base + 1];
                position[0] = courseOrigin[0] + ((float)edgeX / 65536.0F) * 11F;
                position[1] = courseOrigin[1] - ((float)edgeY / 65536.0F) * 11F;
                position[2] = sampleHeight(edgeX, edgeY);
                // Slots below bounceCount take barrier pieces 0–2. The rest take pieces 3–5.
                if(slot >= bounceCount)
                {
                    fenceMeshes[slot * 3 + 0] = (Mesh)barrierMeshes[3].duplicate();
                    fenceMeshes[slot * 3 + 1] = (Mesh)barrierMeshes[4].duplicate();
                    fenceMeshes[slot * 3 + 2] = (Mesh)barrierMeshes[5].duplicate();
                } else
                {
                    fenceMeshes[slot * 3 + 0] = (Mesh)barrierMeshes[0].duplicate();
                    fenceMeshes[slot * 3 + 1] = (Mesh)barrierMeshes[1].duplicate();
                    fenceMeshes[slot * 3 + 2] = (Mesh)barrierMeshes[2].duplicate();
                }
                fenceMeshes[slot * 3 + 0].setTranslation(position[0], position[1], position[2]);
                fenceMeshes[slot * 3 + 1].setTranslation(position[0], position[1], position[2]);
                fenceMeshes[slot * 3 + 2].setTranslation(position[0], position[1], position[2]);
                addToWorld(mainWorld, fenceMeshes[slot * 3 + 0]);
                addToWorld(mainWorld, fenceMeshes[slot * 3 + 1]);
                addToWorld(mainWorld, fenceMeshes[slot * 3 + 2]);
            }

            doorSegments = null;
            // bumpers holds three shorts per entry (x, y, and one unread), and each entry
            // gets two meshes. bumperDataLength must be a multiple of 3 to match this array
            // size.
            doorSegments = new Mesh[bumperDataLength / 3 * 2];
            int doorIndex = 0;
            for(int entry = 0; entry < bumperDataLength; entry += 3)
            {
                int doorX = bumpers[entry + 0] << 16;
                int doorY = bumpers[entry + 1] << 16;
                position[0] = courseOrigin[0] + ((float)doorX / 65536.0F) * 11F;
                position[1] = courseOrigin[1] - ((float)doorY / 65536.0F) * 11F;
                position[2] = sampleHeight(doorX, doorY);
                doorSegments[doorIndex * 2 + 0] = (Mesh)flowerMeshes[0].duplicate();
                doorSegments[doorIndex * 2 + 1] = (Mesh)flowerMeshes[1].duplicate();
                doorSegments[doorIndex * 2 + 0].setTranslation(position[0], position[1], position[2]);
                doorSegments[doorIndex * 2 + 1].setTranslation(position[0], position[1], position[2]);
                addToWorld(mainWorld, doorSegments[doorIndex * 2 + 0]);
                addToWorld(mainWorld, doorSegments[doorIndex * 2 + 1]);
                doorIndex++;
            }

            addToWorld(mainWorld, bannerMesh);
            addToWorld(mainWorld, bushMesh);
            characterMeshes[0].setRenderingEnable(false);
            characterSkin.setRenderingEnable(false);

            // These resets are skipped when anything above throws.
            animEnd = 0;
            animStart = 0;

        } catch(Exception exception) {
            System.out.println(
                new StringBuffer()
                    .append("gone wrong in initWorld ")
                    .append(exception)
                    .toString());
        }
    }

  private static void updateSceneNodes()
  {
    // All eight aim point meshes are hidden first; only those placed below are shown again.
    for (int i = 0; i < 8; i++) {
      aimPointMeshes[i].setRenderingEnable(false);
    }
    float off = 18.0F;
    //hareket
    if (animating) {
      // 0.01745328 is pi/180, which converts degrees to radians. The figure stands 20 units from
      // the anchor along the heading and 18 units above it.
      float deltaX = (float)Math.sin(heading * 0.01745328F) * 20.0F;
      float deltaY = (float)Math.cos(heading * 0.01745328F) * 20.0F;
      characterMeshes[0].setTranslation(anchorPos[0] + deltaX, anchorPos[1] + deltaY, anchorPos[2] + off);
      characterMeshes[0].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      characterMeshes[0].postRotate(heading, 0.0F, 0.0F, -1.0F);
      characterMeshes[0].setRenderingEnable(true);
      characterSkin.setTranslation(anchorPos[0], anchorPos[1], anchorPos[2]);
      characterSkin.setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      characterSkin.postRotate(heading, 0.0F, 0.0F, -1.0F);
      characterSkin.setRenderingEnable(true);

        if (animMode == 0)
        {
          characterMeshes[0].animate(updateSwingStep() * 120);
          characterSkin.animate(swingStep * 120);
        }
        else
        {
          characterMeshes[0].animate(animFrame);
          characterSkin.setRenderingEnable(false);
          // The frame steps by 50 per call and wraps to animStart once it reaches animEnd.
          animFrame += 50;
          if (animFrame >= animEnd) {
            animFrame = animStart;
          }
        }
        aimPoseSet = false;
      }
      else {
        switch (playPhase) {
        case 1:
        case 2:
        case 1048576:
        {
          float deltaX = (float)Math.sin(heading * 0.01745328F) * 20.0F;
          float deltaY = (float)Math.cos(heading * 0.01745328F) * 20.0F;
          characterMeshes[0].setTranslation(ballPos[0] + deltaX, ballPos[1] + deltaY, ballPos[2] + off);
          characterMeshes[0].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
          characterSkin.setTranslation(ballPos[0], ballPos[1], ballPos[2]);
          characterSkin.setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
          if ((playPhase == 1048576) || (cameraAdjusted)) {
            characterMeshes[0].postRotate(savedYaw - 90.0F, 0.0F, 0.0F, -1.0F);
            characterSkin.postRotate(savedYaw - 90.0F, 0.0F, 0.0F, -1.0F);
          }
          else {
            characterMeshes[0].postRotate(cameraYaw - 90.0F, 0.0F, 0.0F, -1.0F);
            characterSkin.postRotate(cameraYaw - 90.0F, 0.0F, 0.0F, -1.0F);
          }
          characterMeshes[0].setRenderingEnable(true);
          characterSkin.setRenderingEnable(true);
          // The aim pose is applied once. The flag stays set until the animating branch clears it.
          if (!aimPoseSet) {
            characterMeshes[0].animate(aimPoseFrame);
            characterSkin.animate(aimPoseFrame);
            aimPoseSet = true;
          }
          anchorPos[0] = ballPos[0];
          anchorPos[1] = ballPos[1];
          anchorPos[2] = ballPos[2];
          heading = cameraYaw - 90.0F;
          if (playPhase != 1048576)
          {
            // aim point positions start at offset 16, four values per point; count is at index 48
            int temp = 16;
            float[] v = new float[3];
            // At most 8 aim point meshes exist, and 16 + 8 * 4 = 48, so the point slots end where the
            // count begins.
            for (int i = 0; i < aimLine[48]; i++)
            {
              // Course coordinates are 16.16 fixed point scaled by 11, with Y inverted. For
              // example, 131072 becomes 22 units from courseOrigin.
              v[0] = (courseOrigin[0] + aimLine[(temp + 0)] / 65536.0F * 11.0F);
              v[1] = (courseOrigin[1] - aimLine[(temp + 1)] / 65536.0F * 11.0F);
              v[2] = (courseOrigin[2] + aimLine[(temp + 2)] / 65536.0F * 11.0F);
              aimPointMeshes[i].setTranslation(v[0], v[1], v[2]);
              aimPointMeshes[i].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
              aimPointMeshes[i].postRotate(cameraYaw - 180.0F, 0.0F, 0.0F, -1.0F);
              aimPointMeshes[i].setRenderingEnable(true);
              temp += 4;
            }
          }
          break;
        }
        case 4:
        case 64:
          characterMeshes[0].setTranslation(anchorPos[0], anchorPos[1], anchorPos[2] + off);
          characterMeshes[0].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
          characterMeshes[0].postRotate(heading, 0.0F, 0.0F, -1.0F);
          characterMeshes[0].setRenderingEnable(true);
          break;
        default:
          break;
        }
      }
  for (int i = 0; i < cabinetCount; i++)
  {
      // Each cabinet owns three light meshes. Meshes 0 and 1 alternate on the two halves of the
      // animMask cycle while the cell value is positive; mesh 2 is shown otherwise.
      if (playerStats[gameState[5]][2] > 0) {
    cabinetLightMeshes[(i * 3 + 2)].setRenderingEnable(false);
    if (animTick > animMask / 2) {
      cabinetLightMeshes[(i * 3 + 0)].setRenderingEnable(true);
      cabinetLightMeshes[(i * 3 + 1)].setRenderingEnable(false);
    } else {
      cabinetLightMeshes[(i * 3 + 0)].setRenderingEnable(false);
      cabinetLightMeshes[(i * 3 + 1)].setRenderingEnable(true);
}
} else {
  cabinetLightMeshes[(i * 3 + 0)].setRenderingEnable(false);
  cabinetLightMeshes[(i * 3 + 1)].setRenderingEnable(false);
  cabinetLightMeshes[(i * 3 + 2)].setRenderingEnable(true);
    }
  }
    if (golfState == 16)
      switch (playPhase) {
      case 64:
        ballShadowMesh.setRenderingEnable(false);
        ballMesh.setRenderingEnable(false);
        break;
      default:
        ballShadowMesh.setRenderingEnable(true);
        ballMesh.setRenderingEnable(true);
        ballShadowMesh.setTranslation(ballGroundPos[0], ballGroundPos[1], ballGroundPos[2]);
        ballMesh.setTranslation(ballPos[0], ballPos[1], ballPos[2]);
        break;
      }
    float[] v = new float[3];
    int temp;
    int temp2;
    for (int i = 0; i < coinMeshCount; i++) {
      coinMeshes[i].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      coinMeshes[i].postRotate(spin, 0.0F, 0.0F, -1.0F);
      coinMeshes[i].setRenderingEnable(false);
      coinStandMeshes[i].setRenderingEnable(false);
    }
    for (int d = 0; d < coinCount; d++) {
      v[0] = (courseOrigin[0] + coins[d][0] / 65536.0F * 11.0F);
      v[1] = (courseOrigin[1] - coins[d][1] / 65536.0F * 11.0F);
      for (int m = 0; m < coinMeshCount; m++) {
        // This is an exact float comparison, so coinMeshPositions must be built with this same
        // formula or nothing matches.
        if ((coinMeshPositions[m][0] != v[0]) ||
            (coinMeshPositions[m][1] != v[1])) continue;
        coinMeshes[m].setRenderingEnable(true);
        coinStandMeshes[m].setRenderingEnable(true);
      }
    }

    int d = 0; temp2 = 0;
    for (int m = 0; m < bonusCount; m++) {
      bonusMeshes[m].setRenderingEnable(false);
      bonusMarkerMeshes[m].setRenderingEnable(false);
    }
    // Each bonus item is four shorts; only the first two, x and y, are read here.
    for (int m = 0; m < bonusItemCount; m += 4) {
      // Shifting by 16 puts the stored shorts into the same 16.16 form as the other course
      // coordinates.
      temp2 = bonusItems[(m + 0)] << 16;
      temp = bonusItems[(m + 1)] << 16;
      v[0] = (courseOrigin[0] + temp2 / 65536.0F * 11.0F);
      v[1] = (courseOrigin[1] - temp / 65536.0F * 11.0F);
      v[2] = sampleHeight(temp2, temp);
      for (int e = 0; e < bonusCount; e++) {
        if ((bonusPositions[e][0] != v[0]) ||
            (bonusPositions[e][1] != v[1])) continue;
        bonusMeshes[e].setTranslation(v[0], v[1], v[2] + bobOffsets[d]);
        bonusMarkerMeshes[e].setTranslation(v[0], v[1], v[2] + 10.0F);
        bonusMeshes[e].setRenderingEnable(true);
        bonusMarkerMeshes[e].setRenderingEnable(true);
      }

      // d cycles from 0 to 4, so bobOffsets needs five entries.
      if (++d <= 4) continue;
      d = 0;
    }

    for (int e = 0; e < bonusCount; e++) {
      bonusMeshes[e].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      bonusMeshes[e].postRotate(spin, 0.0F, 0.0F, -1.0F);
    }

    for (int e = 0; e < warpCount; e++) {
      temp2 = e << 2;

      fenceMeshes[(e * 3 + 0)].setRenderingEnable(false);
      fenceMeshes[(e * 3 + 1)].setRenderingEnable(false);
      fenceMeshes[(e * 3 + 2)].setRenderingEnable(false);
      // Bits 15 and up of each slot's fourth value choose one of three fence meshes and must be 0
      // to 2. For the slot at capturedWarp with playPhase 131072, a selector of 0 shows mesh 2
      // instead.
      if ((playPhase == 131072) && (capturedWarp == e) && (warps[(temp2 + 3)] >> 15 == 0)) {
        fenceMeshes[(e * 3 + 2)].setRenderingEnable(true);
      } else {
        ((Node)fenceMeshes[(e * 3 + (warps[(temp2 + 3)] >> 15))]).setRenderingEnable(true); }
    }
    int e = 0;
    // Each entry is three shorts. The third, shifted right by 11, picks one of two door segments,
    // so it must be from 0 to 4095.
    for (d = 0; d < bumperDataLength; d += 3) {
      doorSegments[(e * 2 + 0)].setRenderingEnable(false);
      doorSegments[(e * 2 + 1)].setRenderingEnable(false);

      ((Node)doorSegments[(e * 2 + (bumpers[(d + 2)] >> 11))]).setRenderingEnable(true);
      ++e;
    }

    bannerMesh.setRenderingEnable(false);
    bushMesh.setRenderingEnable(false);
    if (playPhase == 8) {
      bannerMesh.setTranslation(ballPos[0], ballPos[1], ballPos[2]);
      bannerMesh.setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      bannerMesh.postRotate(heading, 0.0F, 0.0F, -1.0F);
      bannerMesh.setRenderingEnable(true);
      // The position is remembered so the bush shown at playPhase 32768 appears where the banner
      // last stood.
      savedPos[0] = ballPos[0];
      savedPos[1] = ballPos[1];
      savedPos[2] = ballPos[2];
    } else if (playPhase == 32768) {
      bushMesh.setTranslation(savedPos[0], savedPos[1], savedPos[2]);
      bushMesh.setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      bushMesh.postRotate(heading, 0.0F, 0.0F, -1.0F);
      bushMesh.setRenderingEnable(true);
    }
    holeMeshB.setTranslation(holePos[0], holePos[1], holePos[2] + 0.0F);
    holeMeshA.setTranslation(holePos[0], holePos[1], holePos[2] + 0.0F);
    holeMeshA.setTranslation(holePos[0], holePos[1], holePos[2]);
  }

  // keeps the last loaded resource so repeated requests for the same name are not reloaded
  private static byte[] loadCachedBytes(String fileName, int flag)
  {
    // Names are compared by reference, so only the same String object hits the cache and an equal
    // string built elsewhere reloads. On a hit the flag is ignored.
    if (fileName == cachedName) {
      return cachedBytes;
    }
    // The old buffer is dropped and collected before loading, so two large buffers are not held at
    // once.
    cachedBytes = null;
    System.gc();
    cachedBytes = ResourceLoader.loadBytes(fileName, flag);
    cachedName = fileName;
    return cachedBytes;
  }

  private static Mesh buildMeshFromResource(String fileName, Appearance appearance, int meshType, int subId)
  {
    byte[] data = loadCachedBytes(fileName, subId);
    int marker = 0;
    // Records are scanned in order until one has the wanted type. Each record starts with a 7-byte
    // header: little-endian type, vertex count and triangle count, then a one-byte table size.
    while ((short)(data[(marker + 0)] & 0xFF | (data[(marker + 0 + 1)] & 0xFF) << 8) != meshType) {
      int vertexCount = data[(marker + 2)] & 0xFF | (data[(marker + 2 + 1)] & 0xFF) << 8;
      // With a table, each coordinate is one byte indexing a table of little-endian shorts.
      // Without one, each vertex stores three shorts, which is 6 bytes.
      if (data[(marker + 6)] != 0)
        marker += vertexCount * 3 + (data[(marker + 6)] & 0xFF) * 2;
      else {
        marker += vertexCount * 6;
      }
      // A record's size is the 7-byte header plus its positions plus two texture bytes per vertex.
      // For example, 10 vertices without a table take 7 + 60 + 20 = 87 bytes.
      marker += 7 + vertexCount * 2;
      if (marker >= data.length) System.out.println("PROBLEM!!!");  } 
    int vCount = data[(marker + 2)] & 0xFF | (data[(marker + 2 + 1)] & 0xFF) << 8;
    int iCount = data[(marker + 4)] & 0xFF | (data[(marker + 4 + 1)] & 0xFF) << 8;
    int icnt = data[(marker + 6)] & 0xFF;
    short[] arr = new short[vCount * 3];
    marker += 7;
    int buffer2;
    int j;
    if (icnt != 0) {
      // positions are indices into a table of shorts stored after them
      short[] arr0 = new short[icnt];
      int offs = marker + vCount * 3;
      for (j = 0; j < icnt; j++) {
        arr0[j] = ((short)(data[(offs + j * 2 + 0)] & 0xFF | (data[(offs + j * 2 + 1)] & 0xFF) << 8));
      }
      for (j = 0; j < vCount * 3; j++) {
        // Index bytes are read unsigned and must be below icnt, which is itself at most 255.
        arr[j] = arr0[(data[(marker + j)] & 0xFF)];
      }
      buffer2 = marker + (vCount * 3 + icnt * 2);
    } else {
      for (j = 0; j < vCount; j++) {
        arr[(j * 3 + 0)] = ((short)(data[(marker + j * 6 + 0 + 0)] & 0xFF | (data[(marker + j * 6 + 0 + 1)] & 0xFF) << 8));
        arr[(j * 3 + 1)] = ((short)(data[(marker + j * 6 + 2 + 0)] & 0xFF | (data[(marker + j * 6 + 2 + 1)] & 0xFF) << 8));
        arr[(j * 3 + 2)] = ((short)(data[(marker + j * 6 + 4 + 0)] & 0xFF | (data[(marker + j * 6 + 4 + 1)] & 0xFF) << 8));
      }
      buffer2 = marker + vCount * 6;
    }
    short[] arr2 = new short[vCount * 2];
    for (j = 0; j < vCount; j++) {
      arr2[(j * 2 + 0)] = ((short)(data[(buffer2 + j * 2 + 0)] & 0xFF));
      arr2[(j * 2 + 1)] = ((short)(data[(buffer2 + j * 2 + 1)] & 0xFF));
    }
    // merge vertices with identical position and texture coordinates
    int[] stripLengths = new int[vCount];
    for (j = 0; j < vCount; j++) {
      stripLengths[j] = -1;
    }
    // In the first pass each vertex gets the index of the earliest vertex with equal position and
    // texture coordinates, or its own index if there is none.
    for (j = 0; j < vCount; j++) {
      if (stripLengths[j] == -1) {
        stripLengths[j] = j;
        for (int b = j + 1; b < vCount; b++) {
          if ((stripLengths[b] == -1) && (arr[(j * 3 + 0)] == arr[(b * 3 + 0)]) && (arr[(j * 3 + 1)] == arr[(b * 3 + 1)]) && (arr[(j * 3 + 2)] == arr[(b * 3 + 2)]) && (arr2[(j * 2 + 0)] == arr2[(b * 2 + 0)]) && (arr2[(j * 2 + 1)] == arr2[(b * 2 + 1)]))
          {
            stripLengths[b] = j;
          }
        }
      }
    }
    int count = 0;
    for (j = 0; j < vCount; j++) {
      if (stripLengths[j] == j) {
        arr[(count * 3 + 0)] = arr[(j * 3 + 0)];
        arr[(count * 3 + 1)] = arr[(j * 3 + 1)];
        arr[(count * 3 + 2)] = arr[(j * 3 + 2)];
        arr2[(count * 2 + 0)] = arr2[(j * 2 + 0)];
        arr2[(count * 2 + 1)] = arr2[(j * 2 + 1)];
        stripLengths[j] = count;
        count++;
      } else {
        // A duplicate always points to an earlier vertex whose entry has already been replaced by
        // its compacted index, so one lookup gives the final index.
        stripLengths[j] = stripLengths[stripLengths[j]];
      }
    }
    // count is now the number of distinct vertices. arr and arr2 hold them at the front, and
    // stripLengths maps every original vertex to one of them.
    VertexArray va = new VertexArray(count, 3, 2);
    va.set(0, count, arr);
    VertexArray va2 = new VertexArray(count, 2, 2);
    va2.set(0, count, arr2);
    // Every strip has length 3, so the mesh is iCount separate triangles using 3 * iCount entries
    // of the remapped index list. vCount must be at least that.
    int[] il = new int[iCount];
    for (j = 0; j < iCount; j++) {
      il[j] = 3;
    }
    VertexBuffer buffer = new VertexBuffer();
    buffer.setPositions(va, 1.0F, null);
    // The scale is 1/128, so a texture byte of 128 maps to 1.0 and 255 to just under 2.0.
    buffer.setTexCoords(0, va2, 0.0078125F, null);
    TriangleStripArray strips = new TriangleStripArray(stripLengths, il);
    return new Mesh(buffer, strips, appearance);
  }

  private static void detachSceneNodes()
  {
    if (overlayWorld != null) {
      clearWorld();
      overlayWorld.removeChild(roomMeshB);
      overlayWorld.removeChild(camera);
      overlayWorld.removeChild(roomMeshA);
      overlayWorld.removeChild(roomMeshC);
      overlayWorld.removeChild(roomMeshB);
    }
    System.gc();
  }

  private static void enterStage(int stage)
  {
    try {
      sceneLevel = counters[2];

      loadLevelAssets(sceneLevel, stage);
    } catch (Exception e) {
      // Any failure while loading is reported by setting loadError to -1.
      loadError = -1;
    }
  }

  private static void unload3DMeshes()
  {
    int i = counters[0];
    if (gameState[9] != 0)
      i &= counters[1];
    if ((i & 0x8) != 0)
    {
      counters[0] &= ~0x8;
    }
    if ((i & 0x10) != 0)
    {
      counters[0] &= ~0x10;
    }
    try
    {
      detachSceneNodes();
    }
    catch (Exception local1) {
      System.out.println("unload3DMeshes =" + local1);
    }
  }

  private static void paintFrame(Graphics g)
  {
    // Nothing is drawn while golfState has any of these bits set.
    if ((golfState & 0x1038048) != 0) return;

    // The clip covers a 176 by 208 screen.
    g.setClip(0, 0, 176, 208);
    renderScene(g);
  }

  private static void loadSpaceResources(int key)
    throws IOException
  {
    // Case 0 must run first, because it allocates both six-entry arrays that cases 1 and 2 fill.
    switch (key) {
    case 0:
      byte[] pal = ResourceLoader.loadBytes(resourcePath, 3);
      byte[] data = ResourceLoader.loadBytes(resourcePath, 2);
      spaceSheets = new Image[6];
      spaceFrames = new byte[6][];
      spaceFrames[0] = ResourceLoader.loadBytes(resourcePath, 1);
      for (int i = 0; i < 3; i++) {
        spaceSheets[i] = ResourceLoader.createImage(data, pal, 738, i);
        // Entries 0 to 2 share one frame array, so changing it changes all three.
        spaceFrames[i] = spaceFrames[0];
      }
      spaceSheets[3] = ResourceLoader.loadImage(resourcePath, 6);
      spaceFrames[3] = ResourceLoader.loadBytes(resourcePath, 7);
      break;
    case 1:
      spaceSheets[4] = ResourceLoader.loadImage(resourcePath, 4);
      spaceFrames[4] = ResourceLoader.loadBytes(resourcePath, 5);
      break;
    case 2:
      spaceSheets[5] = Image.createImage("/gxi.png");
      spaceFrames[5] = ResourceLoader.loadBytes("/gxi.bin", 12);
      break;
    case 3:
      for (int i = 0; i < 10; i++)
        starColors[(1 + i)] = (ResourceLoader.nextRandom() & 0xFFFFFF);
      for (int i = 0; i < 100; i++) {
        // spaceBytes receives 300 bytes at offsets 440 to 739, so it needs at least 740 entries.
        int offset = 440 + i * 3;
        spaceBytes[(offset + 0)] = ((byte)(ResourceLoader.nextRandom() & 0xFF));
        spaceBytes[(offset + 1)] = ((byte)(ResourceLoader.nextRandom() & 0xFF));
        spaceBytes[(offset + 2)] = ((byte)(ResourceLoader.nextRandom() & 0xFF));
      }
      break;
    default:
      break;
    }
  }

  private static void releaseSpaceResources()
  {
    // This may be called when the arrays were never loaded or are already released.
    if (spaceSheets != null) {
      for (int i = 5; i >= 0; i--) {
        spaceSheets[i] = null;
      }
    }
    spaceSheets = null;

    if (spaceFrames != null) {
      for (int i = 5; i >= 0; i--) {
        spaceFrames[i] = null;
      }
    }
    spaceFrames = null;
  }

    private static void paintSpaceGame(Graphics graphics) {
        int j = 0;
        int i = 0;
        if ((arcadeState & 0x2800001e) != 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 16, 176, 176);
            int star = 0;
            for (int row = 0; row < 10; row++) {
                graphics.setColor(starColors[1 + row]);
                int column = 0;
                while (column < 10) {
                    int starX = 0xff & spaceBytes[440 + star * 3 + 0];
                    int starY = 0xff & spaceBytes[440 + star * 3 + 1];
                    // a star is shown or hidden depending on its phase and the scroll offset
                    if (((0xff & spaceBytes[440 + star * 3 + 2]) + spaceBytes[439] >> 4 & 1) != 0) {
                        // The scrolled row wraps at 256 because the mask applies to the sum.
                        int scrolledY = starY + spaceBytes[439] & 0xff;
                        // Scales 0..255 onto the 176-pixel playfield; for example 128 becomes 88.
                        graphics.fillRect(0 + starX * 176 / 255, 16 + scrolledY * 176 / 255, 1, 1);
                    }
                    column++;
                    star++;
                }
            }
            for (int actor = 0; actor < spaceBytes[0]; actor++) {
                int shortBase = 28 + actor * 9;
                int byteBase = 169 + actor * 9;
                int phase = spaceBytes[byteBase + 2] % 10;
                int x = 0 + (spaceShorts[shortBase + 0] >> 4);
                int y = 16 + (spaceShorts[shortBase + 1] >> 4);
                byte angle = spaceBytes[byteBase + 4];
                byte kind = spaceBytes[byteBase + 0];
                byte state;
                if ((state = spaceBytes[byteBase + 1]) != 6) {
                    byte sheet;
                    int frame;
                    if (state == 0) {
                        sheet = kind;
                        frame = 0;
                        if (kind != 3) {
                            int animationStep = spaceShorts[17] * 5 / 15;
                            int frameBase = 0;
                            int wave;
                            // Folds 0..4 into 0,1,2,1,0. The decrement then gives -1,0,1,0,-1, so
                            // only the middle three steps pick frame 24 or 25; the ends keep frame
                            // 0.
                            if ((wave = (animationStep + phase) % 5) > 2) {
                                wave = 4 - wave;
                            }
                            if (--wave >= 0) {
                                frame = 0 + (24 + wave);
                            }
                        }
                    } else if (state == 5) {
                        sheet = 4;
                        frame = 5 + spaceShorts[shortBase + 6] * 3 / 10;
                    } else {
                        sheet = kind;
                        // For angles 0..127 this gives frames 0..23; for example, angle 64 gives
                        // frame 12.
                        frame = angle * 24 / 128;
                    }
                    ResourceLoader.drawFrame(graphics, spaceSheets[sheet], spaceFrames[sheet], frame, x, y, 6, 20);
                }
            }
            // && binds tighter than ||, so a nonzero byte 30 alone is enough to draw this mark.
            if (spaceBytes[30] != 0 || spaceShorts[6] > 0 && (arcadeState & 4) != 0) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16776960);
                graphics.fillRect(0 + (spaceShorts[19] >> 4), 16 + (spaceShorts[20] >> 4) - 2, 1, 4);
            }
            int playerX = 0 + (spaceShorts[18] >> 4);
            int playerFrame = -1;
            if ((arcadeState & 0x10) != 0) {
                playerFrame = 1 + spaceShorts[1] * 4 / 10;
            } else if ((arcadeState & 4) != 0) {
                playerFrame = 0;
            }
            if (playerFrame >= 0) {
                ResourceLoader.drawFrame(graphics, spaceSheets[4], spaceFrames[4], playerFrame, playerX, 177, 6, 20);
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16777215);
            for (int shot = 0; shot < spaceShorts[0]; shot++) {
                int shotBase = 298 + shot * 2;
                graphics.fillRect(0 + (spaceShorts[shotBase + 0] >> 4), 16 + (spaceShorts[shotBase + 1] >> 4) - 2, 1, 4);
            }
            // The bands and border are painted last so sprites crossing the playfield edge (y
            // 16..191) are cut off.
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 0, 208);
            graphics.fillRect(176, 0, 0, 208);
            graphics.fillRect(0, 0, 176, 16);
            graphics.fillRect(0, 192, 176, 16);
            graphics.setColor(222);
            // The border outlines the playfield one pixel outside its top edge.
            graphics.drawRect(-1, 15, 177, 177);
            return;
        }
        if ((arcadeState & 0x80000000) != 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    /**
     * Loading is split into steps so it can be spread over several calls. paintMaze needs both
     * step 0 and step 1.
     */
    private static void loadMazeResources(int step) throws IOException {
        switch (step) {
            case 0:
                {
                    mazeImage = Image.createImage(140, 155);
                    mazeGraphics = mazeImage.getGraphics();
                    Image image = ResourceLoader.loadImage("/pm.cat", 3);
                    mazeGraphics.drawImage(image, 0, 0, 20);
                    mazeFlashImage = ResourceLoader.createImage(ResourceLoader.loadBytes("/pm.cat", 3),
                            ResourceLoader.loadBytes("/pm.cat", 4), 578, 0);
                    return;
                }
            case 1:
                mazeSprites = ResourceLoader.loadImage("/pm.cat", 1);
                mazeFrames = ResourceLoader.loadBytes("/pm.cat", 2);
                break;
            default:
                break;
        }
    }

    /**
     * Dropping both the image and its Graphics lets the offscreen buffer be collected. The maze
     * must be loaded again before painting.
     */
    private static void releaseMazeResources() {
        mazeFrames = null;
        mazeSprites = null;
        mazeFlashImage = null;
        mazeGraphics = null;
        mazeImage = null;
    }

    private static void paintMazeBackground(Graphics graphics) {
        // only cells whose state differs from the last drawn state are redrawn
        for (int column = 2; column < 30; column++) {
            int changed;
            // Column bit masks: index 160 holds the wanted cells and 272 the cells last drawn into
            // mazeImage. XOR leaves only the rows that changed.
            if ((changed = mazeState[160 + column] ^ mazeState[272 + column]) != 0) {
                for (int row = 0; row < 31; row++) {
                    if ((changed & 1 << row) != 0) {
                        // Columns 2..29 and rows 0..30 at 5 pixels each give 28 x 31 cells,
                        // exactly the 140 x 155 mazeImage.
                        int x = 5 * (column - 2);
                        int y = 5 * (row - 0);
                        int frame = 50;
                        if ((mazeState[160 + column] & 1 << row) != 0) {
                            frame++;
                            // Only the four cells at columns 3 and 28, rows 3 and 23, use the
                            // frame after the plain filled one.
                            if ((column == 3 || column == 28) && (row == 3 || row == 23)) {
                                frame++;
                            }
                            // Record the drawn state so the cell is not redrawn until the wanted
                            // mask changes again.
                            mazeState[272 + column] |= 1 << row;
                        } else {
                            mazeState[272 + column] &= ~(1 << row);
                        }
                        ResourceLoader.drawFrame(mazeGraphics, mazeSprites, mazeFrames, frame, x, y, 4, 20);
                    }
                }
            }
        }
        graphics.drawImage(mazeImage, 18, 26, 20);
    }

    private static void paintMaze(Graphics graphics) {
        // Flashing alternates every 7 counts of mazeState[23]. While the flash image shows, the
        // drawn masks are left untouched, so the cache stays valid.
        if ((arcadeState & 0x40) != 0 && mazeState[23] / 7 % 2 == 1) {
            graphics.drawImage(mazeFlashImage, 18, 26, 20);
        } else {
            paintMazeBackground(graphics);
        }
        // pairs of (actor index, frame) are collected from index 304 on, then drawn
        int listEnd = 304;
        if ((arcadeState & 0x8000001) != 0) {
            // Records are 13 ints long, and mazeState[41] is an end index, not a count.
            int item = 197;
            while (item < mazeState[41]) {
                mazeState[listEnd + 0] = item;
                if (mazeState[item + 11] == 2) {
                    mazeState[listEnd + 1] = 57;
                }
                item += 13;
                listEnd += 2;
            }
        }
        if ((arcadeState & 0x8000031) != 0) {
            int actor = 0;
            int actorBase = 64;
            while (actor < mazeState[12]) {
                mazeState[listEnd + 0] = actorBase;
                if (mazeState[actorBase + 12] == 5) {
                    // Below 45 the frame alternates every 5 counts (timer * 3 / 15 is timer / 5).
                    if (mazeState[actorBase + 15] < 45 && (mazeState[actorBase + 15] * 3 / 15 & 1) == 0) {
                        mazeState[listEnd + 1] = 55;
                    } else {
                        mazeState[listEnd + 1] = 53;
                    }
                    // Adds 1 for counts 4..6, 11..13 and so on, giving a two-frame cycle about
                    // every 7 counts.
                    mazeState[listEnd + 1] += mazeState[actorBase + 2] * 2 / 7 % 2;
                } else {
                    // Frame is 14 + 8 per state value, plus 2 per direction value, plus the
                    // alternating bit.
                    mazeState[listEnd + 1] = 14 + 8 * mazeState[actorBase + 12];
                    mazeState[listEnd + 1] += mazeState[actorBase + 5] * 2;
                    mazeState[listEnd + 1] += mazeState[actorBase + 2] * 2 / 7 % 2;
                }
                actor++;
                actorBase += 16;
                listEnd += 2;
            }
        }
        if ((arcadeState & 0x8000031) != 0) {
            mazeState[listEnd + 0] = 51;
            if ((mazeState[61] & 5) != 0) {
                mazeState[listEnd + 1] = 0;
                int step;
                if ((step = mazeState[53] & 3) > 0) {
                    // A step of 1 or 3 adds 1 and a step of 2 adds 2; a step of 0 leaves frame 0.
                    mazeState[listEnd + 1] += 2 - (step & 1);
                    mazeState[listEnd + 1] += mazeState[56] * 2;
                }
            } else {
                mazeState[listEnd + 1] = 2 + mazeState[56] * 2;
            }
            listEnd += 2;
        } else if (arcadeState == 4) {
            mazeState[listEnd + 0] = 51;
            mazeState[listEnd + 1] = 9;
            // One frame per 9 counts; for example, count 45 gives frame 14.
            mazeState[listEnd + 1] += mazeState[23] * 5 / 45;
            listEnd += 2;
        }
        for (int entry = 304; entry < listEnd; entry += 2) {
            int actorIndex = mazeState[entry + 0];
            // Positions are 256 units per cell and 5 pixels per cell. Subtracting 512 skips the
            // two hidden columns, matching column - 2 in the background. For example, x 768 gives
            // 18 + 5 = 23.
            int x = 18 + ((mazeState[actorIndex + 0] - 512) * 5 >> 8);
            int y = 26 + ((mazeState[actorIndex + 1] - 0) * 5 >> 8);
            int frame = mazeState[entry + 1];
            ResourceLoader.drawFrame(graphics, mazeSprites, mazeFrames, frame, x, y, 4, 3);
        }
        maskOutside(graphics, 18, 26, 140, 155);
    }

    // blacks out the screen around the given rectangle
    private static void maskOutside(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, y);
        // For the maze rectangle this leaves the bottom band from y 181, 27 pixels tall, and the
        // right band from x 158, 18 pixels wide.
        graphics.fillRect(0, y + height, 176, 208 - (y + height));
        graphics.fillRect(0, y, x, height);
        graphics.fillRect(x + width, y, 176 - (x + width), height);
    }

    private static void loadDigResources(int step) throws IOException {
        switch (step) {
            case 0:
                // 20 columns by 21 rows of 8-pixel cells. It is drawn at (8, 20), so it ends at y
                // 188, where the bottom black band starts.
                digImage = Image.createImage(160, 168);
                digGraphics = digImage.getGraphics();
                return;
            case 1:
                digSprites = ResourceLoader.loadImage("/dd.cat", 0);
                digFrames = ResourceLoader.loadBytes("/dd.cat", 1);
                return;
            // Step 2 draws into digGraphics with digSprites, so steps 0 and 1 must have run first.
            case 2:
                {
                    int currentColor = 0;
                    for (int row = 0; row < 21; row++) {
                        // each soil layer starts with its own background and speck color
                        if (row == 0) {
                            digGraphics.setClip(0, 0, 160, 168);
                            digGraphics.setColor(170);
                            digGraphics.fillRect(0, 0, 160, 16);
                            currentColor = 16758784;
                            digGraphics.setColor(currentColor);
                        } else if (row == 2) {
                            digGraphics.setClip(0, 0, 160, 168);
                            digGraphics.setColor(16758784);
                            digGraphics.fillRect(0, row * 8, 160, 32);
                            currentColor = 14408448;
                            digGraphics.setColor(currentColor);
                        } else if (row == 6) {
                            digGraphics.setClip(0, 0, 160, 168);
                            digGraphics.setColor(14575616);
                            digGraphics.fillRect(0, row * 8, 160, 40);
                            currentColor = 16758784;
                            digGraphics.setColor(currentColor);
                        } else if (row == 11) {
                            digGraphics.setClip(0, 0, 160, 168);
                            digGraphics.setColor(12067072);
                            digGraphics.fillRect(0, row * 8, 160, 48);
                            currentColor = 14575616;
                            digGraphics.setColor(currentColor);
                        } else if (row == 17) {
                            digGraphics.setClip(0, 0, 160, 168);
                            digGraphics.setColor(9895936);
                            digGraphics.fillRect(0, row * 8, 160, 32);
                            currentColor = 12067072;
                            digGraphics.setColor(currentColor);
                        }
                        for (int column = 0; column < 20; column++) {
                            int x = column * 8;
                            int y = row * 8;
                            // Row 1 gets only a strip along its lower edge, in the color set at
                            // row 0.
                            if (row == 1) {
                                digGraphics.fillRect(x, y + 7, 8, 1);
                                digGraphics.fillRect(x + 1, y + 6, 2, 1);
                                digGraphics.fillRect(x + 5, y + 6, 2, 1);
                            } else if (row >= 2) {
                                digGraphics.setClip(0, 0, 160, 168);
                                // Five fixed one-pixel specks per cell are drawn before the tile,
                                // so a tile sprite covers them.
                                digGraphics.fillRect(x + 1, y, 1, 1);
                                digGraphics.fillRect(x + 6, y + 2, 1, 1);
                                digGraphics.fillRect(x, y + 4, 1, 1);
                                digGraphics.fillRect(x + 3, y + 4, 1, 1);
                                digGraphics.fillRect(x + 5, y + 7, 1, 1);
                                // Only cells whose low three bits are zero are drawn here; the
                                // type sits in bits 3..7.
                                if ((digTiles[column + 20 * row] & 7) == 0) {
                                    int tileType = digTiles[column + 20 * row] >> 3 & 0x1f;
                                    int frame;
                                    if ((frame = digTileFrames[tileType]) != -1) {
                                        ResourceLoader.drawFrame(digGraphics, digSprites, digFrames, frame, x, y, 6, 20);
                                    } else {
                                        digGraphics.setClip(0, 0, 176, 208);
                                        if (row < 2) {
                                            digGraphics.setColor(170);
                                        } else {
                                            digGraphics.setColor(0);
                                        }
                                        digGraphics.fillRect(x, y, 8, 8);
                                        // The fill changed the color, so the layer's speck color
                                        // is restored for the next cells.
                                        digGraphics.setColor(currentColor);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Painting the dig game after this requires running load steps 0..2 again.
     */
    private static void releaseDigResources() {
        digFrames = null;
        digSprites = null;
        digGraphics = null;
        digImage = null;
    }

    private static void paintDigGame(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(170);
        // Surrounds the 160 x 168 image at (8, 20): colored top band, black sides and bottom.
        graphics.fillRect(8, 0, 160, 20);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 8, 208);
        graphics.fillRect(168, 0, 8, 208);
        graphics.fillRect(8, 188, 160, 20);
        paintDigTiles(graphics);
        // pairs of (object index, frame) are collected from index 263 on, then drawn
        int listEnd = 263;
        // Item records are 9 ints long, and digState[3] is an end index. Flag 0x10 leaves an item
        // out.
        for (int item = 148; item < digState[3]; item += 9) {
            int itemFlags;
            if (((itemFlags = digState[item + 6]) & 0x10) == 0) {
                digState[listEnd + 0] = item;
                if ((itemFlags & 0x400) != 0) {
                    digState[listEnd + 1] = 94 + digState[item + 2] * 2 / 5 % 2;
                } else if ((itemFlags & 0x800) != 0) {
                    digState[listEnd + 1] = 96 + digState[item + 2] * 2 / 15;
                } else {
                    digState[listEnd + 1] = 94;
                }
                listEnd += 2;
            }
        }
        int enemy = 0;
        int enemyBase = 80;
        // Enemy records are 13 ints long from index 80, and digState[2] is a count. State 16 is
        // skipped.
        while (enemy < digState[2]) {
            int enemyState;
            if ((enemyState = digState[enemyBase + 6]) != 16) {
                digState[listEnd + 0] = enemyBase;
                if (enemyState == 4194304) {
                    digState[listEnd + 1] = 68;
                    // The shift and & bind after the arithmetic, so this is (4 * count / 7) & 1.
                    digState[listEnd + 1] += 4 * digState[enemyBase + 2] / 7 & 1;
                    digState[listEnd + 1] += 2 * (digState[enemyBase + 3] >> 1);
                } else if (enemyState == 32768) {
                    digState[listEnd + 1] = 68;
                    digState[listEnd + 1] += 2 * (digState[enemyBase + 3] >> 1);
                    // This state adds a second entry for the same enemy, so the list grows by two
                    // pairs.
                    listEnd += 2;
                    digState[listEnd + 0] = enemyBase;
                    digState[listEnd + 1] = 71 + digState[enemyBase + 11];
                    digState[listEnd + 1] += 3 * (digState[enemyBase + 3] >> 1);
                } else {
                    if (digState[enemyBase + 7] == 2) {
                        digState[listEnd + 1] = 78;
                    } else {
                        digState[listEnd + 1] = 52;
                    }
                    if ((digState[enemyBase + 6] & 0x1000) != 0) {
                        digState[listEnd + 1] += 14 + ((digState[enemyBase + 2] << 1) / 3 & 1);
                    } else {
                        if (digState[enemyBase + 6] == 256) {
                            digState[listEnd + 1] += 3 + digState[enemyBase + 10] - 1;
                        } else if ((enemyState & 0x4100000) != 0) {
                            digState[listEnd + 1] += 2;
                        } else if (enemyState == 33554432) {
                            digState[listEnd + 1] += 6;
                        } else {
                            // The sum of x and y crossing each 256 units, one cell, toggles the
                            // frame.
                            digState[listEnd + 1] += digState[enemyBase + 0] + digState[enemyBase + 1] >> 8 & 1;
                        }
                        digState[listEnd + 1] += 7 * (digState[enemyBase + 3] >> 1);
                    }
                }
                listEnd += 2;
            }
            enemy++;
            enemyBase += 13;
        }
        // Rock records are 10 ints long, and digState[6] is an end index.
        for (int rock = 202; rock < digState[6]; rock += 10) {
            if ((digState[rock + 6] & 0x10) == 0) {
                digState[listEnd + 0] = rock;
                digState[listEnd + 1] = 98 + digState[rock + 9];
                listEnd += 2;
            }
        }
        if (arcadeState != 536870912 || gameState[7] == 1) {
            digState[listEnd + 0] = 65;
            if (digState[71] != 16) {
                if ((digState[71] & 0x40001) != 0) {
                    if (digState[76] != 0) {
                        digState[listEnd + 1] = 0;
                    } else {
                        digState[listEnd + 1] = 4;
                    }
                    // Toggles every 64 units of x + y, which is 2 pixels.
                    digState[listEnd + 1] += digState[65] + digState[66] >> 6 & 1;
                } else if ((digState[71] & 0x10000) != 0) {
                    digState[listEnd + 1] = 6;
                } else if ((digState[71] & 0x80000) != 0) {
                    digState[listEnd + 1] = 2;
                } else if ((digState[71] & 0x40) != 0) {
                    digState[listEnd + 1] = 3;
                } else if (digState[71] == 131072) {
                    // One frame per 30 / 4 counts; for example, count 30 gives frame 13.
                    digState[listEnd + 1] = 9 + 4 * digState[67] / 30;
                } else if ((digState[71] & 0x4100000) != 0) {
                    digState[listEnd + 1] = 8;
                } else {
                    digState[listEnd + 1] = 4;
                }
                // Each value of digState[68] selects its own block of 13 frames.
                digState[listEnd + 1] += 13 * digState[68];
                listEnd += 2;
            }
        }
        if (digState[258] != 16) {
            int direction = digState[68];
            int startX = digState[261];
            int startY = digState[262];
            int endX = digState[252];
            int endY = digState[253];
            // The tip uses frame 105 + direction; after the first pass the frame switches to 101 +
            // direction for the rest of the line.
            int frame = direction + 101 + 4;
            // One segment per 512 units of Manhattan distance between start and tip. The sum is
            // taken before the shift. For example, dx 1024 and dy 0 give 2, so three sprites are
            // drawn (segments 0, 1 and 2).
            int segments = Math.abs(endX - startX) + (endY - startY > 0 ? endY - startY : -(endY - startY)) >> 9;
            // the first segment drawn is the tip, the rest are the line back towards the start
            for (int segment = 0; segment <= segments; segment++) {
                // Each segment steps back from the tip by the direction table entry scaled to 512
                // units. Positions use 256 units per 8-pixel cell, so each step is 16 pixels.
                int x = ((endX - segment * (digState[28 + direction] << 9)) * 8 >> 8) + 8;
                int y = ((endY - segment * (digState[27 + direction] << 9)) * 8 >> 8) + 20;
                ResourceLoader.drawFrame(graphics, digSprites, digFrames, frame, x, y, 6, 20);
                frame = 101 + direction;
            }
        }
        for (int entry = 263; entry < listEnd; entry += 2) {
            int objectIndex = digState[entry + 0];
            int frame = digState[entry + 1];
            // 256 units per 8-pixel cell, offset by the image position (8, 20).
            int x = (digState[objectIndex + 0] * 8 >> 8) + 8;
            int y = (digState[objectIndex + 1] * 8 >> 8) + 20;
            ResourceLoader.drawFrame(graphics, digSprites, digFrames, frame, x, y, 6, 20);
        }
    }

    private static void paintDigTiles(Graphics graphics) {
        // each column keeps a bit mask of rows that need redrawing
        for (int column = 0; column < 20; column++) {
            if (digState[232 + column] != 0) {
                for (int row = 0; row < 21; row++) {
                    if ((digState[232 + column] >> row & 1) != 0) {
                        // The bit is cleared first, so each marked cell is redrawn once.
                        digState[232 + column] &= ~(1 << row);
                        int tileType = digTiles[column + 20 * row] >> 3 & 0x1f;
                        int x = column * 8;
                        int y = row * 8;
                        // Types 0 and 1 are cleared to the background instead of drawn.
                        if ((tileType & 0x1e) != 0) {
                            int frame;
                            if ((frame = digTileFrames[tileType]) != -1 && row >= 2) {
                                ResourceLoader.drawFrame(digGraphics, digSprites, digFrames, frame, x, y, 6, 20);
                            }
                        } else {
                            digGraphics.setClip(0, 0, 176, 208);
                            if (row < 2) {
                                digGraphics.setColor(170);
                            } else {
                                digGraphics.setColor(0);
                            }
                            digGraphics.fillRect(x, y, 8, 8);
                        }
                    }
                }
            }
        }
        graphics.drawImage(digImage, 8, 20, 20);
    }

    private static void loadCraneResources(int step) throws IOException {
        switch (step) {
            case 0:
                craneSprites = Image.createImage("/cli.png");
                craneFrames = loadCachedBytes("/cli.bin", 276);
                return;
            case 1:
                craneBackground = Image.createImage("/clb.png");
                break;
            default:
                break;
        }
    }

    private static void releaseCraneResources() {
        craneFrames = null;
        craneSprites = null;
        craneBackground = null;
    }

    private static void paintCraneGame(Graphics g) {
        int y;
        int x;
        if ((arcadeState & 0x6c000ffe) != 0) {
            g.setClip(0, 0, 176, 208);
            g.drawImage(craneBackground, 0, 0, 20);
            // craneState[14] is a signed 16-bit position mapped onto the 176-pixel width: -32768
            // gives 0, 0 gives 88, 32767 gives 175.
            x = ((craneState[14] + 32768) * 176) >> 16;
            // Step back in 35-pixel tiles until x is at or left of the edge, so the scrolling row
            // below always covers the full width.
            while (x > 0) {
                x -= 35;
            }
            while (x < 176) {
                ResourceLoader.drawFrame(g, craneSprites, craneFrames, 1, x, 170, 6, 20);
                x += 35;
            }
            x = 0;
            while (x < 176) {
                ResourceLoader.drawFrame(g, craneSprites, craneFrames, 0, x, 42, 6, 20);
                x += 35;
            }
            x = ((craneState[18] + 32768) * 176) >> 16;
            ResourceLoader.drawFrame(g, craneSprites, craneFrames, 3, x, 42, 6, 20);
            int top = (craneState[19] * 208) >> 16;
            ResourceLoader.drawFrame(g, craneSprites, craneFrames, 5, x, top, 6, 20);
            // Start the column 56 pixels above the player and stack frame 4 upward in 20-pixel
            // steps while it stays below the top row at 42.
            y = (((craneState[19] * 208) >> 16) - 36) - 20;
            while (y > 42) {
                ResourceLoader.drawFrame(g, craneSprites, craneFrames, 4, x, y, 6, 20);
                y -= 20;
            }
            // The last segment can reach above y 42, so it is drawn with a clip that starts at y
            // 42.
            ResourceLoader.drawFrameClipped(g, craneSprites, craneFrames, 4, x, y, 6, 20, 0, 42, 176, y + 20);
            int playerY = (craneState[19] * 208) >> 16;
            int pose;
            if (arcadeState == 16) {
                pose = 11;
            } else if (arcadeState == 32) {
                pose = 14;
            } else if ((arcadeState & 576) != 0) {
                pose = 11;
            } else if (arcadeState == 128) {
                pose = 11;
            } else {
                pose = 8;
            }
            ResourceLoader.drawFrame(g, craneSprites, craneFrames, pose, x, playerY, 6, 20);
            ResourceLoader.drawFrame(g, craneSprites, craneFrames, pose + 1, x, playerY, 6, 20);
            // This overlay sits between pose+1 and pose+2, so moving it after line 125 would draw
            // it over the top layer.
            if ((arcadeState & 576) != 0) {
                if ((craneState[2] & 128) == 0) {
                    ResourceLoader.drawFrame(g, craneSprites, craneFrames, (2 * craneState[23]) + 17 + 1, x, playerY, 6, 20);
                } else {
                    ResourceLoader.drawFrame(g, craneSprites, craneFrames, 30, x, playerY, 6, 20);
                }
            } else if (arcadeState == 128) {
                // Frame 43 plus three fifths of craneState[1]; for example 5 gives frame 46.
                ResourceLoader.drawFrame(g, craneSprites, craneFrames, 43 + ((craneState[1] * 3) / 5), x, playerY, 6, 20);
            }
            ResourceLoader.drawFrame(g, craneSprites, craneFrames, pose + 2, x, playerY, 6, 20);
            // objects are stored as groups of six values starting at index 24
            int index = 24;
            // craneState[5] is the exclusive end index of the records. Flag bit 1 wins over bit 8,
            // and a record with neither bit is skipped.
            while (index < craneState[5]) {
                if ((craneState[index + 4] & 1) != 0) {
                    int objectX = ((craneState[index + 0] + 32768) * 176) >> 16;
                    int objectY = (craneState[index + 1] * 208) >> 16;
                    ResourceLoader.drawFrame(g, craneSprites, craneFrames, 7, objectX, objectY, 6, 20);
                    ResourceLoader.drawFrame(g, craneSprites, craneFrames, (craneState[index + 3] * 2) + 17, objectX, objectY, 6, 20);
                } else {
                    if ((craneState[index + 4] & 8) != 0) {
                        int objectX = ((craneState[index + 0] + 32768) * 176) >> 16;
                        int objectY = (craneState[index + 1] * 208) >> 16;
                        ResourceLoader.drawFrame(g, craneSprites, craneFrames, 7, objectX, objectY, 6, 20);
                        int frame;
                        if (((craneState[index + 5] >> 9) & 1) == 0) {
                            frame = 29;
                        } else {
                            frame = 41;
                        }
                        ResourceLoader.drawFrame(g, craneSprites, craneFrames, frame, objectX, objectY, 6, 20);
                    }
                }
                index += 6;
            }
        }
    }

    private static void loadModeResources(int step) throws IOException {
        if (mode == 1) {
            loadPlayResources(step);
        } else if (step == 0) {
            switch (mode) {
                case 2:
                    stageImage = ResourceLoader.loadImage(resourcePath, 8);
                    break;
                case 4:
                    stageImage = ResourceLoader.loadImage("/pm.cat", 5);
                    break;
                case 8:
                    stageImage = ResourceLoader.loadImage("/dd.cat", 3);
                    break;
                case 16:
                    stageImage = Image.createImage("/clt.png");
                    break;
                default:
                    break;
            }
        }
        // Step 3 also runs when mode is 1, because this check sits outside the mode branch.
        if (step == 3) {
            softKeyImage = Image.createImage("/mico.png");
            softKeyFrames = ResourceLoader.loadBytes("/mico.bin", 24);
        }
    }

    private static void unloadModeResources() {
        unloadPlayResources();
        stageImage = null;
        softKeyFrames = null;
        softKeyImage = null;
    }

    private static void drawPhaseScreen(Graphics g) {
        if (mode == 1) {
            drawPlayScreen(g);
            return;
        }
        // Mask 30 covers modes 2, 4, 8 and 16; mode 1 is handled above.
        if ((mode & 30) != 0) {
            if (arcadeState == -2147483648) {
                g.setClip(0, 0, 176, 208);
                // vertical gradient fading to black in 20 bands
                int top = 0;
                int band = 1;
                while (band <= 20) {
                    // Band 1 is red 54, blue 109, and band 20 is pure black. The green term is
                    // always 0.
                    int color = ((57 * (20 - band)) / 20) << 16 | ((0 * (20 - band)) / 20) << 8 | ((115 * (20 - band)) / 20);
                    g.setColor(color);
                    // Heights come from cumulative band edges, so rounding never leaves a gap:
                    // 208/20 is 10.4, and the bands come out 10, 10, 11 and so on, totalling
                    // exactly 208.
                    int height = ((208 * band) / 20) - top;
                    g.fillRect(0, top, 176, height);
                    top += height;
                    band++;
                }
                GameData.hold = 1;
                GameData.drawPanel(g, stateTicks > 15);
                if (modeId == 8) {
                    g.setClip(0, 0, 176, 208);
                    // Anchor 3 centres the stage image on the layout point.
                    g.drawImage(stageImage, GameData.layout[200], GameData.layout[201], 3);
                    if (mode == 4) {
                        drawMazeLegend(g);
                    } else if (mode == 2) {
                        drawSpaceLegend(g);
                    } else if (mode == 8) {
                        drawDigLegend(g);
                    } else if (mode == 16) {
                        drawCraneLegend(g);
                    }
                }
            } else {
                if (mode == 4) {
                    drawMazeLegend(g);
                } else if (mode == 2) {
                    drawSpaceLegend(g);
                } else if (mode == 8) {
                    drawDigLegend(g);
                } else if (mode == 16) {
                    drawCraneLegend(g);
                }
                drawStatusBars(g);
            }
        }
    }

    private static void drawStatusBars(Graphics g) {
        // Mask covers bits 31 and 29 of arcadeState.
        if ((arcadeState & -1610612736) != 0) {
            GameData.hold = 1;
            int elapsed = gameState[9] == 0 ? stateTicks - 30 : stateTicks - 45;
            if (elapsed > 0) {
                // blink flips roughly every 7.5 ticks: elapsed 0..7 gives 0, and 8..14 gives 1.
                int blink = (elapsed * 2) / 15;
                if ((blink & 1) == 0) {
                    GameData.layout[4] = 1;
                } else {
                    GameData.layout[4] = 0;
                }
                // layout[5] follows the blink only while values[188] is nonzero.
                if (GameData.values[188] != 0) {
                    GameData.layout[5] = GameData.layout[4];
                }
            }
            GameData.drawPanel(g, stateTicks > 15);
        }
        if (arcadeState == 134217728) {
            // Visible for 7 ticks, hidden for 7.
            int blink = stateTicks / 7;
            if ((blink & 1) == 0) {
                GameData.drawText(g, 88, 117, 1, 0, 18, 0, 33);
            }
        }
        if ((gameState[32] & 1) != 0 && arcadeState != -2147483648) {
            int length = GameData.formatNumber(gameState[8], 4, 1);
            GameData.drawChars(88, 0, 1, GameData.textBuffer, 0, length, 0, 17);
        }
        if ((gameState[32] & 2) != 0 && (arcadeState & -1610612736) == 0) {
            g.setClip(0, 0, 176, 208);
            // counters[3] must not be zero. For example, 4 of 8 fills 88 pixels green, and the
            // rest is drawn red.
            int barWidth = (counters[4] * 176) / counters[3];
            g.setColor(11534336);
            g.fillRect(barWidth + 0, 194, 176 - barWidth, 5);
            g.setColor(65280);
            g.fillRect(0, 194, barWidth, 5);
            g.setColor(16777215);
            g.drawRoundRect(0, 193, 175, 6, 2, 2);
        }
        if (modeId != 9 && (arcadeState & 536870912) == 0) {
            ResourceLoader.drawFrame(g, softKeyImage, softKeyFrames, 2, 176, 208, 6, 20);
        }
    }

    private static void drawSoftKeys(Graphics g) {
        if (playPhase == 2) {
            ResourceLoader.drawFrame(g, softKeyImage, softKeyFrames, 3, 176, 208, 6, 20);
        } else {
            ResourceLoader.drawFrame(g, softKeyImage, softKeyFrames, 1, 176, 208, 6, 20);
        }
        // Mask 4099 covers bits 0, 1 and 12.
        if ((playPhase & 4099) != 0) {
            ResourceLoader.drawFrame(g, softKeyImage, softKeyFrames, 0, 0, 208, 6, 20);
        }
    }

    private static void drawMenuItems(Graphics g, int kind, int item) {
        if (kind == 1) {
            if (item == 5) {
                g.setClip(GameData.layout[200], GameData.layout[201], GameData.layout[202], GameData.layout[203]);
                // layout[237] maps 800 units onto a full 0..4095 turn, wrapping every 800; 400
                // gives 2048, which is frame 2 in drawShadowSprite.
                drawShadowSprite(g, GameData.layout[204], GameData.layout[205], GameData.layout[2], 4095 & ((GameData.layout[237] << 12) / 800), false, true);
            }
            if (item == 15) {
                g.setClip(GameData.layout[200], GameData.layout[201], GameData.layout[202], GameData.layout[203]);
                int width = 44;
                drawShadowSprite(g, GameData.layout[204], GameData.layout[205], GameData.values[150], GameData.layout[210], false, true);
                // A second sprite is present unless values[151] is -1, and it widens the trail
                // from 44 to 70.
                if (GameData.values[151] != -1) {
                    drawShadowSprite(g, GameData.layout[206], GameData.layout[207], GameData.values[151], GameData.layout[210], true, true);
                    width = 70;
                }
                drawDotTrail(g, GameData.layout[200] + (GameData.layout[202] >> 1), GameData.layout[205], width, 69);
            }
        }
        if (GameData.values[190] != 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, GameData.layout[200] + 1, 176, GameData.layout[201] - 2);
            drawWindIndicator(g, GameData.layout[202]);
        }
    }

    private static void drawWindIndicator(Graphics g, int y) {
        int elapsed = currentTick - counter;
        // Example: 2000 ms elapsed gives cycle 1024, a quarter of the way across.
        int cycle = ((elapsed << 12) / 8000) & 4095;
        // Four walk frames, each shown for 200 ms. flapFrame is always 0, so only facing picks
        // frames 8/9 and 10/11.
        int walkFrame = ((elapsed * 4) / 800) % 4;
        int flapFrame = ((elapsed * 1) / 500) % 1;
        int facing = 1;
        // second half of the cycle walks back the other way
        if (cycle >= 2048) {
            cycle = 4096 - cycle;
            facing = 0;
        }
        // cycle is a triangle wave over 8000 ms. x runs from -30 to 206, so the walker starts and
        // ends off both edges of the 176-pixel screen.
        int x = ((cycle * 236) >> 11) - 30;
        ResourceLoader.drawFrame(g, spriteSheet, spriteSheetFrames, 0 + walkFrame + (facing * 4), x - 20, y, 6, 0);
        ResourceLoader.drawFrame(g, spriteSheet, spriteSheetFrames, 8 + flapFrame + (facing * 1), x + 10, y, 6, 0);
        ResourceLoader.drawFrame(g, spriteSheet, spriteSheetFrames, 10 + flapFrame + (facing * 1), x + 20, y, 6, 0);
    }

    private static void drawDotTrail(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, 176, 208);
        int index = 0;
        while (index < particleCount) {
            g.setColor(particleData[index + 6]);
            // Each record is 7 ints: [0] is the x fraction and [2] the upward y fraction, both out
            // of 65536, and [6] is the colour. particleCount counts ints, not records. For
            // example, [0] of 32768 with width 44 lands 22 pixels right of x.
            g.fillRect(x + ((particleData[index + 0] * width) >> 16), y - ((particleData[index + 2] * height) >> 16), 2, 2);
            index += 7;
        }
    }

    private static void drawShadowSprite(Graphics g, int x, int y, int sprite, int rotation, boolean second, boolean visible) {
        // rotation 0..4095 selects one of four frames in 1024-wide steps.
        int frame = rotation >> 10;
        g.setColor(2294607);
        // The shadow ellipse is drawn even when visible is false; second always uses sprite slot
        // 4.
        g.fillArc((x - 13), (y - 6) - 7, 26, 13, 0, 360);
        if (visible) {
            if (second) {
                sprite = 4;
            }
            ResourceLoader.drawFrame(g, characterImages[sprite], characterFrames[sprite], frame, x, y, 6, 20);
        }
    }

    private static void loadPlayResources(int step) throws IOException {
        switch (step) {
            case 0:
                hudImage = Image.createImage("/gfhd.png");
                hudFrames = ResourceLoader.loadBytes("/gfhd.bin", 48);
                return;
            // Step 1 reads hudFrames, so step 0 must run first. For example, left 10 and byte 12
            // of 16 give space 96, hudScoreX 112, and hudStrokesX 124 plus byte 16.
            case 1: {
                hudY = 4 + hudFrames[23];
                byte left = hudFrames[18];
                int space = 122 - left - hudFrames[12];
                hudCoinsX = ((3 * space) >> 3) + hudFrames[22];
                hudScoreX = left + ((4 * space) >> 3) + 54;
                hudStrokesX = ((5 * space) >> 3) + left + 54;
                hudStrokesX += hudFrames[16];
                break;
            }
            default:
                break;
        }
    }

    private static void unloadPlayResources() {
        hudFrames = null;
        hudImage = null;
    }

    private static void drawPlayScreen(Graphics g) {
        debugOn = false;
        if ((golfState & 0x38048) != 0) {
            // State 32768 always forces a full redraw.
            if (golfState == 32768) {
                GameData.hold = 1;
            }
            boolean deselectAll = GameData.hold > 0;
            GameData.drawPanel(g, true);
            if (deselectAll) {
                if (golfState == 32768) {
                }
            }
        } else {
            if (playPhase == 2) {
                drawProgressBar(g);
            } else if (modeId != 9 && (playPhase & 266241) != 0) {
                ResourceLoader.drawFrame(g, hudImage, hudFrames, 4, 0, hudY, 6, 20);
                ResourceLoader.drawFrame(g, hudImage, hudFrames, 5, 176, hudY, 6, 20);
                ResourceLoader.drawFrame(g, hudImage, hudFrames, 6, 0, 208, 6, 20);
                ResourceLoader.drawFrame(g, hudImage, hudFrames, 7, 176, 208, 6, 20);
            }
            int hole = gameState[34];
            // Interpolates from gameState[26] to gameState[11] over 22 steps of gameState[25]; for
            // example 100 to 200 at step 11 gives 150, and step 22 gives exactly 200.
            int value = gameState[26] + (gameState[11] - gameState[26]) * gameState[25] / 22;
            int length = GameData.formatNumber(value, 6, 1);
            GameData.drawChars(hudScoreX, hudY + 4, 1, GameData.textBuffer, 0, length, 0, 40);
            length = GameData.formatNumber(playerStats[hole][2], 1, 0);
            ResourceLoader.drawFrame(g, hudImage, hudFrames, 3, hudCoinsX, hudY, 6, 20);
            GameData.drawChars(hudCoinsX, hudY, 0, GameData.textBuffer, 0, length, 1, 40);
            length = GameData.formatNumber(playerStats[hole][4], 2, 0);
            ResourceLoader.drawFrame(g, hudImage, hudFrames, 2, hudStrokesX, hudY, 6, 20);
            GameData.drawChars(hudStrokesX, hudY, 0, GameData.textBuffer, 0, length, 1, 40);
            if ((golfState & 0xa6000003) != 0) {
                GameData.hold = 1;
                GameData.drawPanel(g, true);
            } else {
                if ((golfState & 0xc42004) != 0) {
                    int blink = 0;
                    int lines = 1;
                    int textIndex = 0;
                    int textGroup = 30;
                    if (golfState == 4) {
                        textIndex = 6;
                    } else if (golfState == 262144) {
                        textIndex = 2;
                    } else if (golfState == 4194304) {
                        textIndex = 4;
                    } else if (golfState == 8388608) {
                        blink = 1;
                        lines = 2;
                        textIndex = 5;
                    } else if (golfState == 8192) {
                        textGroup = 19;
                        textIndex = gameState[5] + 5;
                    }
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 84, 176, 40);
                    g.setColor(16777215);
                    g.fillRect(0, 84, 176, 2);
                    g.fillRect(0, 124, 176, 2);
                    // Only the bit-23 message flashes, 7 frames on and 7 off, and it stays lit
                    // once eventTicks reaches 42.
                    if ((blink == 0 || eventTicks >= 42 || ((eventTicks / 7) & 1) == 0)) {
                        // Two-line text is raised by 5 pixels per extra line.
                        GameData.drawText(g, 88, 109 - (5 * (lines - 1)), 1, 0, textGroup, textIndex, 33);
                        if (golfState == 8388608) {
                            length = GameData.formatNumber(GameData.values[194], 6, 1);
                            GameData.drawChars(88, 116, 1, GameData.textBuffer, 0, length, 0, 33);
                        }
                    }
                } else if (modeId != 9) {
                    drawSoftKeys(g);
                }
            }
        }
        if (debugOn) {
            if ((golfState & 67108864) != 0) {
                ResourceLoader.drawFrame(g, GameData.spriteImages[1][0], GameData.spriteFrames[1], 4 + GameData.layout[52], GameData.layout[190], GameData.layout[191], 6, 20);
            } else {
                // step changes every 2.5 frames. Adding 1 or 2 modulo 3 always lands on a
                // different frame than before, provided layout[211] is not negative.
                int step = (6 * eventTicks) / 15 % 3;
                if (step != GameData.layout[210]) {
                    GameData.layout[210] = step;
                    GameData.layout[211] += 1 + (ResourceLoader.nextRandom() & 1);
                    GameData.layout[211] %= 3;
                }
                ResourceLoader.drawFrame(g, GameData.spriteImages[2][0], GameData.spriteFrames[2], 12 + GameData.layout[211], GameData.layout[190], GameData.layout[191], 6, 20);
            }
            ResourceLoader.drawFrame(g, GameData.spriteImages[2][0], GameData.spriteFrames[2], 11, GameData.layout[190], GameData.layout[191], 6, 20);
        }
    }

    private static void drawProgressBar(Graphics g) {
        ResourceLoader.drawFrame(g, hudImage, hudFrames, 0, 88, 198, 6, 20);
        // hudFrames[10] and [11] are signed anchor offsets; bytes 6 to 9 are read unsigned as
        // size and source position.
        int left = 88 - hudFrames[10];
        int top = 198 - hudFrames[11];
        int width = hudFrames[6] & 255;
        int height = hudFrames[7] & 255;
        int sourceX = hudFrames[8] & 255;
        int sourceY = hudFrames[9] & 255;
        // The clip width grows with ballState[38] from 256 (zero width) to maxPower (full
        // width); with a limit of 5120, a value of 2688 shows half. maxPower must not be 256.
        g.setClip(left, top, width * (ballState[38] - 256) / (maxPower - 256), height);
        // The whole sheet is shifted so frame 0's source area lands at left/top; the clip reveals
        // only the filled part.
        g.drawImage(hudImage, left - sourceX, top - sourceY, 20);
    }

    private static void drawSpaceLegend(Graphics g) {
        int row = 0;
        int sheet;
        if (arcadeState == -2147483648) {
            sheet = 3;
            while (sheet >= 0) {
                int mask = 1 << sheet;
                if ((spaceBytes[28] & mask) != 0) {
                    int frame = (spaceBytes[6] & mask) != 0 ? 0 : 1;
                    // Sheets are listed from bit 3 down to bit 0; only bits set in spaceBytes[28]
                    // take a row. Rows fall at y 135, 150, 166 and so on.
                    ResourceLoader.drawFrame(g, spaceSheets[sheet], spaceFrames[sheet], 0, 35, (208 * (26 + (3 * row))) / 40, 6, 20);
                    ResourceLoader.drawFrame(g, spaceSheets[5], spaceFrames[5], frame, 70, (208 * (26 + (3 * row))) / 40, 6, 20);
                    ++row;
                }
                --sheet;
            }
        } else if ((arcadeState & 0x2800001e) != 0 && spaceBytes[5] != 0) {
            g.setColor(16776960);
            row = 0;
            while (row < spaceShorts[6]) {
                // One tally mark per count, 3 pixels apart, leftward from x 174.
                g.fillRect((176 - (3 * row)) - 2, 183, 1, 4);
                ++row;
            }
        }
    }

    private static void drawMazeLegend(Graphics g) {
        int index;
        if (arcadeState == -2147483648) {
            index = 0;
            while (index < 4) {
                // Rows fall at y 145, 158, 170 and 183.
                int y = (208 * (70 + (6 * index))) / 100;
                ResourceLoader.drawFrame(g, mazeSprites, mazeFrames, 14 + (index * 8), 35, y, 4, 20);
                GameData.drawText(g, 70, y, 1, 0, 12, index, 6);
                ++index;
            }
        }
    }

    private static void drawDigLegend(Graphics g) {
        if (arcadeState == -2147483648) {
            ResourceLoader.drawFrame(g, digSprites, digFrames, 4, 35, 150, 6, 20);
            ResourceLoader.drawFrame(g, digSprites, digFrames, 78, 35, 166, 6, 20);
            ResourceLoader.drawFrame(g, digSprites, digFrames, 52, 35, 182, 6, 20);
            GameData.drawText(g, 58, 147, 1, 0, 14, 2, 20);
            GameData.drawText(g, 58, 163, 1, 0, 14, 0, 20);
            GameData.drawText(g, 58, 179, 1, 0, 14, 1, 20);
        }
    }

    private static void drawCraneLegend(Graphics g) {
        int index;
        int x;
        if (arcadeState == -2147483648) {
            if ((craneState[2] & 256) != 0) {
                index = 0;
                x = 35;
                while (index < 12) {
                    // Only set bits take a slot, so icons pack left from x 35. For example, bits 0
                    // and 5 give frames 17 at x 35 and 27 at x 70.
                    if ((craneState[6] & (1 << index)) != 0) {
                        ResourceLoader.drawFrame(g, craneSprites, craneFrames, (2 * index) + 17, x, 166, 6, 20);
                        x += 35;
                    }
                    ++index;
                }
            }
        }
        if ((arcadeState & 1022) != 0 && (craneState[2] & 64) != 0) {
            // The returned length is ignored; exactly 2 characters are drawn.
            GameData.formatNumber(craneState[15], 2, 1);
            GameData.drawChars(176, 0, 1, GameData.textBuffer, 0, 2, 0, 24);
        }
    }

    private static void resetLogos() {
        // -1 makes the next updateLogo call init Hud and advance straight to logo 0.
        logoIndex = -1;
        logoImage = null;
    }

    private static void drawLogo(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (logoIndex == 0) {
            g.setColor(16777215);
            // The white band is drawn behind the first logo only.
            g.fillRect(0, 95, 176, 19);
        }
        if (logoImage != null) {
            g.drawImage(logoImage, 88, 104, 3);
        }
    }

    private static void updateLogo() {
        int nextMode;
        int elapsed = uptime - logoStartTime;
        if (logoIndex < 0) {
            GameData.init();
        }
        // Logos 0 and 1 stay 2000 ms and logo 2 stays 5500 ms; after the third, mode 4 is set.
        if ((((elapsed > 2000 && logoIndex < 2) || elapsed > 5500) || logoIndex < 0)) {
            ++logoIndex;
            // The old image is released and collected before the next one loads, so two logos are
            // never held at once.
            logoImage = null;
            System.gc();
            if (logoIndex >= 3) {
                nextMode = 4;
            } else {
                nextMode = -1;
                logoImage = ResourceLoader.loadImage("/logo" + logoIndex + ".png");
            }
            logoStartTime = uptime;
        } else {
            nextMode = -1;
        }
        if (nextMode >= 0) {
            setMode(nextMode);
        }
    }
}
