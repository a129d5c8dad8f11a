import javax.microedition.lcdui.Canvas;

/**
 * State lives in static arrays at fixed offsets. cameraOffsets holds the player at 51 and 16-int
 * entity records from 64. It holds wall column masks from 128, pellet masks from 160, the slot
 * list from 192, records from 197 and the collision list from 262.
 */
public final class CourseCanvas extends Canvas implements Runnable {
    private static byte[] levelData;

    private static int keyBits;

    public static int currentPlayer;

    private static boolean paused;
    public static int cursorX3;

    public static int[] counters;

    public static int[] gameState;

    private static byte[][] collisionMap;

    private static short[] spriteFrames;

    private static int[] cameraOffsets;

    /**
     * Runs one tick of the mode held in cursorX3 and returns what applyEvent returned, or 0.
     * Positions are 8.8 fixed point: cell = value >> 8, and 128 is the cell centre.
     */
    private static int updateState() {
        int result = 0;
        int nextMode = 0;
        cameraOffsets[23]++;
        switch (cursorX3) {
            // This entry state resets the timer and falls through into case 1 with no break.
            case 67108864:

                cameraOffsets[23] = 0;
                cursorX3 = 1;

            case 1:

                counters[4]++;
                cameraOffsets[49]++;
                if (cameraOffsets[49] >= 15) {
                    cameraOffsets[49] = 0;
                    gameState[8] += cameraOffsets[47];
                }

                // Key bit 2 maps to +x, 8 to +y, 1 to -x and 4 to -y. This becomes the player's
                // requested direction (field 6), taken up in mode 1 when that neighbour is open.
                if ((keyBits & 0xf) != 0) {
                    if ((keyBits & 2) != 0) {
                        cameraOffsets[57] = 0;
                    } else if ((keyBits & 8) != 0) {
                        cameraOffsets[57] = 1;
                    } else if ((keyBits & 1) != 0) {
                        cameraOffsets[57] = 2;
                    } else if ((keyBits & 4) != 0) {
                        cameraOffsets[57] = 3;
                    }
                }

                // The slot list holds the player record (at 51) followed by one pointer per
                // entity. It starts at 192 and runs up to the records at 197, so cameraOffsets[12]
                // must stay at four or fewer.
                int slotEnd = 192;

                cameraOffsets[192] = 51;
                cameraOffsets[60] = 1;
                cameraOffsets[53]++;
                slotEnd++;

                // This is the player cell from before this tick's movement, so the entities steer
                // toward where the player started the tick.
                int tileX = cameraOffsets[51] >> 8;
                int tileY = cameraOffsets[52] >> 8;

                // The direction tables overlap: dx for direction d is at 14 + d and dy is at 13 +
                // d. Direction 0 is +x, 1 is +y, 2 is -x and 3 is -y. The exits bit for direction
                // d is at 18 + d.
                int dx = cameraOffsets[14 + cameraOffsets[56]];
                int dy = cameraOffsets[13 + cameraOffsets[56]];

                boolean phase = false;
                // Counts how many ascending thresholds at 24..30 the mode timer has passed. Each
                // one passed flips phase, and the count stops at the first threshold not yet
                // reached.
                for (int j = 0; j < 7 && cameraOffsets[23] > cameraOffsets[24 + j]; j++) {
                    phase = !phase;
                }

                int index = 0;
                int ptr = 64;

                for (; index < cameraOffsets[12]; ptr += 16) {
                    cameraOffsets[slotEnd + 0] = ptr;

                    // State 5 lasts until the countdown in field 15 runs out. Then field 12 goes
                    // back to field 11 and the speeds reset to 120 and 64.
                    if (cameraOffsets[ptr + 12] == 5) {
                        if (cameraOffsets[ptr + 15] <= 0) {
                            cameraOffsets[ptr + 12] = cameraOffsets[ptr + 11];
                            cameraOffsets[ptr + 7] = 120;
                            cameraOffsets[ptr + 8] = 64;
                            if (cameraOffsets[ptr + 9] == 512) {
                                cameraOffsets[ptr + 9] = 2;
                                cameraOffsets[ptr + 2] = 0;
                            }
                        }
                        cameraOffsets[ptr + 15]--;
                    }

                    if (cameraOffsets[ptr + 12] <= 3) {
                        // Mode 256 gives way to mode 128 after more than 30 ticks.
                        if (cameraOffsets[ptr + 9] == 256 && cameraOffsets[ptr + 2] > 30) {
                            cameraOffsets[ptr + 9] = 128;
                            cameraOffsets[ptr + 2] = 0;
                        }
                        if (!phase && cameraOffsets[ptr + 9] == 4) {
                            cameraOffsets[ptr + 9] = 2;
                            cameraOffsets[ptr + 2] = 0;
                        } else if (phase && cameraOffsets[ptr + 9] == 2) {
                            cameraOffsets[ptr + 9] = 4;
                            cameraOffsets[ptr + 2] = 0;
                        }
                    }

                    cameraOffsets[ptr + 2]++;
                    index++;
                    slotEnd++;
                }

                int record = 197;
                // Records are 13 ints long and end at cameraOffsets[41]. An expired one is
                // overwritten by the last record and the list shrinks. The index does not advance,
                // so the moved record is checked in the same pass.
                while (record < cameraOffsets[41]) {
                    if (cameraOffsets[record + 2] < 0) {
                        int lastRecord = cameraOffsets[41] - 13;
                        if (record != lastRecord) {
                            for (int k = 0; k < 13; k++) {
                                cameraOffsets[record + k] = cameraOffsets[lastRecord + k];
                            }
                        }

                        cameraOffsets[41] = lastRecord;
                        continue;
                    }

                    if (cameraOffsets[record + 11] != 2) {
                        cameraOffsets[record + 2]--;
                    }
                    record += 13;
                }
                for (int slot = 192; slot < slotEnd; slot++) {
                    int ent = cameraOffsets[slot + 0];

                    int px = cameraOffsets[ent + 0];
                    int py = cameraOffsets[ent + 1];

                    cameraOffsets[ent + 3] = cameraOffsets[ent + 0];
                    cameraOffsets[ent + 4] = cameraOffsets[ent + 1];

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
                        dir = cameraOffsets[ent + 5];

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
                            baseSpeed = cameraOffsets[ent + 8];
                        } else {
                            baseSpeed = cameraOffsets[ent + 7];
                        }
                        // Speed is scaled by the remaining budget, so a tick never moves further
                        // than baseSpeed units in total.
                        maxStep = baseSpeed * budget >> 16;

                        // open neighbours: 1 = +x, 2 = +y, 4 = -x, 8 = -y
                        exits = cameraOffsets[128 + (cellX + 1)] >> cellY & 1 | cameraOffsets[128 + cellX] >> cellY & 2
                                | (cameraOffsets[128 + (cellX - 1)] >> cellY & 1) << 2 | (cameraOffsets[128 + cellX] >> cellY - 1 & 1) << 3;
                        // Outside mode 1, these four cells have their -y exit removed.
                        if (cameraOffsets[ent + 9] != 1 && (cellX == 14 || cellX == 17) && (cellY == 23 || cellY == 11)) {
                            exits &= -9;
                        }

                        // Turns are decided only at the exact cell centre (sub 128, 128). Between
                        // centres an entity keeps its direction.
                        if (subX == 128 && subY == 128) {
                            int turn = 0;
                            switch (cameraOffsets[ent + 9]) {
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

                                        cameraOffsets[ent + 12] = cameraOffsets[ent + 11];
                                        cameraOffsets[ent + 7] = 120;
                                        cameraOffsets[ent + 8] = 64;
                                    }
                                    break;

                                case 128:
                                    // 2944 is the centre of row 11. Field 12 == 5 here selects
                                    // mode 512 instead of mode 2.
                                    if (py <= 2944) {
                                        if (cameraOffsets[ent + 12] == 5) {
                                            turn = 512;
                                            break;
                                        }
                                        turn = 2;
                                    }
                                    break;
                            }
                            if (turn != 0) {
                                cameraOffsets[ent + 9] = turn;
                                cameraOffsets[ent + 2] = 0;
                            }
                            switch (cameraOffsets[ent + 9]) {
                                case 1:
                                    int nextDx = cameraOffsets[14 + cameraOffsets[ent + 6]];
                                    int nextDy = cameraOffsets[13 + cameraOffsets[ent + 6]];
                                    if ((cameraOffsets[128 + (cellX + nextDx)] & 1 << cellY + nextDy) != 0) {
                                        cameraOffsets[ent + 5] = cameraOffsets[ent + 6];
                                    }
                                    break;

                                case 2:
                                    // Steer only when an exit exists besides straight ahead and
                                    // straight back. In a plain corridor the current direction is
                                    // kept.
                                    if ((exits & ~(cameraOffsets[18 + dir] | cameraOffsets[18 + (dir + 2 & 3)])) != 0) {
                                        int offX = cameraOffsets[ent + 13] - cellX;
                                        int offY = cameraOffsets[ent + 14] - cellY;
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
                                            cameraOffsets[ent + 5] = preferX;
                                        } else {
                                            cameraOffsets[ent + 5] = preferY;
                                        }
                                        chooseDirection(ent, exits, dir);
                                    }
                                    break;

                                case 4:
                                    if ((exits & ~(cameraOffsets[18 + dir] | cameraOffsets[18 + (dir + 2 & 3)])) != 0) {
                                        int offX = tileX - cellX;
                                        int offY = tileY - cellY;
                                        switch (cameraOffsets[ent + 11]) {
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
                                    if ((exits & ~(cameraOffsets[18 + dir] | cameraOffsets[18 + (dir + 2 & 3)])) != 0) {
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
                                            cameraOffsets[ent + 5] = preferX;
                                        } else {
                                            cameraOffsets[ent + 5] = preferY;
                                        }
                                        chooseDirection(ent, exits, dir);
                                    }
                                    break;

                                case 32:
                                    if ((exits & ~(cameraOffsets[18 + dir] | cameraOffsets[18 + (dir + 2 & 3)])) != 0) {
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
                                            cameraOffsets[ent + 5] = preferX;
                                        } else {
                                            cameraOffsets[ent + 5] = preferY;
                                        }
                                        chooseDirection(ent, exits, dir);
                                    }
                                    break;

                                case 64:
                                    // 3968 and 4224 are the centres of columns 15 and 16. Once
                                    // between them, the entity moves straight along y.
                                    if (px < 3968) {
                                        cameraOffsets[ent + 5] = 0;
                                        break;
                                    }
                                    if (px > 4224) {
                                        cameraOffsets[ent + 5] = 2;
                                        break;
                                    }
                                    cameraOffsets[ent + 5] = 1;
                                    break;

                                case 128:
                                    if (px < 3968) {
                                        cameraOffsets[ent + 5] = 0;
                                        break;
                                    }
                                    if (px > 4224) {
                                        cameraOffsets[ent + 5] = 2;
                                        break;
                                    }
                                    cameraOffsets[ent + 5] = 3;
                                    break;

                                case 256:
                                    if ((exits & cameraOffsets[18 + dir]) == 0) {
                                        cameraOffsets[ent + 5] = dir + 2 & 3;
                                    }
                                    break;

                                case 512:
                                    if ((exits & ~(cameraOffsets[18 + dir] | cameraOffsets[18 + (dir + 2 & 3)])) != 0) {
                                        // Offsets are negated, so this steers away from the
                                        // player.
                                        steerTowards(ent, cellX - tileX, cellY - tileY, exits, dir);
                                    }
                                    break;
                            }
                        }
                        // Modes 64 and 128 ignore walls entirely.
                        if ((cameraOffsets[ent + 9] & 0xc0) != 0) {
                            exits = 15;
                        }
                        int curDir = cameraOffsets[ent + 5];
                        int dirDx = cameraOffsets[14 + curDir];
                        int dirDy = cameraOffsets[13 + curDir];
                        cameraOffsets[ent + 10] = 1;
                        // Blocked at a centre ends movement for this tick, and field 10 records 2
                        // instead of 1.
                        if (subX == 128 && subY == 128 && (exits & cameraOffsets[18 + curDir]) == 0) {
                            budget = 0;
                            cameraOffsets[ent + 10] = 2;
                        }
                        stepY = stepX = 0;
                        // First close the gap to the current centre along the axis of travel, but
                        // only if the centre lies ahead.
                        if (dirDx != 0 && (128 - (px & 0xff)) * dirDx > 0) {
                            stepX = (128 - (px & 0xff)) * dirDx;
                        } else if (dirDy != 0 && (128 - (py & 0xff)) * dirDy > 0) {
                            stepY = (128 - (py & 0xff)) * dirDy;
                        } else if (dirDx != 0 && (exits & cameraOffsets[18 + curDir]) != 0) {
                            // When already at the centre and the way ahead is open, step 129
                            // units, one past the cell edge. The next pass then snaps to the next
                            // cell's centre, so a full cell still takes 256 units. Example: sub
                            // 128 moving +1 lands on sub 1 of the next cell.
                            stepX = (128 + dirDx * 129 - (px & 0xff)) * dirDx;
                        } else if (dirDy != 0 && (exits & cameraOffsets[18 + curDir]) != 0) {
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
                    cameraOffsets[ent + 0] = px;
                    cameraOffsets[ent + 1] = py;
                }
                // These use the position after movement, so pellets and collisions see where the
                // player ended the tick.
                int playerTileX = cameraOffsets[51] >> 8;
                int playerTileY = cameraOffsets[52] >> 8;

