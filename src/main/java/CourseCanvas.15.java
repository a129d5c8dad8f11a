import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class CourseCanvas extends Canvas implements Runnable {
   private static int courseIndex;
   private static int animSpeed;
   private static boolean musicOn;
   private static float musicVolume;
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
   private static CompositingMode depthOffBlend;
   private static Texture2D courseTexture;
   private static Texture2D ballTexture;
   private static Appearance courseAppearance;
   private static Appearance characterAppearance;
   private static int[][] holeColors;
    private static byte[] levelData;
    private static int cachedMode;
    private static int flagBits;
public static int mode;
    public static int[] gameState;
    public static int[][] cells;
    public static String assetPath;
    public static String[] assetNames;
    public static byte[] bitmapData;
    private static int[] ballState2;
    private static int[] bitMasks;
    private static byte[] holeData;
    private static int mapWidth;
    private static short[] tileFlags;
    private static short[][] ballFrames;
    private static int ballState;
    private static short[] bonusItems;
    private static short[] chevronTable;
    private static int cursorX;
    private static int cursorY;
    private static int ballX;
    private static int bounceDepth;
    private static int cameraMode2;
    private static float[] cameraVector;
    private static float angle;
    private static float cameraPitch;
    private static float[][][] cameraKeyframes;
    private static short[] angleTable;
    private static boolean inSand;
    private static float[] courseOrigin;
    private static int cameraY;
    private static float[] ballRotation;
    private static float[] cameraPos2;
    private static float[] cameraRotation;
    private static int[] keyCodesA;
    private static boolean animating;
    private static int animFrame;
    private static int[][] characterRanges;
    private static int[][] characterMeshIndex;
    private static int[] meshIndex;
    private static int[][] boneRanges;
    private static int[] boneIndices;
    private static int boneCount;
    private static int[][] boneMap;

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
        // Example: ballState2[0] = 5 << 16 gives 55 units, half a tile. The ball is then lifted 5
        // units.
        ballRotation[0] = courseOrigin[0] + ballState2[0] / 65536.0F * 11.0F;
        ballRotation[1] = courseOrigin[1] - ballState2[1] / 65536.0F * 11.0F;
        ballRotation[2] = courseOrigin[2] + ballState2[2] / 65536.0F * 10.0F;
        ballRotation[2] += 5.0F;
        // This point shares the ball's x and y, but its height comes from terrainHeight rather
        // than the ball's own z.
        int height = terrainHeight(ballState2[0], ballState2[1]);
        cameraPos2[0] = ballRotation[0];
        cameraPos2[1] = ballRotation[1];
        cameraPos2[2] = height / 65536.0F * 10.0F;
        cameraPos2[2] += 0.0F;
        // Slots 33–35 use the same scaling as slots 0–2.
        cameraRotation[0] = courseOrigin[0] + ballState2[33] / 65536.0F * 11.0F;
        cameraRotation[1] = courseOrigin[1] - ballState2[34] / 65536.0F * 11.0F;
        cameraRotation[2] = courseOrigin[2] + ballState2[35] / 65536.0F * 10.0F;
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
        for(int index = 0; index < ballState; ++index) {
            int tileIndex = ballFrames[index][2] * mapWidth + ballFrames[index][1];
            // The low three bits of the tile flags, 0–7, set the height of the rewritten keyframe:
            // 600 plus 50 per step, so 600–950.
            int tileLevel = tileFlags[tileIndex] >> 0 & 7;
            float heading = 0.0F;
            switch(ballFrames[index][0]) {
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
            float markX = courseOrigin[0] + ballFrames[index][1] * 110 + 110;
            float markY = courseOrigin[1] - ballFrames[index][2] * 110 + -110;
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
        // 16 through 31. bits must hold at least 32 words, and angleTable at least offset + 256
        // entries. Stored values wrap to 0–1023, one full turn.
        int wordIndex = 16;
        int bitIndex = 15;

        for(int i = 0; i < 256; ++i) {
            angleTable[i + offset] = (short)(value & 1023);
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
            result = angleTable[2048 + (quadrant >> 8)];
        } else {
            if(dy < dx) {
                quadrant |= 256;
                int swap = dx;
                dx = dy;
                dy = swap;
            }

            if(dy == 0) {
                result = angleTable[quadrant];
            } else {
                // Components must stay below 2^23 in magnitude, or the shift overflows.
                result = angleTable[(dx << 8) / dy + quadrant];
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

        for(int i = 0; i < keyCodesA.length; ++i) {
            if(keyCodesA[i] == value) {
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
     * Volume is first clamped to 0.3–1.0. The target is courseIndex scaled by (1 - volume):
     * courseIndex 100 at volume 0.3 gives 70. While musicOn is set, the speed falls by 1 per call.
     * A step that would take it below 5 or below the target is undone, and musicOn is cleared.
     * Otherwise the speed climbs by 2 until it is capped at courseIndex, which ends the animation
     * and resets animFrame.
     */
    private static int updateAnimSpeed() {
        if(musicVolume < 0.3D) {
            musicVolume = 0.3F;
        } else if(musicVolume > 1.0F) {
            musicVolume = 1.0F;
        }

        int targetSpeed = (int)((float)courseIndex * (1.0F - musicVolume));
        if(musicOn) {
            --animSpeed;
            if(animSpeed < 5 || animSpeed < targetSpeed) {
                ++animSpeed;
                musicOn = false;
            }
        } else {
            animSpeed += 2;
            if(animSpeed > courseIndex) {
                animSpeed = courseIndex;
                animating = false;
                animFrame = 0;
            }
        }

        return animSpeed;
    }

    /**
     * Places pos 400 units from (x, y) at angle degrees, with sin on x and cos on y, and raises it
     * by twice cameraPitch.
     */
    private static void setCameraPosition(float[] pos, float x, float y, float z) {
        float distance = 400.0F;
        float offsetX = (float)Math.sin(angle * 0.01745328F) * distance;
        float offsetY = (float)Math.cos(angle * 0.01745328F) * distance;
        pos[0] = x + offsetX;
        pos[1] = y + offsetY;
        pos[2] = z + cameraPitch * 2.0F;
    }

    /**
     * Stages 0–3 are separate calls, and each call runs only its own stage. inSand marks the
     * shared assets as loaded. Once stage 3 has set it, stages 0 and 1 skip their loads and only
     * reselect the per-level parts. Any exception ends the call with a printed message and leaves
     * the rest of that stage undone.
     */
    private static void loadLevelAssets(int level, int stage) {
        try {
            if(stage == 0) {
                System.gc();
                gcPending = false;
                if(!inSand) {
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
                    hazardMeshes = (Mesh[])null;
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
                if(!inSand) {
                    carMeshesA = new Mesh[3];
                    bunkerMeshes = new Mesh[3];
                    carMeshesC = new Mesh[3];
                    loadSkybox(index);
                }

                // Levels below 10 use set 0, levels below 20 use set 1, and the rest use set 2.
                if(level < 10) {
                    activeCarA = carMeshesA[0];
                    activeCarB = bunkerMeshes[0];
                    activeCarC = carMeshesC[0];
                } else if(level < 20) {
                    activeCarA = carMeshesA[1];
                    activeCarB = bunkerMeshes[1];
                    activeCarC = carMeshesC[1];
                } else {
                    activeCarA = carMeshesA[2];
                    activeCarB = bunkerMeshes[2];
                    activeCarC = carMeshesC[2];
                }

                if(!inSand) {
                    animControllers = (AnimationController[])null;
                    System.gc();
                    animControllers = new AnimationController[3];
                    characterMeshes = new SkinnedMesh[3];
                    characterMeshesByLevel = new SkinnedMesh[4][1];
                    // 99 is Image2D.RGB, so any alpha in the PNG is dropped. The texture field is
                    // cleared once attached, because the Appearance holds its own reference.
                    Image image = Image.createImage("/characters.png");
                    Image2D image2D = new Image2D(99, image);
                    ballTexture = new Texture2D(image2D);
                    System.gc();
                    characterAppearance = new Appearance();
                    characterAppearance.setPolygonMode(polygonModeLine);
                    characterAppearance.setCompositingMode(alphaBlend);
                    characterAppearance.setTexture(0, ballTexture);
                    characterAppearance.setMaterial(null);
                    ballTexture = null;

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
                if(!inSand) {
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
                // first. inSand is set even if that load failed, because that method catches its
                // own errors.
                if(!inSand) {
                    loadMiscObjects(level);
                    inSand = true;
                }

                // 57 and 60 must appear in keyCodesA. An index of -1 would throw, and the catch
                // would skip initWorld.
                if(level < 10) {
                    hazardMeshes[indexOfValue(57)] = fairwayMesh;
                    hazardMeshes[indexOfValue(60)] = greenMesh;
                } else if(level > 18) {
                    hazardMeshes[indexOfValue(57)] = roughMesh;
                    hazardMeshes[indexOfValue(60)] = machineMeshY;
                } else {
                    hazardMeshes[indexOfValue(57)] = signMeshB;
                    hazardMeshes[indexOfValue(60)] = cupMesh;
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
                    // Each row of characterRanges is an inclusive range, so [2, 5] contributes 4
                    // bones.
                    boneCount += characterRanges[k][1] - characterRanges[k][0] + 1;
                }

                int offset = 0;
                boneMap = (int[][])null;
                boneMap = new int[boneCount][2];

                for(int row = 0; row < 3; ++row) {
                    boneMap[row][0] = offset;

                    for(int col = 0; col < characterRanges[row][1] - characterRanges[row][0] + 1; ++col) {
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
                    skinnedMesh = (SkinnedMesh)takeChildByUserId(world, characterMeshIndex[level - 1][0]);
                    characterMeshesByLevel[level - 1][0] = skinnedMesh;
                    animControllers[index] = (AnimationController)(Object)((Object3D)world).find(characterMeshIndex[level - 1][3]);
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
            cloudMesh = buildMeshFromResource("/miscobs.d3g", appearance, 682, 30815);
            backdropMesh = buildMeshFromResource(path, appearance, 683, 30815);
            ballMesh = buildMeshFromResource(path, appearance, 680, 30815);
            clubMeshes = new Mesh[8];

            // Eight separate meshes are built from the same id, 660.
            for(int i = 0; i < 8; ++i) {
                clubMeshes[i] = buildMeshFromResource(path, appearance, 660, 30815);
            }

            gateMesh = buildMeshFromResource(path, appearance, holeColors[level][0], 30815);
            buildMeshFromResource(path, appearance, holeColors[level][1], 30815);
            fairwayMesh = buildMeshFromResource(path, appearance, 57, 30815);
            signMeshB = buildMeshFromResource(path, appearance, 59, 30815);
            roughMesh = buildMeshFromResource(path, appearance, 58, 30815);
            ballMesh2 = buildMeshFromResource(path, appearance, 46, 30815);
            tileMeshC = buildMeshFromResource(path, appearance, 63, 30815);
            cloudMesh2 = buildMeshFromResource(path, appearance, 65, 30815);
            buildMeshFromResource(path, appearance, 64, 30815);
            fenceMesh = buildMeshFromResource(path, appearance, 66, 30815);
            benchBackMesh = buildMeshFromResource(path, appearance, 72, 30815);
            blockMeshB = buildMeshFromResource(path, appearance, 73, 30815);
            blockMeshA = buildMeshFromResource(path, appearance, 74, 30815);
            // cameraY picks the bench variant using the level bands of stage 3: below 10, above
            // 18, otherwise.
            if(cameraY < 10) {
                benchMesh = buildMeshFromResource(path, appearance, 75, 30815);
            } else if(cameraY > 18) {
                benchMesh = buildMeshFromResource(path, appearance, 77, 30815);
            } else {
                benchMesh = buildMeshFromResource(path, appearance, 76, 30815);
            }

            bushMesh = buildMeshFromResource(path, appearance, 70, 30815);
            bannerMesh = buildMeshFromResource(path, appearance, 71, 30815);
            // The old array is released and collected before the new one is built.
            barrierMeshes = (Mesh[])null;
            System.gc();
            barrierMeshes = new Mesh[6];
            barrierMeshes[0] = buildMeshFromResource(path, appearance, 80, 30815);
            barrierMeshes[1] = buildMeshFromResource(path, appearance, 81, 30815);
            barrierMeshes[2] = buildMeshFromResource(path, appearance, 82, 30815);
            barrierMeshes[3] = buildMeshFromResource(path, appearance, 83, 30815);
            barrierMeshes[4] = buildMeshFromResource(path, appearance, 84, 30815);
            barrierMeshes[5] = buildMeshFromResource(path, appearance, 85, 30815);
            flowerMeshes = (Mesh[])null;
            System.gc();
            flowerMeshes = new Mesh[2];
            flowerMeshes[0] = buildMeshFromResource(path, appearance, 78, 30815);
            flowerMeshes[1] = buildMeshFromResource(path, appearance, 79, 30815);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("failed in loadMiscObs ").append(e).toString());
        }

    }
}
