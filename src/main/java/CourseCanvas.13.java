import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CourseCanvas extends Canvas implements Runnable {
    private static byte[] byteData;
    private static int stateValue;
    private static int cachedMode;
    private static int flagBits;
    private static int stateCounter;
    private static int[] stateSlots = new int[9];
    private static int stepCounter;
    private static int stepIndex;
    private static int stepOffset;
    private static int stepLimit;
    public static int sharedCounter;
    public static int sharedFlags;
    private static long timestamp;
    public static int screenId;
    public static int sharedIndex;
    public static int mode;
    public static int[] levelTimers;
    public static int[] gameState;
    private static byte[] byteTable;
    public static int sharedValue;
    private static short[] shortTable;
    private static int[][] intGrid;
    private static int[] intTable;
    private static int rangeStart;
    private static int rangeEnd;
    private static short[][] shortGrid;
    private static int entryCount;
    public static int sharedOffset;
    private static int[] counters;
    // tile flags, 20 tiles per row
    private static byte[] levelData;
    private static int[] levelData2;
    private static float[] cameraVector;
    private static float[] cameraMatrix;
    private static float[] matrixC;
    private static int scratchValue;
    private static int scratchCount;
    private static int scratchStep;
    private static int scratchSize;
    private static int scratchMask;
    private static float fovTan;
    private static float focalX;
    private static float focalY;
    private static short[] angleTable;
    private static float[] angles;

    /**
     * Applies an event code to the slot that starts at counters[baseOffset]. Slot fields used here
     * are +0/+1 position (8.8, so >> 8 gives a tile), +2 a counter reset on every action, +3, +6
     * the last action and +7 a kind. Returns 16 when the event also fired applyAction(65,
     * 0x20000), otherwise 0.
     */
    private static int applyAction(int baseOffset, int action) {
        int fallThrough = 0;

        if (action == 0x100000 || action == 0x2000000) {
            if (action == 0x100000) {
                counters[baseOffset + 3] = 1;
            }

            if (counters[baseOffset + 7] == 2) {
                gameState[8] += counters[21];
                counters[7]--;

                if ((counters[1] & 0x100) == 0) {
                    applyAction(65, 0x20000);

                    fallThrough = 16;
                }
            } else if (counters[baseOffset + 7] == 4) {
                gameState[8] += counters[22];
                counters[8]--;

                if ((counters[1] & 0x200) == 0) {
                    applyAction(65, 0x20000);

                    fallThrough = 16;
                }
            } else if (counters[baseOffset + 7] == 1) {
                fallThrough = 16;
            }
        } else if (action == 0x40000) {
            cachedMode &= ~0x50;
        } else if (action == 0x20000) {
            if (counters[baseOffset + 7] == 1) {
                applyAction(252, 16);

                // Slot 65 keeps its earlier action if that action has any of the bits 0x100000,
                // 0x20000 or 16. The early return skips the bookkeeping at the end, so slot 65's
                // +6 and +2 stay as they were.
                if ((counters[baseOffset + 6] & 0x120010) != 0) {
                    return 0;
                }
            }
        } else if (action == 0x80000) {
            int levelSlot = counters[77];

            counters[levelSlot + 10]++;
            counters[levelSlot + 2] = 0;

            if (counters[levelSlot + 10] == 4) {
                applyAction(levelSlot, 0x2000000);
                applyAction(252, 16);

                // On the fourth hit of the slot at counters[77], the slot is recorded as 0x40000
                // instead of 0x80000, and that call's result (always 0) is returned.
                return applyAction(baseOffset, 0x40000);
            }
        } else if (action == 4) {
            int tileX = counters[baseOffset + 0] >> 8;
            int tileY = counters[baseOffset + 1] >> 8;

            // Marks the 2x2 tiles whose shared corner is (tileX, tileY): tile type bits 0-1 become
            // 1. Needs tileX >= 1 and tileY >= 1, or the reads wrap into the previous row or
            // before the array.
            levelData[tileX + (20 * tileY)] &= ~3;
            levelData[tileX + (20 * tileY)] |= 1;
            levelData[(tileX - 1) + (20 * tileY)] &= ~3;
            levelData[(tileX - 1) + (20 * tileY)] |= 1;
            levelData[tileX + (20 * (tileY - 1))] &= ~3;
            levelData[tileX + (20 * (tileY - 1))] |= 1;
            levelData[(tileX - 1) + (20 * (tileY - 1))] &= ~3;
            levelData[(tileX - 1) + (20 * (tileY - 1))] |= 1;
        } else if (action == 4096) {
            if ((counters[1] & 32768) != 0) {
                applyAction(65, 0x20000);

                fallThrough = 16;
            }
        } else if (action == 2048) {
            counters[4]--;

            if (((counters[1] & 65536) != 0) && (mode == 1) && (counters[4] == 0)) {
                applyAction(65, 0x20000);

                fallThrough = 16;
            }
        }

        // Every path except the early return above records the action and restarts the slot's +2
        // counter. Nested calls do their own bookkeeping on their own slot first.
        counters[baseOffset + 6] = action;
        counters[baseOffset + 2] = 0;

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

        // Any occupied tile (low 3 bits) in the block raises counters[76] and restarts
        // counters[79].
        if (((levelData[tileX + (20 * tileY)] & 7) != 0)
                || ((levelData[(tileX - 1) + (20 * tileY)] & 7) != 0)
                || ((levelData[tileX + (20 * (tileY - 1))] & 7) != 0)
                || ((levelData[(tileX - 1) + (20 * (tileY - 1))] & 7) != 0)) {
            counters[76] = 1;
            counters[79] = 0;
        }

        for (int dX = 0; dX < 2; ++dX) {
            for (int dY = 0; dY < 2; ++dY) {
                int negAttr = (0 == dX) ? (64) : (16);

                negAttr |= (0 == dY) ? (128) : (32);

                // The score check has to come before the clear below, or no tile would ever count.
                if ((levelData[(tileX - dX) + (20 * (tileY - dY))] & 7) != 0) {
                    gameState[8] += counters[18 + 2];
                }

                // Type bits 1|2, bit 8 and this cell's two corner bits are cleared. Corner bits it
                // shares with a neighbouring block stay set.
                levelData[(tileX - dX) + (20 * (tileY - dY))] &= ~(negAttr | (1 | 2) | 8);

                if ((counters[68] & 1) == 1) {
                    levelData[(tileX - dX) + (20 * (tileY - dY))] |= 8;
                }

                // One bit per row in counters[232 + column], so columns 0-19 use
                // counters[232..251].
                counters[232 + (tileX - dX)] |= (1 << (tileY - dY));
            }
        }
    }

    /**
     * Direction codes used throughout: 0 is +x, 1 is +y, 2 is -x, 3 is -y. Equal |dx| and |dy|
     * pick the y axis, and a zero delta gives 3.
     */
    private static int directionTo(int octoPlayerX, int octoPlayerY) {
        int deltaX = (counters[65] >> 8) - octoPlayerX;
        int deltaY = (counters[66] >> 8) - octoPlayerY;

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
            if (0 == ((levelData[tileX + (20 * (tileY - 1))] & 32 + 16)) && 0 == ((levelData[tileX + (20 * tileY)] & 128 + 16)) && 0 == ((levelData[(tileX + 1) + (20 * (tileY - 1))] & 64 + 32)) && 0 == ((levelData[(tileX + 1) + (20 * tileY)] & 128 + 64))) {
                return true;
            }
        } else if (1 == param) {
            if (0 == ((levelData[(tileX - 1) + (20 * tileY)] & 32 + 16)) && 0 == ((levelData[(tileX - 1) + (20 * (tileY + 1))] & 128 + 16)) && 0 == ((levelData[tileX + (20 * tileY)] & 64 + 32)) && 0 == ((levelData[tileX + (20 * (tileY + 1))] & 128 + 64))) {
                return true;
            }
        } else if (2 == param) {
            if (0 == ((levelData[(tileX - 2) + (20 * (tileY - 1))] & 32 + 16)) && 0 == ((levelData[(tileX - 2) + (20 * tileY)] & 128 + 16)) && 0 == ((levelData[(tileX - 1) + (20 * (tileY - 1))] & 64 + 32)) && 0 == ((levelData[(tileX - 1) + (20 * tileY)] & 128 + 64))) {
                return true;
            }
        } else {
            if (0 == ((levelData[(tileX - 1) + (20 * (tileY - 2))] & 32 + 16)) && 0 == ((levelData[(tileX - 1) + (20 * (tileY - 1))] & 128 + 16)) && 0 == ((levelData[tileX + (20 * (tileY - 2))] & 64 + 32)) && 0 == ((levelData[tileX + (20 * (tileY - 1))] & 128 + 64))) {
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

        int octoPlayerNewX = tileX + counters[28 + param];
        int octoPlayerNewY = tileY + counters[27 + param];

        if ((levelData[octoPlayerNewX + (20 * octoPlayerNewY)] & 7) < 2
                && ((levelData[(octoPlayerNewX - 1) + (20 * octoPlayerNewY)] & 7) < 2)
                && ((levelData[octoPlayerNewX + (20 * (octoPlayerNewY - 1))] & 7) < 2)
                && ((levelData[(octoPlayerNewX - 1) + (20 * (octoPlayerNewY - 1))] & 7) < 2)) {
            return true;
        }

        return false;
    }

    /**
     * counters[28 + d] is the x step and counters[27 + d] the y step for direction d, so the two
     * tables overlap by one index. The lower bounds are strict so that reads at x-1 and y-1 stay
     * inside the grid.
     */
    private static boolean inBounds(int octoPlayerX, int octoPlayerY, int param) {
        int octoPlayerNewX = octoPlayerX + counters[28 + param];
        int octoPlayerNewY = octoPlayerY + counters[27 + param];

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
                if (0 == (levelData[(octoPlayerX + 1) + (20 * octoPlayerY)] & (16 + 64)) && (0 == (levelData[(octoPlayerX + 1) + (20 * (octoPlayerY - 1))] & (16 + 64)))) {
                    return true;
                }
            }
        } else if (1 == param) {
            if (octoPlayerY < 20) {
                if (0 == (levelData[octoPlayerX + (20 * (octoPlayerY + 1))] & (32 + 128)) && (0 == (levelData[(octoPlayerX - 1) + (20 * (octoPlayerY + 1))] & (32 + 128)))) {
                    return true;
                }
            }
        } else if (2 == param) {
            if (octoPlayerX >= 2) {
                if (0 == (levelData[(octoPlayerX - 2) + (20 * octoPlayerY)] & (16 + 64)) && (0 == (levelData[(octoPlayerX - 2) + (20 * (octoPlayerY - 1))] & (16 + 64)))) {
                    return true;
                }
            }
        } else if (octoPlayerY >= 2) {
            if (0 == (levelData[octoPlayerX + (20 * (octoPlayerY - 2))] & (32 + 128)) && (0 == (levelData[(octoPlayerX - 1) + (20 * (octoPlayerY - 2))] & (32 + 128)))) {
                return true;
            }
        }

        return false;
    }

    private static void loadLevel(int param) {
        switch (param) {
            case 0:
                // 120 ints leave room for 24 header ints plus 16 entities of 6 ints each.
                levelData2 = new int[120];

                levelTimers[4] = 0;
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

                levelData2[2] = data;

                if ((levelData2[2] & 1) != 0) {
                    // The time limit is counted in frames, 15 per unit of the stored byte.
                    // updatePhysics compares it with levelTimers[4].
                    levelTimers[3] = (fileBytes[offset] & 0xff) * 15;

                    gameState[32] |= 2;

                    ++offset;
                }

                if ((levelData2[2] & 64) != 0) {
                    levelData2[15] = fileBytes[offset] & 0xff;

                    ++offset;
                }

                levelData2[16] = fileBytes[offset] & 0xff;

                ++offset;

                data = fileBytes[offset] & 0xff;
                // In pixels: a byte of 40 gives 320. [3] holds the same value in 8.8 as the wrap
                // length of the entity row.
                int spacing = data * 8;

                ++offset;

                levelData2[3] = spacing * 256;

                // The wrap length is never shorter than 288 pixels, which is twice the ±144-pixel
                // span the entities wrap at.
                if (levelData2[3] < (256 * 288)) {
                    levelData2[3] = 256 * 288;
                }

                // Flag bits 4-5 choose the horizontal speed per frame. Flag 8 mirrors the level:
                // it changes the direction code, the speed sign and every entity x.
                if (((levelData2[2] >> 4) & 3) == 3) {
                    levelData2[12] = -2100;
                } else if (((levelData2[2] >> 4) & 3) == 2) {
                    levelData2[12] = -1300;
                } else if (((levelData2[2] >> 4) & 3) == 1) {
                    levelData2[12] = -900;
                } else {
                    levelData2[12] = 0;
                }

                levelData2[11] = 2;

                if ((levelData2[2] & 8) != 0) {
                    levelData2[11] = 4;
                    levelData2[12] = -levelData2[12];
                }

                levelData2[14] = 0;

                data = (fileBytes[offset] & 0xff) | ((fileBytes[offset + 1] & 0xff) << 8);

                ++offset;
                ++offset;

                // Bits 8-14 map to -32768..32256 in steps of 512. For example, 64 gives 64*512 -
                // 32768 = 0, which is centred.
                levelData2[18] = ((((data >> 8) & 127) << 9) - 32768);
                levelData2[19] = 24576;

                int octSpawnSide = data >> 15;
                octSpawnSide = octSpawnSide & 1;
                levelData2[21] = octSpawnSide;

                // Only 0, 1 and 2 map to a start mode when the mode resets. A value of 3 leaves
                // the mode at 1 << 26.
                octSpawnSide = data & 3;
                levelData2[22] = octSpawnSide;

                levelData2[6] = (fileBytes[offset] & 0xff) | ((fileBytes[offset + 1] & 0xff) << 8);

                ++offset;
                ++offset;

                levelData2[7] = fileBytes[offset] & 0xff;

                ++offset;

                levelData2[8] = (fileBytes[offset] & 0xff) | ((fileBytes[offset + 1] & 0xff) << 8);

                ++offset;
                ++offset;

                levelData2[9] = (fileBytes[offset] & 0xff) | ((fileBytes[offset + 1] & 0xff) << 8);

                ++offset;
                ++offset;

                // [6], [8] and [9] are masks indexed by entity type. Since they are read as 16
                // bits, only types 0-15 can match. [10] gets the types in none of the three masks.
                levelData2[10] = ~(levelData2[6] | levelData2[8] | levelData2[9]);

                levelData2[4] = fileBytes[offset] & 0xff;

                ++offset;

                // each entity takes 6 ints starting at index 24
                for (int entityIndex = 24, levelDataIndex = 0; levelDataIndex < ((levelData2[4])); ++levelDataIndex) {
                    levelData2[entityIndex + 3] = (fileBytes[offset] & 0xff);
                    ++offset;

                    // A spacing-scaled slot minus 144*256 spreads entities around x = 0. Their y
                    // is fixed at 53760 (1680*32), the depth where the drop in updatePhysics turns
                    // back.
                    levelData2[entityIndex + 0] = (spacing * (fileBytes[offset] & 0xff)) - 36864;

                    if ((levelData2[2] & 8) != 0) {
                        levelData2[entityIndex + 0] = -levelData2[entityIndex + 0];
                    }

                    ++offset;

                    levelData2[entityIndex + 1] = 53760;

                    levelData2[entityIndex + 4] = 1;

                    if ((levelData2[2] & 128) != 0) {
                        // A random phase in 0..4095. Entities in the upper half of the phase start
                        // paused (state 8).
                        levelData2[entityIndex + 5] = ResourceLoader.nextRandom() & 0xfff;

                        if (levelData2[entityIndex + 5] > 2048) {
                            levelData2[entityIndex + 4] = 8;
                        }
                    }

                    entityIndex = entityIndex + 6;
                }

                levelData2[5] = ((levelData2[4]) * 6) + 24;

                // Flag 256 marks levels that need fewer targets than they hold.
                if ((levelData2[7]) < ((levelData2[4]))) {
                    levelData2[2] |= 256;
                }
                break;
        }
    }

    private static void clearLevelData() {
        levelData2 = null;
    }

    /**
     * Advances one frame of the level state machine. mode holds one bit. levelData2[1] counts
     * frames in the current mode and is reset to 0 on every change. Returns whatever applyEvent
     * returns once the level ends, otherwise 0.
     */
    private static int updatePhysics() {
        int updates = 0;
        int newMode = 0;

        levelData2[1]++;

        if (mode == (1 << 26)) {
            newMode = (1 << 26);
        }

        if ((mode & (2 | 4 | 8 | 16 | 32 | 64 | 128 | 256 | 512)) != 0) {
            levelTimers[4]++;

            if ((mode & (2 | 4 | 256)) != 0) {
                // Input bits 16 or 64 start the drop. With flag 64 set, each drop uses up one of
                // [15].
                if ((flagBits & 16 + 64) != 0) {
                    newMode = (1 << 3);

                    if ((levelData2[2] & 64) != 0) {
                        levelData2[15]--;
                    }
                } else {
                    int added = 0;

                    if (mode == (1 << 2)) {
                        if (0 == levelData2[21]) {
                            added = 1638;
                        } else {
                            added = -1638;
                        }
                    } else if (mode == (1 << 1)) {
                        if ((cachedMode & 1) != 0) {
                            added = -1638;
                        }
                        if ((cachedMode & 2) != 0) {
                            added += 1638;
                        }

                        if ((levelData2[2] & 4) != 0) {
                            added = -added;
                        }
                    }

                    levelData2[18] += added;

                    if (added > 0) {
                        if (levelData2[18] > 30976) {
                            // Bounces off the edge by reflecting the overshoot: 31500 becomes
                            // 61952 - 31500 = 30452. The sweep direction is flipped for auto mode
                            // 4.
                            levelData2[18] = 61952 - levelData2[18];
                            levelData2[21] = 1;
                        }
                    } else if (added < 0) {
                        if (levelData2[18] < -30976) {
                            levelData2[18] = -61952 - levelData2[18];
                            levelData2[21] = 0;
                        }
                    }
                }
            } else if (mode == (1 << 3)) {
                levelData2[19] += 2000;

                if (levelData2[19] > (1560 * 32)) {
                    newMode = (1 << 4);
                }
            } else if (mode == (1 << 4)) {
                levelData2[19] += 2000;

                for (int entityIndex = 24; entityIndex < levelData2[5]; entityIndex += 6) {
                    // Only entities in the catchable state count: state 1 normally, or state 8
                    // when the level uses phases.
                    if ((((levelData2[2] & 128) == 0) && (levelData2[entityIndex + 4] == 1)) || (((levelData2[2] & 128) != 0) && (levelData2[entityIndex + 4] == ((1 << 2) << 1)))) {
                        if ((levelData2[18] > (levelData2[entityIndex + 0] - 16 * 256)) && (levelData2[18] < (levelData2[entityIndex + 0] + 16 * 256))) {
                            levelData2[entityIndex + 4] = (1 << 2);
                            levelData2[23] = levelData2[entityIndex + 3];

                            newMode = (1 << 6);

                            break;
                        }
                    }
                }

                // A missed drop is reflected at 53760 the same way the sideways bounce is, and
                // then rises.
                if ((1680 * 32) <= levelData2[19] && (0 == newMode)) {
                    levelData2[19] = (2 * (1680 * 32)) - levelData2[19];

                    newMode = (1 << 5);
                }
            } else if ((mode & (32 | 64 | 512)) != 0) {
                levelData2[19] -= 2000;

                if (mode == 64) {
                    if (levelData2[19] <= (1360 * 32)) {
                        // The type of the caught entity picks the result. The first mask adds the
                        // score and counts down the targets still needed, [9] starts a speed
                        // reversal, and a type in no mask ends the level as mode 1 << 10.
                        if (0 != (levelData2[6] & (1 << levelData2[23]))) {
                            newMode = (1 << 9);
                            gameState[8] += levelData2[16];
                            levelData2[7]--;
                        } else if (0 != (levelData2[8] & (1 << levelData2[23]))) {
                            newMode = (1 << 9);
                        } else if (0 != (levelData2[9] & (1 << levelData2[23]))) {
                            newMode = (1 << 9);

                            levelData2[11] = 16;
                            levelData2[13] = 0;
                        } else {
                            newMode = (1 << 10);
                        }
                    }
                } else if (levelData2[19] <= (256 * 96)) {
                    // Clamped to 24576, the height loadLevel starts from.
                    levelData2[19] = (256 * 96);

                    if (mode == (1 << 9)) {
                        newMode = (1 << 7);
                    } else {
                        newMode = (1 << 26);
                    }
                }
            } else if (levelData2[1] >= 5) {
                newMode = (1 << 26);
            }

            levelData2[13]++;

            int elapsed = levelData2[12];

            if ((levelData2[11] & (8 | 16)) != 0) {
                if (levelData2[13] >= 30) {
                    // Over 30 frames the speed ramps linearly from e to -e: with e = -900 and 10
                    // frames, -900 - (2*-900*10)/30 = -300. At frame 30 the sign flip is stored.
                    elapsed = -elapsed;

                    levelData2[12] = elapsed;

                    if (levelData2[11] == 8) {
                        levelData2[11] = 2;
                    } else {
                        levelData2[11] = 4;
                    }
                } else {
                    elapsed -= (2 * elapsed * levelData2[13]) / 30;
                }
            }

            levelData2[14] += elapsed;

            if (levelData2[14] < -13032) {
                // Keeps the phase in -13032..13032 with a period of 26064.
                levelData2[14] += 26064;
            } else if (levelData2[14] > 13032) {
                levelData2[14] -= 26064;
            }

            int added = 0;

            for (int entityIndex = 24; entityIndex < levelData2[5]; entityIndex += 6) {
                if ((levelData2[2] & 128) != 0) {
                    if ((levelData2[entityIndex + 4] & (1 | 8)) != 0) {
                        // About 60 frames per phase cycle (4096 / 68). The entity moves only in
                        // the lower half.
                        levelData2[entityIndex + 5] += 68;
                        levelData2[entityIndex + 5] &= 0xfff;

                        if (levelData2[entityIndex + 5] > 2048) {
                            levelData2[entityIndex + 4] = 8;
                        } else {
                            levelData2[entityIndex + 4] = 1;
                        }
                    }
                }

                if ((levelData2[entityIndex + 4] & 1) != 0) {
                    levelData2[entityIndex + 0] += elapsed;

                    if (elapsed < 0) {
                        if (levelData2[entityIndex + 0] < -(288 * 128)) {
                            // Wraps an entity that leaves ±144 pixels by the current wrap length.
                            levelData2[entityIndex + 0] += levelData2[3];
                        }

                        added = (added > (levelData2[entityIndex + 0] + 32768 - -(288 * 128))) ? (added) : (levelData2[entityIndex + 0] + 32768 - -(288 * 128));
                    } else if (elapsed > 0) {
                        if (levelData2[entityIndex + 0] > (288 * 128)) {
                            levelData2[entityIndex + 0] -= levelData2[3];
                        }

                        added = (added > (-levelData2[entityIndex + 0] + 32768 + (288 * 128))) ? (added) : (-levelData2[entityIndex + 0] + 32768 + (288 * 128));
                    }
                }
            }

            // The wrap length can only shrink here, and never to 288 pixels or less.
            if ((added < levelData2[3]) && (added > (256 * 288))) {
                levelData2[3] = added;
            }

            // These checks run in order, so a later one overrides the mode chosen earlier in the
            // frame. The timer is ignored while a catch is still rising (mode 64).
            if (levelData2[7] == 0) {
                newMode = (1 << 11);
            } else {
                if ((levelData2[2] & 1) != 0) {
                    if ((levelTimers[4]) > levelTimers[3]) {
                        if (mode != 64) {
                            newMode = (1 << 10);
                        }
                    }
                }

                if ((levelData2[2] & 64) != 0) {
                    if (0 != (mode & (32 | 512)) && 0 == levelData2[15]) {
                        newMode = (1 << 10);
                    }
                }
            }
        } else if (mode == (1 << 10)) {
            // mode is not changed here, so this branch runs again on every call until mode is
            // changed elsewhere.
            gameState[7] = 0;

            updates = applyEvent(1 << 29);
        } else if (mode == (1 << 11)) {
            gameState[7] = 1;

            updates = applyEvent(1 << 29);
        }

        if (newMode != 0) {
            levelData2[1] = 0;

            // The reset mode 1 << 26 resolves to the level's start mode from [22].
            if (newMode == (1 << 26)) {
                if (levelData2[22] == 0) {
                    newMode = (1 << 2);
                } else if (levelData2[22] == 1) {
                    newMode = (1 << 1);
                } else if (levelData2[22] == 2) {
                    newMode = (1 << 8);
                }
            }

            mode = newMode;
        }

        return updates;
    }

    /**
     * screenId holds one bit. Any other value does nothing, both here and in paintScene.
     */
    private static void updateScene(int param) throws IOException {
        switch (screenId) {
            case (2):
                loadAssets(param);
                break;
            case (4):
                loadBoardAssets(param);
                break;
            case (8):
                loadBufferAssets(param);
                break;
            case (1):
                enterStage(param);
                break;
            case (16):
                loadCliAssets(param);
                break;
        }
    }

    /**
     * Releases the assets of every screen, whatever screenId is.
     */
    private static void resetAll() {
        unload3DMeshes();
        releaseImages();
        releaseBoardAssets();
        releaseBufferAssets();
        releaseCliAssets();
    }

    private static void paintScene(Graphics g) {
        switch (screenId) {
            case (2):
                paintPanel(g);
                break;
            case (4):
                paintBoardOverlay(g);
                break;
            case (8):
                paintSprites(g);
                break;
            case (1):
                paintFrame(g);
                break;
            case (16):
                drawHudPanel(g);
                break;
        }
    }

    private static void initTables() {
        cameraVector = null;
        cameraMatrix = null;
        matrixC = null;

        cameraVector = new float[16];
        cameraMatrix = new float[16];
        matrixC = new float[16];

        // The value is degrees before this line, and 0.01745328 converts it to radians. tan(22.5°)
        // ≈ 0.4142, so focalX ≈ 104 / 0.4142 ≈ 251. Half of 208 gives a 45° field of view along
        // that axis. Using the same focal length on both axes keeps pixels square.
        fovTan = 22.5f;
        fovTan = (float) java.lang.Math.tan(fovTan * 0.01745328f);
        focalX = (208 / 2.0f) / fovTan;
        focalY = focalX;

        // Eight segments of 256 entries each, plus 8 tail entries copied from shorts 32-39 of the
        // file.
        angleTable = new short[256 * 8 + 8];

        short[] short_data = ResourceLoader.loadShorts("/accatantab.bin", 80);

        System.arraycopy(short_data, 16 * 2, angleTable, 256 * 8, 8);

        // Shorts 0-15 hold one pair for each segment.
        for (int i = 0, count = 256 * 0; i < (8 * 2); i += 2, count += 256) {
            fillAngleTable(short_data, short_data[i], count, short_data[i + 1]);
        }

        // angles must already hold at least 5 entries. It gets 0, 72, ... 288, evenly spaced
        // around the circle.
        for (int i = 0; i < 5; ++i) {
            angles[i] = i * 72;
        }
    }

    /**
     * Perspective projection centred at (88, 104). A transformed z of 0 divides by zero. A new
     * 4-float buffer is allocated on every call.
     */
    private static void projectPoint(float posX, float posY, float posZ, float[] outputCoord) {
        float[] lastMVPmatrix = matrixC;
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

        multiplyMatrix(resMat, tempRotMat, nextMat);
    }

}