                // Pellets are column bitmasks from 160 with bit y per row. The four cells (3 or
                // 28, 3 or 23) are special pellets.
                if ((cameraOffsets[160 + playerTileX] >> playerTileY & 1) != 0) {
                    if ((playerTileX == 3 || playerTileX == 28) && (playerTileY == 3 || playerTileY == 23)) {
                        cameraOffsets[62] = 1;
                        int idx = 0;
                        ptr = 64;
                        while (idx < cameraOffsets[12]) {
                            if (cameraOffsets[ptr + 12] != 4) {
                                // Every entity not in state 4 enters state 5 for 150 ticks at
                                // speed 80. Those in modes 2, 4, 8 or 16 switch to mode 512.
                                cameraOffsets[ptr + 12] = 5;
                                cameraOffsets[ptr + 15] = 150;
                                cameraOffsets[ptr + 7] = 80;
                                cameraOffsets[ptr + 8] = 80;

                                if ((cameraOffsets[ptr + 9] & 0x1e) != 0) {
                                    cameraOffsets[ptr + 9] = 512;
                                }
                            }
                            idx++;
                            ptr += 16;
                        }
                        gameState[8] += cameraOffsets[44];
                        cameraOffsets[40] = 0;
                        cameraOffsets[42]--;
                    } else {
                        gameState[8] += cameraOffsets[45];
                    }
                    // Clearing the bit stops the pellet from scoring again. Count 22 reaches 0
                    // when the last one is eaten.
                    cameraOffsets[160 + playerTileX] &= ~(1 << playerTileY);
                    cameraOffsets[22]--;
                }

