import javax.microedition.lcdui.Canvas;

public final class CourseCanvas extends Canvas implements Runnable {

    private static byte[] levelData;
    private static int cachedMode;        // key state bitmask
    private static int[] keyArgs = new int[9];
    public static int currentPlayer;
    public static int currentCommand = -1;
    private static long frameStart;
    public static int cursorX3;
    public static int[] counters;
    public static int[] gameState;

    private static byte[] levelData2;
    private static short[] shortBuf;

    private static int[][] gridTable;

    private static short[][] ballFrames;

    // =========================================================================
    // GAME OBJECT TABLE (player, enemies and other objects in fixed-stride slots)
    // =========================================================================
    private static int[] cameraTargets;

    // Tile map, TILEMAP_COLS tiles per row
    private static byte[] modelBytes;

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
    private static int updateSprites() {
        int result = 0;
        int nextState = 0;
        int actionResult;
        // cameraTargets[0] counts frames in the current mode and is reset when the mode changes at
        // the end.
        cameraTargets[0]++;

        // Modes other than 0x4000000, 1, 8 and 0x10 only advance that frame counter.
        switch (cursorX3) {
            case 0x4000000: // freeze frame
                // The mode becomes 1 and runs as gameplay in this same frame.
                cursorX3 = 1;
                // fall through
            case 1: // gameplay
            case 8:
            case 0x10: {
                // counters[4] counts only mode-1 frames, not frames in 8 or 0x10.
                if (cursorX3 == 1) {
                    counters[4]++;
                }

                // The update queue is written into cameraTargets from index 132. Each entry holds
                // the base index of an object slot, and slots in state 0x10 are left out.
                int queueEnd = 132;

                // Player always first in the update queue
                cameraTargets[132] = 65;
                queueEnd++;

                // Slot 252 (0xfc) is queued second unless its state, at index 258, is 0x10.
                if (cameraTargets[258] != 0x10) {
                    cameraTargets[133] = 0xfc;
                    queueEnd++;
                }

                // Enemies (stride 13)
                int enemy = 0;
                int enemyBase = 0x50;
                // Enemy slots start at 0x50; cameraTargets[2] is their count. cameraTargets[3] and
                // cameraTargets[6] are the end indices of the stride-9 and pickup lists.
                while (enemy < cameraTargets[2]) {
                    if (cameraTargets[enemyBase + 6] != 0x10) {
                        cameraTargets[queueEnd + 0] = enemyBase;
                        queueEnd++;
                    }
                    enemy++;
                    enemyBase += 0x0d;
                }

                // Objects with stride 9
                for (int slot = 0x94; slot < cameraTargets[3]; slot += 9) {
                    if (cameraTargets[slot + 6] != 0x10) {
                        cameraTargets[queueEnd + 0] = slot;
                        queueEnd++;
                    }
                }

                // Pickups (stride 0xA)
                for (int slot = 0xca; slot < cameraTargets[6]; slot += 0xa) {
                    if (cameraTargets[slot + 6] != 0x10) {
                        cameraTargets[queueEnd + 0] = slot;
                        queueEnd++;
                    }
                }

                // Update every queued object
                cameraTargets[25] = 0;
                for (int entry = 132; entry < queueEnd; entry++) {
                    int obj = cameraTargets[entry + 0];
                    // Age and countdown advance for every queued object, including the ones the
                    // mode check below then skips.
                    cameraTargets[obj + 2]++;
                    cameraTargets[obj + 8]--;

                    int posX = cameraTargets[obj + 0];
                    int posY = cameraTargets[obj + 1];
                    // Positions are 8.8 fixed point: the high bits give the tile and the low byte
                    // the place inside it, with 0x80 as the half.
                    int tileX = posX >> 8;
                    int tileY = posY >> 8;
                    int speed = cameraTargets[obj + 5];

                    // In modes 8 and 0x10, only objects in states 4, 0x800, 0x20000, 0x100000,
                    // 0x2000000 or 0x4000000 (mask 0x6120804) are updated, and cameraTargets[25]
                    // counts them. The mode ends on the first frame that count is zero.
                    if ((cursorX3 & 0x18) != 0) {
                        if ((cameraTargets[obj + 6] & 0x6120804) == 0) {
                            continue;
                        }
                        cameraTargets[25]++;
                    }

                    switch (cameraTargets[obj + 6]) {
                        case 0x40000: {
                            // State 0x40000 waits for any key in 0x5f, then switches to state 1
                            // and is handled as state 1 in the same frame.
                            if ((cachedMode & 0x5f) == 0) {
                                continue;
                            }
                            cameraTargets[78] = 8;
                            actionResult = applyAction(obj, 1);
                            // Once nextState is 0x10, no later result may replace it; any other
                            // result replaces the one before. Every applyAction call below is
                            // guarded the same way.
                            if (nextState != 0x10) { nextState = actionResult; }
                        }
                        // fall through
                        case 1:
                            // A key in 0x50 with bit 4 of cameraTargets[1] set puts the player in
                            // 0x10000 and starts slot 252 at the player's position and heading,
                            // with speed 0xa0 and state 0x20. The player does not move this frame.
                            if ((cachedMode & 0x50) != 0 && (cameraTargets[1] & 4) != 0) {
                                actionResult = applyAction(65, 0x10000);
                                if (nextState != 0x10) { nextState = actionResult; }
                                cameraTargets[261] = cameraTargets[65];
                                cameraTargets[262] = cameraTargets[66];
                                cameraTargets[252] = cameraTargets[261];
                                cameraTargets[253] = cameraTargets[262];
                                cameraTargets[255] = cameraTargets[68];
                                cameraTargets[257] = 0xa0;
                                actionResult = applyAction(252, 0x20);
                                if (nextState != 0x10) { nextState = actionResult; }
                                continue;
                            }
                            // With no direction key held, movement is skipped and the object stays
                            // in place this frame.
                            if ((cachedMode & 0xf) == 0) {
                                continue;
                            }
                            // Keys map 2 to 0, 8 to 1, 1 to 2 and 4 to 3; the first held key in
                            // that order wins.
                            if ((cachedMode & 2) != 0) {
                                cameraTargets[69] = 0;
                            } else if ((cachedMode & 8) != 0) {
                                cameraTargets[69] = 1;
                            } else if ((cachedMode & 1) != 0) {
                                cameraTargets[69] = 2;
                            } else if ((cachedMode & 4) != 0) {
                                cameraTargets[69] = 3;
                            }
                            cameraTargets[75] = 0;
                            if (cameraTargets[76] != 0) {
                                speed = 0x30;
                            }
                            break;

                        case 2:
                            if (cameraTargets[obj + 8] <= 0) {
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
                            if ((modelBytes[tileX + TILEMAP_COLS * (tileY + 1)] & TILE_SOLID_MASK) == 0
                                && (modelBytes[tileX - 1 + TILEMAP_COLS * (tileY + 1)] & TILE_SOLID_MASK) == 0) {
                                int distX = Math.abs(cameraTargets[65] - posX);
                                int distY = cameraTargets[66] - posY;
                                // The object holds while the player is within 0x100 sideways and 0
                                // to 0x300 below, unless cameraTargets[78] has bit 1 or 8 set.
                                // Otherwise it starts falling with direction 1.
                                if (distX <= 0x100 && distY >= 0 && distY <= 0x300 && (cameraTargets[78] & 9) == 0) {
                                    continue;
                                }
                                actionResult = applyAction(obj, 0x400);
                                if (nextState != 0x10) { nextState = actionResult; }
                                cameraTargets[obj + 3] = 1;
                            }
                            continue;

                        case 0x40:
                            if (cameraTargets[obj + 2] >= 3) {
                                actionResult = applyAction(obj, 0x80000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x100:
                            // Each 0x14-frame period takes one from the count in obj+10, so state
                            // 0x100 lasts count × 20 frames; a count of 3 gives 60.
                            if (cameraTargets[obj + 2] >= 0x14) {
                                cameraTargets[obj + 2] = 0;
                                cameraTargets[obj + 10]--;
                                if (cameraTargets[obj + 10] == 0) {
                                    if ((cameraTargets[71] & 0x80040) != 0) {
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
                            if (cameraTargets[obj + 2] >= 0xf) {
                                actionResult = applyAction(obj, 0x4);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x800:
                            // cameraTargets[19] alternates, so only every second object finishing
                            // this state spawns a pickup.
                            if (cameraTargets[obj + 2] >= 0xf) {
                                cameraTargets[19]++;
                                if (cameraTargets[19] == 2) {
                                    cameraTargets[19] = 0;
                                    int spawn = cameraTargets[6];
                                    // The tables at 9, 0xc and 0xf are three entries apart, so the
                                    // index in cameraTargets[0x12] must stay below 3 to read
                                    // matching entries. The new slot lies past the end used to
                                    // build the queue, so it does not move this frame, but the
                                    // collection loop below already sees it.
                                    cameraTargets[spawn + 0] = cameraTargets[0x09 + cameraTargets[0x12]];
                                    cameraTargets[spawn + 1] = cameraTargets[0x0c + cameraTargets[0x12]];
                                    cameraTargets[spawn + 9] = cameraTargets[0x0f + cameraTargets[0x12]];
                                    actionResult = applyAction(spawn, 0x200000);
                                    if (nextState != 0x10) { nextState = actionResult; }
                                    cameraTargets[6] += 0xa;
                                    cameraTargets[0x12]++;
                                }
                                actionResult = applyAction(obj, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x1000:
                            speed = 0x20;
                            break;

                        case 0x8000:
                            if (cameraTargets[obj + 2] >= 0xf) {
                                actionResult = applyAction(obj, 0x800000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x10000:
                        case 0x1000000:
                            // No action
                            continue;

                        case 0x20000:
                            if (cameraTargets[obj + 2] >= 0x1e) {
                                actionResult = applyAction(obj, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x80000:
                            if (cameraTargets[obj + 2] >= 10 && (cachedMode & 0x50) != 0) {
                                actionResult = applyAction(obj, 0x40);
                                if (nextState != 0x10) { nextState = actionResult; }
                                continue;
                            }
                            if ((cachedMode & 0xf) != 0) {
                                actionResult = applyAction(obj, 0x40000);
                                if (nextState != 0x10) { nextState = actionResult; }
                                actionResult = applyAction(252, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x200000:
                            // A spawned pickup is removed after more than 150 frames unless bit
                            // 0x40 or 0x80 of cameraTargets[1] is set.
                            if (cameraTargets[obj + 2] > 0x96 && (cameraTargets[1] & 0xc0) == 0) {
                                actionResult = applyAction(obj, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x400000:
                            if (cameraTargets[obj + 2] >= 7) {
                                actionResult = applyAction(obj, 0x8000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x2000000:
                            if (cameraTargets[obj + 2] >= 10) {
                                actionResult = applyAction(obj, 0x10);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                            continue;

                        case 0x4000000:
                            if (cameraTargets[obj + 2] >= 0xf) {
                                if (cameraTargets[obj + 7] == 1) {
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
                        // Position is written back only here, once speed is used up.
                        if (speed <= 0) {
                            cameraTargets[obj + 0] = posX;
                            cameraTargets[obj + 1] = posY;
                            break;
                        }
                        int dir = cameraTargets[obj + 3];
                        int subX = posX & 0xff;
                        int subY = posY & 0xff;
                        // This runs at every half-tile point (both coordinates multiples of 0x80)
                        // and reads the player's request from cameraTargets[69].
                        if ((posX & 0x7f) == 0 && (posY & 0x7f) == 0 && cameraTargets[obj + 6] == 1) {
                            int requested = cameraTargets[69];
                            if ((cachedMode & 0x5f) == 0) {
                                actionResult = applyAction(65, 0x40000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            } else {
                                boolean reversed = false;
                                // A request on the same axis but in the other direction is a
                                // reversal, so it is taken at any half-tile point rather than only
                                // on whole tiles.
                                if ((requested & 1) == (cameraTargets[obj + 3] & 1) && requested != cameraTargets[obj + 3]) {
                                    cameraTargets[obj + 3] = requested;
                                    cameraTargets[76] = 0;
                                    cameraTargets[78] = 1;
                                    reversed = true;
                                }
                                if ((posX & 0xff) != 0 || (posY & 0xff) != 0) {
                                    cameraTargets[79]++;
                                    if (cameraTargets[79] > 0) {
                                        cameraTargets[76] = 0;
                                    }
                                    cameraTargets[78] = 4;
                                    markTiles(tileX, tileY, dir);
                                }
                                if (reversed) {
                                    break;
                                }
                            }
                        }

                        if ((posY & 0xff) == 0) {
                            switch (cameraTargets[obj + 6]) {
                                case 4:
                                case 0x100000:
                                    // The fall test stops at row 20; an object whose next row
                                    // would be 21 lands instead.
                                    if (tileY + 1 < 21
                                        && (modelBytes[tileX + TILEMAP_COLS * (tileY + 1)] & TILE_SOLID_MASK) == 0
                                        && (modelBytes[tileX - 1 + TILEMAP_COLS * (tileY + 1)] & TILE_SOLID_MASK) == 0) {

                                        // Only state 4 clears the tiles of its 2×2 footprint.
                                        // State 0x100000 falls the same way without clearing.
                                        if (cameraTargets[obj + 6] == 4
                                            && (modelBytes[tileX + TILEMAP_COLS * tileY] & TILE_SOLID_MASK) == 0
                                            && (modelBytes[tileX - 1 + TILEMAP_COLS * tileY] & TILE_SOLID_MASK) == 0) {
                                            modelBytes[tileX + TILEMAP_COLS * tileY] &= ~0x60;
                                            modelBytes[tileX - 1 + TILEMAP_COLS * tileY] &= ~0x30;
                                            modelBytes[tileX + TILEMAP_COLS * (tileY + 1)] &= ~0xc0;
                                            modelBytes[tileX - 1 + TILEMAP_COLS * (tileY + 1)] &= ~0x90;
                                            // One int per column from index 232 holds one bit per
                                            // row. The 20 columns fill 232 to 251, just below slot
                                            // 252, and row bits up to 20 fit in the int.
                                            cameraTargets[232 + tileX] |= 1 << tileY;
                                            cameraTargets[232 + (tileX - 1)] |= 1 << tileY;
                                            cameraTargets[232 + tileX] |= 1 << (tileY + 1);
                                            cameraTargets[232 + (tileX - 1)] |= 1 << (tileY + 1);
                                        }
                                        break;
                                    }
                                    // Kind 8 lands in 0x800; any other kind lands in 0x4000000.
                                    if (cameraTargets[obj + 7] == 8) {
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
                                switch (cameraTargets[obj + 6]) {
                                    case 1: {
                                        int wanted = cameraTargets[obj + 4];
                                        // Directions 0 and 2 move along x, 1 and 3 along y. An x
                                        // turn is allowed only on row 1 or on even rows from 4; a
                                        // y turn only on odd columns.
                                        if (wanted != cameraTargets[obj + 3]
                                            && ((wanted & 1) == 0 && (tileY == 1 || tileY > 3 && (tileY & 1) == 0)
                                                || (wanted & 1) == 1 && (tileX & 1) == 1)
                                            && isFreeSpace(tileX, tileY, wanted)) {
                                            cameraTargets[78] = 1;
                                            cameraTargets[obj + 3] = wanted;
                                            break turn;
                                        }
                                        // A request that can't be taken keeps the current heading
                                        // while it is free. If the heading is blocked, the player
                                        // enters 0x40000 and stops.
                                        if (isFreeSpace(tileX, tileY, cameraTargets[obj + 3])) {
                                            cameraTargets[78] = 4;
                                            break turn;
                                        }
                                        cameraTargets[78] = 2;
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
                                            && Math.abs(cameraTargets[65] - posX) + Math.abs(cameraTargets[66] - posY) < 0x500) {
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
                                        if (cameraTargets[obj + 2] > 0xf
                                            && (modelBytes[tileX + TILEMAP_COLS * tileY] & TILE_SOLID_MASK) == 0
                                            && (modelBytes[tileX - 1 + TILEMAP_COLS * tileY] & TILE_SOLID_MASK) == 0
                                            && (modelBytes[tileX + TILEMAP_COLS * (tileY - 1)] & TILE_SOLID_MASK) == 0
                                            && (modelBytes[tileX - 1 + TILEMAP_COLS * (tileY - 1)] & TILE_SOLID_MASK) == 0) {
                                            if (cameraTargets[obj + 7] == 4) {
                                                actionResult = applyAction(obj, 0x4000);
                                                if (nextState != 0x10) { nextState = actionResult; }
                                                break move;
                                            }
                                            actionResult = applyAction(obj, 0x2000);
                                            if (nextState != 0x10) { nextState = actionResult; }
                                            break move;
                                        }
                                        // Head towards the player
                                        int toPlayerX = (cameraTargets[65] >> 8) - tileX;
                                        int toPlayerY = (cameraTargets[66] >> 8) - tileY;
                                        int lastDir = cameraTargets[obj + 12];
                                        // The object moves along y unless its last move was along
                                        // y and the player is in another column, so the chase
                                        // alternates axes. Breaking out of turn skips the
                                        // open-direction search, so this state never tests walls.
                                        if (toPlayerY != 0 && ((lastDir & 1) != 1 || toPlayerX == 0)) {
                                            if (toPlayerY > 0) {
                                                cameraTargets[obj + 3] = 1;
                                            } else {
                                                cameraTargets[obj + 3] = 3;
                                            }
                                        } else if (toPlayerX > 0) {
                                            cameraTargets[obj + 3] = 0;
                                        } else {
                                            cameraTargets[obj + 3] = 2;
                                        }
                                        cameraTargets[obj + 12] = cameraTargets[obj + 3];
                                        break turn;
                                    }
                                    case 0x800000:
                                        // On an odd column and even row with an x heading, a
                                        // chance of 0x1f in 256 per tile starts a reach check over
                                        // up to 6 clear tiles. obj+11 gets half the reach, and
                                        // only a reach of 2 or more switches to 0x400000. A reach
                                        // of 5 gives 2, which the contact test turns into 2 ×
                                        // 0x200 = 0x400 ahead.
                                        if ((tileX & 1) == 1 && (tileY & 1) == 0 && (dir & 1) == 0 && (Rng.nextInt() & 0xff) < 0x1f) {
                                            int reach = 0;
                                            while (reach < 6
                                                && isClearPath(
                                                    tileX + reach * cameraTargets[0x1c + dir],
                                                    tileY + reach * cameraTargets[0x1b + dir],
                                                    dir
                                                )) {
                                                reach++;
                                            }
                                            if ((reach >> 1) > 0) {
                                                cameraTargets[obj + 11] = reach >> 1;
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
                                            cameraTargets[obj + 3] = preferred;
                                            break;
                                        }
                                    }
                                } else {
                                    actionResult = applyAction(obj, 0x1000);
                                    if (nextState != 0x10) { nextState = actionResult; }
                                }
                            }
                        }

                        int heading = cameraTargets[obj + 3];
                        int stepX = cameraTargets[0x1c + heading];
                        int stepY = cameraTargets[0x1b + heading];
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
                }

                // Enemy contacts with the player
                int playerX = cameraTargets[65];
                int playerY = cameraTargets[66];
                int other = 0;
                int otherBase = 0x50;
                while (other < cameraTargets[2]) {
                    if ((cameraTargets[otherBase + 6] & 0x2020010) == 0) {
                        if (cameraTargets[258] == 0x20) {
                            int relX = cameraTargets[otherBase + 0] - cameraTargets[0xfc];
                            int relY = cameraTargets[otherBase + 1] - cameraTargets[0xfd];
                            // The offset from slot 252 is put into that slot's frame: an odd
                            // direction swaps the axes and directions 2 and 3 mirror x. The hit
                            // box then reaches 0x1a0 ahead and 0x40 behind.
                            if ((cameraTargets[0xff] & 1) == 1) {
                                int swap = relX;
                                relX = relY;
                                relY = swap;
                            }
                            if (cameraTargets[0xff] >= 2) {
                                relX = -relX;
                            }
                            if (relX >= -0x40 && relX <= 0x1a0 && relY >= -0x60 && relY <= 0x100) {
                                actionResult = applyAction(otherBase, 0x100);
                                if (nextState != 0x10) { nextState = actionResult; }
                                actionResult = applyAction(0xfc, 0x1000000);
                                if (nextState != 0x10) { nextState = actionResult; }
                                cameraTargets[0x4d] = otherBase;
                                actionResult = applyAction(65, 0x80000);
                                if (nextState != 0x10) { nextState = actionResult; }
                            }
                        }
                        if ((cameraTargets[71] & 0x20010) == 0 && (cameraTargets[otherBase + 6] & 0x6120110) == 0) {
                            // Touch is a Manhattan distance of 0x120 or less. It forces mode 0x10
                            // whatever result came earlier.
                            if (Math.abs(playerX - cameraTargets[otherBase + 0]) + Math.abs(playerY - cameraTargets[otherBase + 1]) <= 0x120) {
                                applyAction(65, 0x20000);
                                nextState = 0x10;
                            }
                            if (cameraTargets[otherBase + 6] == 0x8000) {
                                int reachX = cameraTargets[otherBase + 0xb] * 0x200;
                                // For directions 2 and 3 the extended reach points toward -x.
                                if (cameraTargets[otherBase + 3] >= 2) {
                                    reachX = -reachX;
                                }
                                if (Math.abs(playerX - cameraTargets[otherBase + 0] - reachX) < 0x140
                                    && Math.abs(playerY - cameraTargets[otherBase + 1]) < 0x140) {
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
                for (int slot = 0x94; slot < cameraTargets[3]; slot += 9) {
                    if (cameraTargets[slot + 6] == 4) {
                        // The player counts as caught when 0 to 0x220 below the object and within
                        // 0xc0 sideways, and is then set to the object's y.
                        int below = playerY - cameraTargets[slot + 1];
                        if ((cameraTargets[71] & 0x120010) == 0
                            && Math.abs(cameraTargets[slot + 0] - playerX) < 0xc0
                            && below >= 0 && below <= 0x220) {
                            cameraTargets[66] = cameraTargets[slot + 1];
                            actionResult = applyAction(65, 0x100000);
                            if (nextState != 0x10) { nextState = actionResult; }
                        }

                        int caught = 0;
                        int caughtBase = 0x50;
                        while (caught < cameraTargets[2]) {
                            if ((cameraTargets[caughtBase + 6] & 0x6100010) == 0) {
                                int caughtBelow = cameraTargets[caughtBase + 1] - cameraTargets[slot + 1];
                                if (Math.abs(cameraTargets[slot + 0] - cameraTargets[caughtBase + 0]) < 0x160
                                    && caughtBelow >= 0 && caughtBelow <= 0x220) {
                                    cameraTargets[caughtBase + 1] = cameraTargets[slot + 1];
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
                for (int slot = 0xca; slot < cameraTargets[6]; slot += 0xa) {
                    // Collection needs a Manhattan distance of at most 0x100. Each pickup lowers
                    // the remaining count in cameraTargets[5] and adds cameraTargets[24] to
                    // gameState[8].
                    if ((cameraTargets[slot + 6] & 0x10) == 0
                        && Math.abs(cameraTargets[slot + 0] - playerX) + Math.abs(cameraTargets[slot + 1] - playerY) <= 0x100) {
                        cameraTargets[5]--;
                        gameState[8] += cameraTargets[24];
                        actionResult = applyAction(slot, 0x10);
                        if (nextState != 0x10) { nextState = actionResult; }
                    }
                }

                // State transitions
                if (cursorX3 == 8 && cameraTargets[25] == 0) {
                    gameState[7] = 1;
                    result = applyEvent(0x20000000);
                } else {
                    if (cursorX3 == 0x10 && cameraTargets[25] == 0) {
                        gameState[7] = 0;
                        result = applyEvent(0x20000000);
                        break;
                    }
                    if (cursorX3 == 1) {
                        // With bit 1 of cameraTargets[1] set, counters[4] going past counters[3]
                        // ends the round. It goes to mode 8 if bit 0x400 is set; otherwise the
                        // player is hit and mode 0x10 follows.
                        if ((cameraTargets[1] & 1) != 0 && counters[4] > counters[3]) {
                            if ((cameraTargets[1] & 0x400) != 0) {
                                nextState = 8;
                            } else {
                                applyAction(65, 0x20000);
                                nextState = 0x10;
                            }
                        }
                        // Any met goal moves to mode 8 unless the player was hit this frame. With
                        // neither 0x100 nor 0x200 set in cameraTargets[1], the last term is true
                        // at once, so mode 1 ends on its first frame.
                        if (((cameraTargets[1] & 0xc0) != 0 && cameraTargets[5] == 0
                            || (cameraTargets[1] & 0x38) != 0 && cameraTargets[4] == 0
                            || ((cameraTargets[1] & 0x100) == 0 || cameraTargets[7] == 0)
                                && ((cameraTargets[1] & 0x200) == 0 || cameraTargets[8] == 0))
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
        // the same cursorX3.
        if (nextState != 0) {
            cameraTargets[0] = 0;
            cursorX3 = nextState;
        }

        return result;
    }
}
