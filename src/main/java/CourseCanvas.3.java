import javax.microedition.lcdui.Canvas;

// Game canvas: loads course resources in stages and releases them again
// depending on the load flags kept in counters[0].
public final class CourseCanvas extends Canvas implements Runnable {
    private static byte[] levelBuf;
    public static boolean running;
    public static int tickCount;
    public static int[] counters;
    public static int[] gameState;
    public static int[][] cells;
    private static int cursor;
    private static short[][] tileHeadIndex;
    private static short[] shortBuf;
    private static int[][] gridTable;
    private static int gridCount;
    private static int[] ballState2;
    private static int[] bitMasks;
    private static byte[] holeData;
    private static int frameIndex;
    private static short[] tileFlags;
    private static int[] particleData;
    private static int particleCount;
    private static int loaderState;
    private static int minVelX;
    private static short[][] ballFrames;
    private static int ballFrameCount;
    private static int[][] courseMeshes2;
    private static int courseMesh2Count;
    private static int[] edgePoints;
    private static short edgePointHead;
    private static short edgePointCount;
    private static int[] config;
    private static short[] cells2;
    private static short cells2Count;
    private static short[] bonusItems;
    private static short bonusItemCount;
    private static short[] chevronTable;
    private static short chevronCount;
    private static byte[][] animations;
    private static int[][] candidates;
    private static byte[] palette;
    private static int paletteSize;
    private static short[] decorationData;
    private static short decorationCount;

    private static final int MASK_OPT_0 = 0;
    private static final int MASK_OPT_1 = 8388608;
    private static final int MASK_OPT_2 = 32768;
    private static final int MASK_OPT_3 = 128;
    private static final int MASK_OPT_4 = 4194368;

    private static final int ANIM_COUNT = 8;