                // Player and entity boxes are ±64 units. They overlap when both axis distances are
                // within 128, which is half a cell.
                int minX = cameraOffsets[51] - 64;
                int maxX = cameraOffsets[51] + 64;
                int minY = cameraOffsets[52] - 64;
                int maxY = cameraOffsets[52] + 64;

                int listEnd = 262;

                int idx = 0;
                ptr = 64;
                while (idx < cameraOffsets[12]) {
                    if (cameraOffsets[ptr + 12] != 4) {
                        cameraOffsets[listEnd + 0] = ptr;
                        cameraOffsets[listEnd + 1] = 1;
                        listEnd += 2;
                    }
                    idx++;
                    ptr += 16;
                }
                if (cameraOffsets[43] != -1) {
                    cameraOffsets[listEnd + 0] = cameraOffsets[43];
                    cameraOffsets[listEnd + 1] = 2;
                    listEnd += 2;
                }
                for (int t = 262; t < listEnd; t += 2) {
                    int target = cameraOffsets[t + 0];

                    int tMinX;
                    int tMaxX;
                    int tMinY;
                    int tMaxY;
                    // The item at cameraOffsets[43] has a zero-size box, so the player must be
                    // within 64 units of that point. A value of -1 means there is no item.
                    if (cameraOffsets[t + 1] == 2) {
                        tMinX = cameraOffsets[target + 0] - 0;
                        tMinY = cameraOffsets[target + 1] - 0;
                        tMaxX = tMinX + 0;
                        tMaxY = tMinY + 0;
                    } else {
                        tMinX = cameraOffsets[target + 0] - 64;
                        tMaxX = cameraOffsets[target + 0] + 64;
                        tMinY = cameraOffsets[target + 1] - 64;
                        tMaxY = cameraOffsets[target + 1] + 64;
                    }

                    if (maxX < tMinX || minX > tMaxX || maxY < tMinY || minY > tMaxY) {
                        continue;
                    }
                    if (cameraOffsets[t + 1] == 1) {

                        // Touching a state 5 entity sends it to mode 32 at speed 256 and into
                        // state 4. It also adds a record at the player position carrying the
                        // current combo count, and increases that count. State 4 entities never
                        // collide.
                        if (cameraOffsets[target + 12] == 5) {
                            cameraOffsets[target + 9] = 32;
                            cameraOffsets[target + 7] = 256;
                            cameraOffsets[target + 8] = 256;
                            cameraOffsets[target + 12] = 4;
                            cameraOffsets[target + 2] = 0;
                            cameraOffsets[cameraOffsets[41] + 11] = 1;
                            cameraOffsets[cameraOffsets[41] + 12] = cameraOffsets[40];
                            cameraOffsets[cameraOffsets[41] + 0] = cameraOffsets[51];
                            cameraOffsets[cameraOffsets[41] + 1] = cameraOffsets[52];
                            cameraOffsets[cameraOffsets[41] + 2] = 1;
                            cameraOffsets[41] += 13;
                            gameState[8] += cameraOffsets[48];
                            cameraOffsets[40]++;
                            nextMode = 8;
                            if ((cameraOffsets[39] & 16) != 0) {
                                nextMode = 64;
                            }
                        } else if (cameraOffsets[target + 12] != 4) {
                            nextMode = 32;
                        }
                    } else if (cameraOffsets[t + 1] == 2) {
                        cameraOffsets[target + 11] = 4;
                        gameState[8] += cameraOffsets[46];
                        nextMode = 16;
                    }
                }

