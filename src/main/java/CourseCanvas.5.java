import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Positions in this class are fixed point with 16 fraction bits, as the >> 16 conversions show.
 * One map cell spans 655360, which is 10 << 16: particles are bounded by mapWidth * 655360, and
 * spawnSprite divides by 655360 to get a cell index.
 */
public final class CourseCanvas extends Canvas implements Runnable {
    public static int lastEvent = -1;
    private static byte[] levelData;
    private static int keyBits;
    public static int currentPlayer;
    private static int counterW;
    public static boolean busy;
    public static long frameDelta;
    public static int cursorX2;
    public static int[] gameState;
    public static int[][] cells;
    private static Image[] images;
    private static int[] ballState2;
    private static short[][] ballFrames;
    
    private static int mapCols;
    private static int mapRows;
    private static int animDistance;
    private static int ballLimit;
    private static int mapWidth;
    private static int mapHeight;
    
    private static int ballState;
    private static int[] particleData;
    private static int particleCount;
    private static int currentEvent;
    private static int ballPhase;
    private static int aimPower;
    private static int[][] courseMeshes2;
    private static int[] edgePoints;
    private static short slotCount;
    private static int[] config;
    private static short[] cells2;
    private static short cellOffset;
    private static short[] bonusItems;
    private static short bonusItemCount;
    private static short[] chevronTable;
    private static short chevronTableLength;
    public static int frameCounter;

    
    private static byte[] palette;
    private static int paletteLength;
    private static short[] decorationData;
    private static short decorationIndex;
    private static short dustPhase;


    
    /**
     * Advances every per-frame animation by one tick. Phases masked with 65535 wrap in 16 bits,
     * and those masked with 4095 wrap in 12 bits. For example, 324 per frame on a 4095 mask wraps
     * about every 12.6 frames.
     */
    private static void updateFrame() {
        int parItemIndex = CourseCanvas.gameState[34];
        int height = CourseCanvas.cells[parItemIndex][4] - CourseCanvas.gameState[14];
        if (height < 0) {
            height = 0;
        }
        else if (height > 10) {
            height = 10;
        }
        height = CourseCanvas.config[4 + height] + CourseCanvas.cells[parItemIndex][5];
        height += CourseCanvas.cells[parItemIndex][3];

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
        
        CourseCanvas.ballState2[36] += 8738;
        CourseCanvas.ballState2[36] &= 65535;

        for (int n2 = 0; n2 < CourseCanvas.ballPhase; ++n2) {
            CourseCanvas.courseMeshes2[n2][2] += 4369;
            CourseCanvas.courseMeshes2[n2][2] &= 65535;
        }
        for (int n3 = 0; n3 < CourseCanvas.slotCount; ++n3) {
            final int n4 = (n3 << 2) + 3;
            final int[] array = CourseCanvas.edgePoints;
            final int n5 = n4;
            array[n5] += 8738;
            final int[] array2 = CourseCanvas.edgePoints;
            final int n6 = n4;
            array2[n6] &= 65535;
        }
        for (int n7 = 0; n7 < CourseCanvas.ballState; ++n7) {
            CourseCanvas.ballFrames[n7][8] += 2184;
            CourseCanvas.ballFrames[n7][8] &= 65535;
        }
        for (int n8 = 3; n8 < CourseCanvas.bonusItemCount; n8 += 4) {
            CourseCanvas.bonusItems[n8] += 324;
            CourseCanvas.bonusItems[n8] &= 4095;
        }
        for (int n9 = 2; n9 < CourseCanvas.chevronTableLength; n9 += 3) {
            CourseCanvas.chevronTable[n9] += 546;
            CourseCanvas.chevronTable[n9] &= 4095;
        }

        int n10 = 0;
        // Particles are 7-int records. Fields 0..2 are position, 3..5 are velocity, and field 6 is
        // not touched here. Each frame the z velocity loses 16383, just under a quarter unit.
        while (n10 < CourseCanvas.particleCount) {
            final int[] array3 = CourseCanvas.particleData;
            final int n11 = n10 + 0;
            array3[n11] += CourseCanvas.particleData[n10 + 3];
            final int[] array4 = CourseCanvas.particleData;
            final int n12 = n10 + 1;
            array4[n12] += CourseCanvas.particleData[n10 + 4];
            final int[] array5 = CourseCanvas.particleData;
            final int n13 = n10 + 2;
            array5[n13] += CourseCanvas.particleData[n10 + 5];
            final int[] array6 = CourseCanvas.particleData;
            final int n14 = n10 + 3;
            array6[n14] += 0;
            final int[] array7 = CourseCanvas.particleData;
            final int n15 = n10 + 4;
            array7[n15] += 0;
            final int[] array8 = CourseCanvas.particleData;
            final int n16 = n10 + 5;
            array8[n16] -= 16383;
            // A particle survives only while it is inside the map and not below the terrain.
            // Otherwise it is removed.
            if (CourseCanvas.particleData[n10 + 0] >= 0 && CourseCanvas.particleData[n10 + 0] < CourseCanvas.mapWidth * 655360 && CourseCanvas.particleData[n10 + 1] >= 0 && CourseCanvas.particleData[n10 + 1] < CourseCanvas.mapHeight * 655360 && CourseCanvas.particleData[n10 + 2] >= terrainHeight(CourseCanvas.particleData[n10 + 0], CourseCanvas.particleData[n10 + 1])) {
                n10 += 7;
            }
            else {
                // Removal is swap-with-last. The index is not advanced, so the record moved in is
                // tested in the same pass. Record order is therefore not kept.
                if (n10 < CourseCanvas.particleCount - 7) {
                    for (int n17 = 0; n17 < 7; ++n17) {
                        CourseCanvas.particleData[n10 + n17] = CourseCanvas.particleData[CourseCanvas.particleCount - 7 + n17];
                    }
                }
                CourseCanvas.particleCount -= 7;
            }
        }
        int cellOffset = 0;
        // Sprite slots are 4 shorts each: lifetime, value, packed cell x|y<<8, and height. An
        // expired slot is replaced by the last slot without advancing, the same way particles are
        // removed.
        while (cellOffset < CourseCanvas.cellOffset) {
            if (CourseCanvas.cells2[cellOffset + 0] <= 0) {
                if (cellOffset + 4 < CourseCanvas.cellOffset) {
                    CourseCanvas.cells2[cellOffset + 0] = CourseCanvas.cells2[CourseCanvas.cellOffset - 4 + 0];
                    final short[] cells2 = CourseCanvas.cells2;
                    final int n18 = cellOffset + 1;
                    final short[] cells3 = CourseCanvas.cells2;
                    final int n19 = CourseCanvas.cellOffset - 4 + 1;
                    CourseCanvas.cells2[cellOffset + 1] = CourseCanvas.cells2[CourseCanvas.cellOffset - 4 + 1];
                    cells2[n18] = cells3[n19];
                    final short[] cells4 = CourseCanvas.cells2;
                    final int n20 = cellOffset + 2;
                    final short[] cells5 = CourseCanvas.cells2;
                    final int n21 = CourseCanvas.cellOffset - 4 + 2;
                    CourseCanvas.cells2[cellOffset + 2] = CourseCanvas.cells2[CourseCanvas.cellOffset - 4 + 2];
                    cells4[n20] = cells5[n21];
                    final short[] cells6 = CourseCanvas.cells2;
                    final int n22 = cellOffset + 3;
                    final short[] cells7 = CourseCanvas.cells2;
                    final int n23 = CourseCanvas.cellOffset - 4 + 3;
                    CourseCanvas.cells2[cellOffset + 3] = CourseCanvas.cells2[CourseCanvas.cellOffset - 4 + 3];
                    cells6[n22] = cells7[n23];
                }
                CourseCanvas.cellOffset -= 4;
                continue;
            }
            else {
                final short[] array9 = CourseCanvas.cells2;
                final int n24 = cellOffset + 0;
                --array9[n24];
                // Height rises by one per frame except for values -5..-3, which stay at their
                // spawn height.
                if (CourseCanvas.cells2[cellOffset + 1] > -3 || CourseCanvas.cells2[cellOffset + 1] < -5) {
                    final short[] array10 = CourseCanvas.cells2;
                    final int n25 = cellOffset + 3;
                    ++array10[n25];
                }
            }
            cellOffset += 4;
        }

        for (int decorationIndex = 0; decorationIndex < CourseCanvas.decorationIndex; decorationIndex += 5) {
            final short[] decorationData = CourseCanvas.decorationData;
            final int n26 = decorationIndex + 4;
            decorationData[n26] += 546;
            final short[] decorationData2 = CourseCanvas.decorationData;
            final int n27 = decorationIndex + 4;
            decorationData2[n27] &= 4095;
        }
        dustPhase += 341;
        dustPhase &= 4095;
        
        // Ball effect states: state 8 runs phase [61] to 4096 in steps of 273 (about 15 frames),
        // then restarts at 0 in state 4. State 4 runs in steps of 585 (about 7 frames) and then
        // returns to state 0.
        if (CourseCanvas.ballState2[62] == 4) {
            CourseCanvas.ballState2[61] += 585;
            if (CourseCanvas.ballState2[61] >= 4096) {
                CourseCanvas.ballState2[62] = 0;
            }
            return;
        }
        if (CourseCanvas.ballState2[62] == 8) {
            CourseCanvas.ballState2[61] += 273;
            if (CourseCanvas.ballState2[61] >= 4096) {
                CourseCanvas.ballState2[61] = 0;
                CourseCanvas.ballState2[62] = 4;
            }
        }
    }