    private static void loadStage(int stage) {
        // While loaderState equals 16777216, every stage does nothing and no load flag changes.
        if (loaderState == 16777216) {
            return;
        }
        switch (stage) {
            case 0:
                if ((counters[0] & 1) == 0) {
                    counters[0] |= 1;
                    ballState2 = new int[63];
                    gridTable = new int[30][6];
                    gridCount = 0;
                    bitMasks = new int[56];
                    bitMasks[48] = MASK_OPT_0;
                    bitMasks[50] = MASK_OPT_1;
                    bitMasks[51] = MASK_OPT_2;
                    bitMasks[52] = MASK_OPT_3;
                    bitMasks[53] = MASK_OPT_4;
                    gameState[22] = 0;
                    ballFrames = new short[5][9];
                    ballFrameCount = 0;
                    courseMeshes2 = new int[10][3];
                    courseMesh2Count = 0;
                    edgePoints = new int[24];
                    edgePointHead = 0;
                    edgePointCount = 0;
                    config = new int[53];
                    palette = new byte[9];
                    paletteSize = 0;
                    cells2 = new short[40];
                    cells2Count = 0;
                    bonusItems = new short[80];
                    bonusItemCount = 0;
                    chevronTable = new short[30];
                    chevronCount = 0;
                    decorationData = new short[100];
                    decorationCount = 0;
                    animations = new byte[ANIM_COUNT][2];
                    // config[49..52] must be filled before loadHeader, which writes only
                    // config[0..14] and [21..48].
                    config[49] = 1;
                    config[50] = 2;
                    config[51] = 0;
                    config[52] = 3;

                    // This must run before loadHeader, which indexes config[49 + gameState[17]].
                    // The value must be 0..3.
                    gameState[17] = cells[gameState[5]][0];

                    loadHeader();

                    cells[gameState[5]][2] = gameState[20];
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
                    loadLevel(array = ResourceStreamer.readEntry("/lv.cat", levelIndex), true);
                    parseLevel(array);
                    System.gc();
                    ballState2[6] = ballState2[0];
                    ballState2[7] = ballState2[1];
                    ballState2[2] = courseWaterData(ballState2[0], ballState2[1]);
                    ballState2[3] = 0;
                    ballState2[4] = 0;
                    ballState2[5] = 0;
                    ballState2[10] = 1;
                    ballState2[37] = 0;
                    ballState2[38] = 256;
                    ballState2[35] = courseWaterData(ballState2[33], ballState2[34]);
                    ballState2[36] = 0;
                    ballState2[37] = 64 * gameState[19];
                    minVelX = 1;
                } else if ((counters[0] & 0x80) == 0) {
                    counters[0] |= 0x80;
                    int levelIndex;
                    byte[] array;
                    // Levels 1–15 read l1.c entries 0–14. Level 16 and above read l2.c starting at
                    // entry 0.
                    if ((levelIndex = counters[2]) <= 15) {
                        array = ResourceStreamer.readEntry("/l1.c", levelIndex - 1);
                    } else {
                        array = ResourceStreamer.readEntry("/l2.c", levelIndex - 16);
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
            shortBuf = null;
            tileFlags = null;
            tileHeadIndex = null;
            // Only the bits present in section are cleared. A mask can therefore leave 0x02 set
            // with 0x80 clear, and stage 1 then takes its reload-only branch.
            counters[0] &= ~(section & 0x82);
        }

        if ((section & 1) != 0) {
            if (animations != null) {
                int i = ANIM_COUNT - 1;
                while (true) {
                    if (i < 0) break;
                    animations[i] = null;
                    i--;
                }
            }

            animations = null;
            decorationData = null;
            chevronTable = null;
            bonusItems = null;
            cells2 = null;
            palette = null;
            config = null;
            edgePoints = null;

            // The fixed bounds 9, 4 and 29 match the row counts 10, 5 and 30 allocated in
            // loadStage. Change them together.
            if (courseMeshes2 != null) {
                int i = 9;
                while (true) {
                    if (i < 0) break;
                    courseMeshes2[i] = null;
                    i--;
                }
            }

            courseMeshes2 = null;

            if (ballFrames != null) {
                int i = 4;
                while (true) {
                    if (i < 0) break;
                    ballFrames[i] = null;
                    i--;
                }
            }

            ballFrames = null;
            bitMasks = null;

            if (gridTable != null) {
                int i = 29;
                while (true) {
                    if (i < 0) break;
                    gridTable[i] = null;
                    i--;
                }
            }

            gridTable = null;
            ballState2 = null;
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
        byte[] data = ResourceStreamer.readResource("/gf.lvc", 597);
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
        // palette holds 9 bytes, so the colour count byte can be at most 3.
        paletteSize = (data[p] & 0xff) * 3;
        p++;
        for (int k = 0; k < paletteSize; k += 3) {
            palette[k + 0] = (byte) (data[p] & 0xff);
            palette[k + 1] = (byte) (data[p + 1] & 0xff);
            palette[k + 2] = (byte) (data[p + 2] & 0xff);
            p += 3;
        }
        // ballFrames has 5 rows, so at most 5 frames fit.
        ballFrameCount = data[p] & 0xff;
        p++;
        int k = 0;
        // each ball frame: one flag byte followed by a 16-bit value
        while (k < ballFrameCount) {
            if ((data[p] & 1) == 0) {
                ballFrames[k][0] = 1;
            } else {
                ballFrames[k][0] = 2;
            }
            ballFrames[k][1] = -1;
            ballFrames[k][2] = -1;
            ballFrames[k][4] = (short) (data[p] >> 1 & 1);
            ballFrames[k][5] = (short) (data[p] >> 2 & 3);
            // Bits 2–3 of the flag byte are rotated by the table in config[49..52] and wrapped to
            // 0..3. Example: flag 0x2D with gameState[17] = 1 gives 3 + config[50] (2) = 5, and 5
            // & 3 = 1.
            ballFrames[k][5] += config[49 + gameState[17]];
            ballFrames[k][5] &= 3;
            ballFrames[k][6] = (short) (data[p] >> 4 & 0xf);
            // This is an unsigned 16-bit value stored in a short, so values above 32767 read back
            // negative.
            ballFrames[k][3] = (short) (data[p + 1] & 0xff | (data[p + 1 + 1] & 0xff) << 8);
            k++;
            p += 3;
        }
    }
}