                // End conditions are chosen by flags in cameraOffsets[39]. Flag 2 means no pellets
                // left, 32 means the player reached the row 14 edges, 4 means count 42 hit zero,
                // and 1 means counters[4] passed counters[3].
                if (((cameraOffsets[39] & 2) != 0 && cameraOffsets[22] == 0) || ((cameraOffsets[39] & 32) != 0 && (tileY == 14 && (tileX <= 4 || tileX >= 28))) || ((cameraOffsets[39] & 4) != 0 && cameraOffsets[42] == 0)) {
                    nextMode = 64;
                } else if ((cameraOffsets[39] & 1) != 0 && counters[4] > counters[3]) {
                    if ((cameraOffsets[39] & 64) != 0) {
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
                while (idx < cameraOffsets[12]) {
                    cameraOffsets[ptr + 2]++;
                    idx++;
                    ptr += 16;
                }
                if (cameraOffsets[23] >= 15) {
                    nextMode = 4;
                }

            case 4:

                if (cameraOffsets[23] >= 45) {
                    gameState[7] = 0;
                    result = applyEvent(536870912);
                }
                break;

            case 8:

                if (cameraOffsets[23] > 15) {
                    nextMode = 1;
                }
                break;

            case 16:

                if ((cameraOffsets[53] & 3) == 0) {
                    if (cameraOffsets[63] == 1) {
                        nextMode = 64;
                    } else {
                        cameraOffsets[63]++;
                    }
                }
                cameraOffsets[53]++;

                idx = 0;
                ptr = 64;
                while (idx < cameraOffsets[12]) {
                    cameraOffsets[ptr + 2]++;
                    idx++;
                    ptr += 16;
                }
                break;

            case 64:

                if (cameraOffsets[23] >= 45) {
                    gameState[7] = 1;
                    result = applyEvent(536870912);
                }
                break;
        }

        // Any mode change restarts the mode timer, so the first tick in a new mode sees 1.
        if (nextMode != 0) {
            cursorX3 = nextMode;
            cameraOffsets[23] = 0;
        }

        return result;
    }

    /**
     * Used only when steering found no direction (-1). It tries dir + 1, then dir + 3, and
     * reverses only if both are closed.
     */
    private static void chooseDirection(final int entity, final int exits, final int dir) {
        if (cameraOffsets[entity + 5] == -1) {
            int cwDir = dir + 1 & 3;
            if ((exits & cameraOffsets[18 + cwDir]) != 0) {
                cameraOffsets[entity + 5] = cwDir;
                return;
            }
            int ccwDir = dir + 3 & 3;
            if ((exits & cameraOffsets[18 + ccwDir]) != 0) {
                cameraOffsets[entity + 5] = ccwDir;
                return;
            }
            cameraOffsets[entity + 5] = dir + 2 & 3;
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
            cameraOffsets[entity + 5] = preferX;
        } else {
            cameraOffsets[entity + 5] = preferY;
        }
        chooseDirection(entity, exits, dir);
    }
}