    // Dispatches a game event code and updates the game state; some events chain into follow-up events.
    public static int handleEvent(final int n) {
        // Event codes are single bits. Chained calls return the follow-up's result, so the tail at
        // the end of this method runs only for the last event in the chain, and currentEvent ends
        // up as that event.
        if (n == 134217728) {
            CourseCanvas.ballState2[0] = CourseCanvas.ballState2[25];
            CourseCanvas.ballState2[1] = CourseCanvas.ballState2[26];
            CourseCanvas.ballState2[2] = terrainHeight(CourseCanvas.ballState2[0], CourseCanvas.ballState2[1]);
            resetBall();
            aimPower = 262144;
            return handleEvent(16);
        }
        if (n == 8) {
            Engine.values[210] = 0;
            if (CourseCanvas.gameState[1] == 1) {
                Engine.send(9);
            }
            else {
                Engine.send((CourseCanvas.gameState[1] == 2) ? 8 : ((CourseCanvas.gameState[1] == 3) ? 7 : 6));
            }
        }
        else if (n == 64) {
            Engine.values[210] = 0;
            final int n3 = (CourseCanvas.gameState[1] == 1) ? 5 : ((CourseCanvas.gameState[1] == 2) ? 4 : ((CourseCanvas.gameState[1] == 3) ? 3 : 2));
            Engine.send(n3);
        }
        else if (n == 16777216) {
            CourseCanvas.lastEvent = 15;
            setMode(4);
        }
        else if (n == 16384) {
            // Mode 1 also copies the hole index into gameState[12]. Both modes reset the current
            // row's level, bonus and extras, and set ramp -1 so the height display snaps.
            if (CourseCanvas.gameState[0] == 1) {
                final int value2 = CourseCanvas.gameState[5];
                CourseCanvas.cells[value2][4] = 1;
                CourseCanvas.cells[value2][3] = 0;
                CourseCanvas.cells[value2][5] = 0;
                CourseCanvas.gameState[12] = CourseCanvas.gameState[4];
                CourseCanvas.gameState[25] = -1;
                CourseCanvas.gameState[34] = value2;
            }
            else if (CourseCanvas.gameState[0] == 2) {
                final int value3 = CourseCanvas.gameState[5];
                CourseCanvas.cells[value3][4] = 1;
                CourseCanvas.cells[value3][3] = 0;
                CourseCanvas.cells[value3][5] = 0;
                CourseCanvas.gameState[34] = value3;
                CourseCanvas.gameState[25] = -1;
            }
            if (CourseCanvas.gameState[0] == 2) {
                return handleEvent(8192);
            }
            if (CourseCanvas.gameState[4] == 0) {
                return handleEvent(4096);
            }
            return handleEvent(2048);
        }
        else if (n == 2048) {
            if (CourseCanvas.gameState[0] == 1) {
                final int n4 = CourseCanvas.gameState[5];
                CourseCanvas.cells[n4][3] = 0;
                CourseCanvas.cells[n4][5] = 0;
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
        else if (n == 4096) {
            return handleEvent(1);
        }
        else if (n == 32768) {
            Engine.values[210] = 0;
            Engine.send(11);
        }
        else if (n == 1) {
            Engine.values[210] = 0;
            Engine.values[211] = 12;
            Engine.values[212] = CourseCanvas.gameState[3];
            Engine.send(10);
        }
        else if (n == 2) {
            Engine.values[211] = 13 + CourseCanvas.gameState[3];
            Engine.values[212] = CourseCanvas.gameState[4];
            Engine.send(10);
        }
        else if (n == 67108864) {
            int value4 = CourseCanvas.cells[1][0];
            int n6 = CourseCanvas.cells[1][8];
            // Only rows 1..3 compete, and a strict > keeps the earliest row on ties.
            for (int i = 2; i < 4; ++i) {
                if (CourseCanvas.cells[i][8] > n6) {
                    value4 = CourseCanvas.cells[i][0];
                    n6 = CourseCanvas.cells[i][8];
                }
            }
            Engine.values[191] = value4;
            Engine.values[192] = n6;
            Engine.values[211] = 38;
            // Takes 12 random bits times 3, >> 12, giving an index of 0..2.
            final int n9 = 3 * (ResourceLoader.nextValue() & 0xFFF) >> 12;
            Engine.values[212] = n9;
            Engine.send(10);
        }
        else if (n == 536870912) {
            Engine.values[212] = 0;
            Engine.send(10);
        }
        else if (n == 32) {
            Engine.values[195] = CourseCanvas.gameState[4] + 1;
            final int currentPlayer = CourseCanvas.gameState[5];
            int n8 = CourseCanvas.cells[currentPlayer][4] - CourseCanvas.gameState[14];
            if (CourseCanvas.cells[currentPlayer][4] == 1) {
                spawnSprite(-2, CourseCanvas.ballState2[33], CourseCanvas.ballState2[34], 22);
            }
            // Heights below the reference are clamped at -4. The difference config[4+n8] -
            // config[4] becomes a bonus added to the row's extras, and the lookup then uses height
            // 0.
            if (n8 < 0) {
                if (n8 < -4) {
                    n8 = -4;
                }
                final int n9 = CourseCanvas.config[4 + n8] - CourseCanvas.config[4];
                final int[] array = CourseCanvas.cells[currentPlayer];
                final int n10 = 3;
                array[n10] += n9;
                spawnSprite(n9, CourseCanvas.ballState2[33], CourseCanvas.ballState2[34], 22);
                n8 = 0;
            }
            if (n8 > 10) {
                n8 = 10;
            }
            CourseCanvas.cells[currentPlayer][6] = CourseCanvas.config[4 + n8];
            // Hole score is base + extras + bonus. It is added to the running total in column 1.
            CourseCanvas.cells[currentPlayer][8] = CourseCanvas.cells[currentPlayer][6] + CourseCanvas.cells[currentPlayer][5] + CourseCanvas.cells[currentPlayer][3];
            final int[] array2 = CourseCanvas.cells[currentPlayer];
            final int n11 = 1;
            array2[n11] += CourseCanvas.cells[currentPlayer][8];
            Engine.values[194] = -1;
            if (CourseCanvas.gameState[0] == 1 || CourseCanvas.gameState[0] == 2) {
                final int n12 = 60 + 10 * CourseCanvas.gameState[3] + CourseCanvas.gameState[4] + 1;
                if (CourseCanvas.cells[currentPlayer][8] > Engine.values[n12]) {
                    Engine.values[n12] = CourseCanvas.cells[currentPlayer][8];
                    Engine.values[194] = CourseCanvas.cells[currentPlayer][8];
                }
            }

            // Random value in 0..65535. After << 2 or * 3 and the later >> 16 it becomes 0..3 or
            // 0..2. For example, 65535 << 2 >> 16 = 3, and 65535 * 3 >> 16 = 2.
            Engine.values[174] = (0xFFFF & ResourceLoader.nextValue());
            if (CourseCanvas.cells[currentPlayer][8] < 900) {
                Engine.values[172] = 0;
                Engine.values[173] = 35;
                Engine.values[174] <<= 2;
                SoundPlayer.play(8, false, false);
            }
            else {
                Engine.values[172] = 1;
                if (CourseCanvas.cells[currentPlayer][8] > 1100) {
                    Engine.values[173] = 33;
                    Engine.values[174] *= 3;
                }
                else {
                    Engine.values[173] = 34;
                    Engine.values[174] *= 3;
                }
                SoundPlayer.play(7, false, false);
            }
            Engine.values[174] >>= 16;
            // In mode 2 each row plays the hole in turn. Until the last row, this moves to the
            // next row and repeats the common tail inline, because it returns early.
            if (CourseCanvas.gameState[0] == 2 && currentPlayer < CourseCanvas.gameState[1] - 1) {
                final int[] gameState = CourseCanvas.gameState;
                final int n13 = 5;
                ++gameState[n13];
                CourseCanvas.gameState[6] = 5;
                currentEvent = n;
                keyBits = 0;
                frameCounter = 0;
                if ((currentEvent & 0x20000010) == 0x0) {
                    aimPower = 0;
                }
                return 0;
            }
            if (CourseCanvas.gameState[0] == 2) {
                CourseCanvas.gameState[5] = 0;
            }
            Engine.values[183] = -1;
            Engine.values[184] = -1;
            for (int i2 = 0; i2 < CourseCanvas.gameState[1]; ++i2) {
                int n14 = 0;
                final int n15 = CourseCanvas.cells[i2][1];
                for (int j = 0; j < CourseCanvas.gameState[1]; ++j) {
                    // Rank is the number of rows with a higher total, where equal totals rank the
                    // lower index first. Ranks are therefore distinct, 0..players-1. Totals 50,
                    // 70, 50 give ranks 1, 0, 2.
                    if (n15 < CourseCanvas.cells[j][1] || (n15 == CourseCanvas.cells[j][1] && i2 > j)) {
                        ++n14;
                    }
                }
                CourseCanvas.cells[i2][7] = n14;
                if (n14 == 0) {
                    CourseCanvas.gameState[23] = i2;
                }
                if (CourseCanvas.gameState[0] == 1 && i2 == currentPlayer) {
                    Engine.values[184] = n14;
                }
                // The ranked tables are written by rank position, so every slot 0..players-1 is
                // filled exactly once.
                Engine.values[179 + n14] = CourseCanvas.cells[i2][0];
                Engine.values[175 + n14] = n15;
                int n16 = 0;
                final int n17 = CourseCanvas.cells[i2][8];
                for (int k = 0; k < CourseCanvas.gameState[1]; ++k) {
                    if (n17 < CourseCanvas.cells[k][8] || (n17 == CourseCanvas.cells[k][8] && i2 > k)) {
                        ++n16;
                    }
                }
                if (CourseCanvas.gameState[0] == 1 && i2 == currentPlayer) {
                    Engine.values[183] = n16;
                }
                Engine.values[152 + n16] = CourseCanvas.cells[i2][0];
                Engine.values[156 + n16] = n17;
                Engine.values[160 + n16] = CourseCanvas.cells[i2][6] + CourseCanvas.cells[i2][3];
                Engine.values[164 + n16] = CourseCanvas.cells[i2][5];
            }
            Engine.values[150] = -1;
            Engine.values[151] = -1;
            if (CourseCanvas.gameState[0] == 1) {
                final int[] gameState2 = CourseCanvas.gameState;
                final int n18 = 4;
                ++gameState2[n18];
                // Mode 1 plays 9 holes per course. After course 3 the course counter resets and
                // state 4 is set; otherwise state 3 is set.
                if (CourseCanvas.gameState[4] >= 9) {
                    Engine.values[168] = CourseCanvas.gameState[3];
                    CourseCanvas.gameState[4] = 0;
                    final int[] gameState3 = CourseCanvas.gameState;
                    final int n19 = 3;
                    ++gameState3[n19];
                    if (CourseCanvas.gameState[3] > Engine.values[96]) {
                        Engine.values[96] = CourseCanvas.gameState[3];
                    }
                    if (CourseCanvas.gameState[3] >= 3) {
                        Engine.values[150] = CourseCanvas.cells[CourseCanvas.gameState[23]][0];
                        if (CourseCanvas.gameState[23] != CourseCanvas.gameState[5]) {
                            Engine.values[151] = CourseCanvas.cells[CourseCanvas.gameState[5]][0];
                        }
                        Engine.values[171] = -1;
                        for (int l = 0; l < 10; ++l) {
                            // The high-score table is 10 entries, kept in descending order, packed
                            // as id << 20 | score, and compared on the low 20 bits. Scores must
                            // stay under 1048576. Using >= places a new entry ahead of equal
                            // scores, and the tenth entry drops off.
                            if (CourseCanvas.cells[currentPlayer][1] >= (0xFFFFF & Engine.values[50 + l])) {
                                for (int n20 = 9; n20 > l; --n20) {
                                    Engine.values[50 + n20] = Engine.values[50 + n20 - 1];
                                }
                                Engine.values[50 + l] = (CourseCanvas.cells[currentPlayer][0] << 20 | CourseCanvas.cells[currentPlayer][1]);
                                Engine.values[171] = l;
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
                final int[] gameState4 = CourseCanvas.gameState;
                final int n21 = 4;
                ++gameState4[n21];
                if (CourseCanvas.gameState[4] >= CourseCanvas.gameState[18]) {
                    if (Engine.values[34] == 0) {
                        Engine.values[150] = CourseCanvas.cells[CourseCanvas.gameState[23]][0];
                        Engine.values[168] = CourseCanvas.gameState[3];
                        Engine.values[193] = 0;
                        // Slot 60 + 10 * course holds the best course total. Slot +hole+1 holds
                        // the best score for each hole, as written above.
                        final int n22 = 60 + 10 * CourseCanvas.gameState[3];
                        if (CourseCanvas.cells[currentPlayer][1] > Engine.values[n22]) {
                            Engine.values[n22] = CourseCanvas.cells[currentPlayer][1];
                            Engine.values[193] = 1;
                        }
                    }
                    CourseCanvas.gameState[6] = 4;
                }
                else {
                    CourseCanvas.gameState[6] = 2;
                }
            }
            ResourceLoader.pause(1000);
            saveState();
            spawnParticles(25, CourseCanvas.ballState2[33], CourseCanvas.ballState2[34], CourseCanvas.ballState2[35], 0, 0, 212000, 65000, 65000, 80000);
        }
        else if (n == 33554432) {
            Engine.values[191] = CourseCanvas.cells[0][0];
            Engine.values[211] = Engine.values[173];
            Engine.values[212] = Engine.values[174];
            Engine.send(10);
        }
        else if (n == 256) {
            CourseCanvas.gameState[9] = 1;
            CourseCanvas.gameState[27] = CourseCanvas.ballFrames[CourseCanvas.ballState2[8]][3];
            CourseCanvas.gameState[7] = 0;
            CourseCanvas.gameState[10] = CourseCanvas.ballFrames[CourseCanvas.ballState2[8]][6];
            // This branch returns without the common tail, so currentEvent, keyBits and aimPower
            // keep their values.
            return CourseCanvas.gameState[28 + CourseCanvas.ballFrames[CourseCanvas.ballState2[8]][5]];
        }
        else if (n == 1024) {
            CourseCanvas.gameState[9] = 0;
            if (CourseCanvas.gameState[7] == 1) {
                final int[] array3 = CourseCanvas.cells[CourseCanvas.gameState[5]];
                final int n23 = 5;
                array3[n23] += CourseCanvas.gameState[8] + CourseCanvas.gameState[27];
            }
            else {
                final int[] array4 = CourseCanvas.cells[CourseCanvas.gameState[5]];
                final int n24 = 5;
                array4[n24] += CourseCanvas.gameState[8];
            }
            if (CourseCanvas.ballFrames[CourseCanvas.ballState2[8]][0] == 1) {
                // The 32768 offset centres the ball on the axis across the frame. The direction
                // goes along y when field 0 is 1 and along x otherwise.
                CourseCanvas.ballState2[0] = (CourseCanvas.ballFrames[CourseCanvas.ballState2[8]][1] + 1) * 655360;
                CourseCanvas.ballState2[1] = (CourseCanvas.ballFrames[CourseCanvas.ballState2[8]][2] + 2) * 655360 + 32768;
                CourseCanvas.ballState2[3] = 0;
                CourseCanvas.ballState2[4] = 93622;
            }
            else {
                CourseCanvas.ballState2[0] = (CourseCanvas.ballFrames[CourseCanvas.ballState2[8]][1] + 2) * 655360 + 32768;
                CourseCanvas.ballState2[1] = (CourseCanvas.ballFrames[CourseCanvas.ballState2[8]][2] + 1) * 655360;
                CourseCanvas.ballState2[3] = 93622;
                CourseCanvas.ballState2[4] = 0;
            }
            CourseCanvas.ballState2[2] = terrainHeight(CourseCanvas.ballState2[0], CourseCanvas.ballState2[1]);
            CourseCanvas.ballState2[5] = 0;
            CourseCanvas.particleCount = 0;
            CourseCanvas.cellOffset = 0;
            final int n25 = (CourseCanvas.gameState[7] == 1) ? (CourseCanvas.gameState[8] + CourseCanvas.gameState[27]) : CourseCanvas.gameState[8];
            spawnSprite(n25, CourseCanvas.ballState2[0] + CourseCanvas.ballState2[3] * 4, CourseCanvas.ballState2[1] + CourseCanvas.ballState2[4] * 4, 22);
            if (CourseCanvas.gameState[7] == 1) {
                CourseCanvas.ballState2[58] = CourseCanvas.ballState2[0] + CourseCanvas.ballState2[3] * 8;
                CourseCanvas.ballState2[59] = CourseCanvas.ballState2[1] + CourseCanvas.ballState2[4] * 8;
                CourseCanvas.ballState2[60] = CourseCanvas.ballState2[2] + 983040;
                CourseCanvas.ballState2[62] = 1;
                CourseCanvas.ballState2[61] = 0;
                // Field 7 packs two bytes, low for x and high for y. Each byte is scaled by
                // 327680, which is 5 << 16.
                CourseCanvas.ballState2[28] = (CourseCanvas.ballFrames[CourseCanvas.ballState2[8]][7] & 0xFF) * 327680;
                CourseCanvas.ballState2[29] = (CourseCanvas.ballFrames[CourseCanvas.ballState2[8]][7] >> 8) * 327680;
                spawnParticles(10, CourseCanvas.ballState2[0] + CourseCanvas.ballState2[3] * 1 + CourseCanvas.ballState2[4] * 5, CourseCanvas.ballState2[1] + CourseCanvas.ballState2[4] * 1 - CourseCanvas.ballState2[3] * 5, CourseCanvas.ballState2[2], -CourseCanvas.ballState2[4] / 10, CourseCanvas.ballState2[3] / 10, 165000, 50000, 50000, 50000);
                spawnParticles(10, CourseCanvas.ballState2[0] + CourseCanvas.ballState2[3] * 1 - CourseCanvas.ballState2[4] * 5, CourseCanvas.ballState2[1] + CourseCanvas.ballState2[4] * 1 + CourseCanvas.ballState2[3] * 5, CourseCanvas.ballState2[2], CourseCanvas.ballState2[4] / 10, -CourseCanvas.ballState2[3] / 10, 160000, 15000, 15000, 50000);
                aimPower = 32;
            }
            else {
                aimPower = 4;
            }
            return handleEvent(16);
        }
        else if (n == 16) {
            Engine.adjust(4, 1);
        }
        else if (n == 512) {
            setMode(6);
        }
        else if (n == 1073741824) {
            Engine.values[210] = 0;
            Engine.values[211] = 12;
            Engine.values[212] = 0;
            Engine.send(12);
        }
        else if (n == Integer.MIN_VALUE) {
            Engine.values[210] = 0;
            Engine.values[200] = 0;
            Engine.send(12);
        }
        else if (n == 128) {
            setMode(6);
        }
        
        currentEvent = n;
        keyBits = 0;
        frameCounter = 0;
        // aimPower survives only events 16 and 536870912. Every other event zeroes it.
        if ((currentEvent & 0x20000010) == 0x0) {
            aimPower = 0;
        }
        return 0;
    }

    
    /**
     * For rows 1..3, picks the palette entry with the lowest cost. Palette entries are 3 bytes:
     * level, value and a 5-bit mask. A <= keeps the last of equal costs. cells[n][10] and
     * cells[n][11] must be nonzero, and so must each level's config value, or the division throws.
     */
    private static void planShots() {
        for (int n = 1; n < 4; ++n) {
            int n2 = Integer.MAX_VALUE;
            int n3 = 0;
            for (int i = 0; i < CourseCanvas.paletteLength; i += 3) {
                int n4 = CourseCanvas.config[4 + CourseCanvas.palette[i + 0] - CourseCanvas.gameState[14]];
                int n5 = (CourseCanvas.palette[i + 1] << 12) / CourseCanvas.cells[n][10];
                for (int k = 0; k < 5; ++k) {
                    if ((CourseCanvas.palette[i + 2] & 1 << k) != 0x0) {
                        n5 += 163840 / CourseCanvas.cells[n][11] >> 1;
                        n4 += CourseCanvas.ballFrames[k][3] + 150;
                    }
                }
                final int n6 = n5 + (4096000 / n4 * 1000 / n4 << 1);
                if (n6 <= n2) {
                    n2 = n6;
                    n3 = i;
                }
            }
            CourseCanvas.cells[n][4] = CourseCanvas.palette[n3 + 0] + 4;
            // Random percentage 0..99. The level drops by one for each of up to 6 thresholds it
            // exceeds, and is then clamped to gameState[15]..gameState[16].
            int n7 = (ResourceLoader.nextValue() & 0xFFFF) * 100 >> 16;
            int n8 = 0;
            while (n8 < 6 && n7 > interpolateHeight(21, n8, CourseCanvas.palette[n3 + 1], CourseCanvas.cells[n][10])) {
                final int[] array = CourseCanvas.cells[n];
                final int n9 = 4;
                --array[n9];
                ++n8;
            }
            if (CourseCanvas.cells[n][4] < CourseCanvas.gameState[15]) {
                CourseCanvas.cells[n][4] = CourseCanvas.gameState[15];
            }
            else if (CourseCanvas.cells[n][4] > CourseCanvas.gameState[16]) {
                CourseCanvas.cells[n][4] = CourseCanvas.gameState[16];
            }
            CourseCanvas.cells[n][5] = 0;
            for (int l = 0; l < 5; ++l) {
                if ((CourseCanvas.palette[n3 + 2] & 1 << l) != 0x0) {
                    // Random roll in 20..99. It adds 130% of itself to the extras.
                    final int n10 = 20 + ((ResourceLoader.nextValue() & 0xFFFF) * 80 >> 16);
                    if (n10 > interpolateHeight(42, 0, CourseCanvas.ballFrames[l][6] * 10, CourseCanvas.cells[n][11])) {
                        final int[] array2 = CourseCanvas.cells[n];
                        final int n11 = 5;
                        array2[n11] += CourseCanvas.ballFrames[l][3];
                    }
                    else {
                        final int[] array3 = CourseCanvas.cells[n];
                        final int n12 = 4;
                        ++array3[n12];
                    }
                    final int[] array4 = CourseCanvas.cells[n];
                    final int n13 = 5;
                    array4[n13] += n10 * 130 / 100;
                }
            }
            // Bonus is 15 times a random index in 0..bonusItemCount/4 - 1.
            CourseCanvas.cells[n][3] = 15 * ((ResourceLoader.nextValue() & 0xFFFF) * (CourseCanvas.bonusItemCount / 4) >> 16);
            advanceBall(n);
        }
    }

    /**
     * Same scoring as event 32 but without clamping the height, so 4 + level - gameState[14] must
     * be a valid config index.
     */
    private static void advanceBall(final int n) {
        CourseCanvas.cells[n][6] = CourseCanvas.config[4 + CourseCanvas.cells[n][4] - CourseCanvas.gameState[14]];
        CourseCanvas.cells[n][8] = CourseCanvas.cells[n][6] + CourseCanvas.cells[n][3] + CourseCanvas.cells[n][5];
        final int[] array = CourseCanvas.cells[n];
        final int n2 = 1;
        array[n2] += CourseCanvas.cells[n][8];
    }

    /**
     * Steps the ball toward (n, n2, n3). When the squared whole-unit distance is under 50 it snaps
     * to the target and returns true.
     */
    private static boolean moveCamera(final int n, final int n2, final int n3) {
        int n4 = n - CourseCanvas.ballState2[0];
        int n5 = n2 - CourseCanvas.ballState2[1];
        if ((n4 >> 16) * (n4 >> 16) + (n5 >> 16) * (n5 >> 16) < 50) {
            CourseCanvas.ballState2[0] = n;
            CourseCanvas.ballState2[1] = n2;
            CourseCanvas.ballState2[2] = n3;
            return true;
        }
        // Height closes half of the remaining gap each call.
        final int n6 = n3 - CourseCanvas.ballState2[2] >> 1;

        int absX = n4; if (absX < 0) absX = -absX;
        int absY = n5; if (absY < 0) absY = -absY;
        // The dominant axis steps at most 4 units (262144). The other axis is scaled by the ratio,
        // but the formula rounds it toward zero to whole units. dx 8, dy 2 gives steps of 4 and 1.
        // dx 8, dy 3 gives 4 and 1, not 1.5.
        if (absX > absY && absX > 262144) {
            n5 = (n5 >> 8) * 1024 / absX << 16;
            n4 = ((n4 > 0) ? 262144 : -262144);
        }
        else if (absY > 262144) {
            n4 = (n4 >> 8) * 1024 / absY << 16;
            n5 = ((n5 > 0) ? 262144 : -262144);
        }
        CourseCanvas.ballState2[0] += n4;
        CourseCanvas.ballState2[1] += n5;
        CourseCanvas.ballState2[2] += n6;
        return false;
    }
    
    private static void updateViewpoints() {
        // This adds the terrain to whatever is already stored, so it must run once per setup of
        // [11..16].
        CourseCanvas.ballState2[13] += terrainHeight(CourseCanvas.ballState2[11], CourseCanvas.ballState2[12]);
        CourseCanvas.ballState2[16] += terrainHeight(CourseCanvas.ballState2[14], CourseCanvas.ballState2[15]);
        // Each viewpoint sits 1/8 of the way from one end toward the other, at a fixed height of
        // 100 << 16.
        CourseCanvas.ballState2[19] = CourseCanvas.ballState2[11] + (CourseCanvas.ballState2[14] - CourseCanvas.ballState2[11] >> 3);
        CourseCanvas.ballState2[20] = CourseCanvas.ballState2[12] + (CourseCanvas.ballState2[15] - CourseCanvas.ballState2[12] >> 3);
        CourseCanvas.ballState2[21] = 6553600;
        CourseCanvas.ballState2[22] = CourseCanvas.ballState2[14] + (CourseCanvas.ballState2[11] - CourseCanvas.ballState2[14] >> 3);
        CourseCanvas.ballState2[23] = CourseCanvas.ballState2[15] + (CourseCanvas.ballState2[12] - CourseCanvas.ballState2[15] >> 3);
        CourseCanvas.ballState2[24] = 6553600;
        CourseCanvas.ballState2[18] = 0;
    }


    private static void spawnSprite(final int n, final int n2, final int n3, final int n4) {
        // In mode 3, positive values and -6 are not shown.
        if (CourseCanvas.gameState[0] == 3 && (n > 0 || n == -6)) {
            return;
        }
        // The pool holds 10 slots of 4 shorts. Starting the search at 65535 guarantees a slot is
        // chosen, because every short lifetime is lower.
        int n5 = CourseCanvas.cellOffset;
        if (CourseCanvas.cellOffset >= 40) {
            // all slots in use: reuse the one with the lowest remaining lifetime
            int n6 = 65535;
            for (int i = 0; i < 40; i += 4) {
                if (CourseCanvas.cells2[i + 0] < n6) {
                    n6 = CourseCanvas.cells2[i + 0];
                    n5 = i;
                }
            }
        }
        else {
            CourseCanvas.cellOffset += 4;
        }
        CourseCanvas.cells2[n5 + 0] = (short) n4;
        // Cell x and y are packed into one byte each. Coordinates must be non-negative and under
        // 256 cells.
        CourseCanvas.cells2[n5 + 2] = (short) (n2 / 655360 | n3 / 655360 << 8);
        CourseCanvas.cells2[n5 + 3] = (short) ((terrainHeight(n2, n3) >> 16) + 3);
        CourseCanvas.cells2[n5 + 1] = (short) n;
    }

    
}
