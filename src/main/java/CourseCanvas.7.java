import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Positions are 16.16 fixed point, and one map cell is 655360 wide (ten units). Half a cell,
 * 327680, is also one height step of a tile.
 */
public final class CourseCanvas
extends Canvas
implements Runnable {
    public static Thread gameThread;
    private static byte[] levelData;
    private static int[] keyArgs;
    private static long frameTime;
    public static int cursorX3;
    public static int cursorY2;
    public static int[] gameState;
    public static int[][] cells;
    private static Image spriteSheet;
    public static int hasUrl;
    private static int[] ballState2;
    private static int[] bitMasks;
    private static int mapOriginX;
    private static int ballLimit;
    private static int mapWidth;
    private static int mapHeight;
    private static short[] tileFlags;
    private static short[][] ballFrames;
    private static short[] chevronTable;
    private static short chevronTableLength;
    public static int colorRed;
    private static int[] dirOffsets;
    private static int[][] candidates;
    private static int ballX;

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
        (state = ballState2)[31] = 0;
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
                // Otherwise it is (65536 - colorRed)/65536, which with the default 63488 is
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
                    state[54] -= (65536 - colorRed) * (state[48] >> 4) >> 12;
                    state[55] -= (65536 - colorRed) * (state[49] >> 4) >> 12;
                    state[56] -= (65536 - colorRed) * (state[50] >> 4) >> 12;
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
            state[51] = ResourceLoader.angleOf(state[49], state[48]) << 1;
            state[52] = ResourceLoader.sinTable[state[51] + 128 & 0x1FF];
            state[53] = ResourceLoader.sinTable[state[51]];
            // ballX counts this pass's collision candidates. Only the cell edges ahead of the ball
            // in x and y are added.
            ballX = 0;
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
                for (int entry = 0; entry < chevronTableLength; entry += 3) {
                    final int dx = chevronTable[entry + 0] - (10 * cellX + 5);
                    final int dxSq = dx * dx;
                    final int dy = chevronTable[entry + 1] - (10 * cellY + 5);
                    if (dxSq + dy * dy < 300) {
                        candidates[ballX][0] = 4096;
                        candidates[ballX][1] = chevronTable[entry + 0] << 16;
                        candidates[ballX][2] = chevronTable[entry + 1] << 16;
                        candidates[ballX][3] = 327680 + terrainHeight(candidates[ballX][1], candidates[ballX][2]);
                        ++ballX;
                        candidates[ballX][0] = 8192;
                        candidates[ballX][1] = candidates[ballX - 1][1];
                        candidates[ballX][2] = candidates[ballX - 1][2];
                        candidates[ballX][3] = candidates[ballX - 1][3];
                        candidates[ballX][4] = 0;
                        ++ballX;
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
            for (int c = 0; c < ballX; ++c) {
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
                    final int angle = ResourceLoader.angleOf(state[49], state[48]) << 1;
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
            if ((hit = findHitIndex(cellX, cellY, 0, 0)) != -1) {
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
        ballState2[45] = ballState2[0];
        ballState2[46] = ballState2[1];
        ballState2[47] = ballState2[2];
        ballState2[48] = 10000 * ResourceLoader.sinTable[128 + ballState2[37] & 0x1FF] >> 8;
        ballState2[49] = -(10000 * ResourceLoader.sinTable[ballState2[37]] >> 8);
        ballState2[50] = 0;
        // bitMasks holds one 8-int record per segment: start x, y and z at 0 to 2, distance
        // travelled at 3, and velocity at 4 and 5.
        bitMasks[0] = ballState2[45];
        bitMasks[1] = ballState2[46];
        bitMasks[4] = ballState2[48];
        bitMasks[5] = ballState2[49];
        int stepLen;
        for (stepLen = 0; steps > 0 && bounces < 2; steps -= stepLen) {
            final int cellX = ballState2[45] / 655360;
            final int cellY = ballState2[46] / 655360;
            if (ballState2[45] < 655360 || ballState2[46] < 655360 || ballState2[45] >= (mapWidth - 1) * 655360 || ballState2[46] >= (mapHeight - 1) * 655360) {
                // Leaving the course ends the segment at the distance covered so far.
                bitMasks[(bounces << 3) + 3] = 65536 - steps;
                break;
            }
            ballX = 0;
            if (ballState2[48] > 0) {
                addEdgeCandidate(cellX + 1, cellY);
            }
            else if (ballState2[48] < 0) {
                addEdgeCandidate(cellX, cellY);
            }
            if (ballState2[49] > 0) {
                addTileEntry(cellX, cellY + 1);
            }
            else if (ballState2[49] < 0) {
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
            for (int c = 0; c < ballX; ++c) {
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
                final int startX = ballState2[45];
                final int startY = ballState2[46];
                do {
                    stepLen -= 32;
                    if (stepLen < 0) {
                        stepLen = 0;
                    }
                    ballState2[45] = startX + ((stepLen >> 4) * (ballState2[48] >> 8) >> 4);
                    ballState2[46] = startY + ((stepLen >> 4) * (ballState2[49] >> 8) >> 4);
                    computeEntryVelocity(bestIndex);
                } while (candidates[bestIndex][5] <= 0 && stepLen > 0);
                ballState2[47] += (stepLen >> 4) * (ballState2[50] >> 8) >> 4;
                final int index = bounces << 3;
                bitMasks[index + 3] = 65536 - steps + stepLen;
                if ((candidates[bestIndex][0] & 0x31) != 0x0) {
                    ballState2[48] = -ballState2[48];
                }
                else if ((candidates[bestIndex][0] & 0xC2) != 0x0) {
                    ballState2[49] = -ballState2[49];
                }
                else if (candidates[bestIndex][0] == 4) {
                    final int tmp = ballState2[48];
                    ballState2[48] = ballState2[49];
                    ballState2[49] = tmp;
                }
                else if (candidates[bestIndex][0] == 8) {
                    final int tmp2 = ballState2[48];
                    ballState2[48] = -ballState2[49];
                    ballState2[49] = -tmp2;
                }
                ++bounces;
                final int next = index + 8;
                if (bounces < 2) {
                    bitMasks[next + 0] = ballState2[45];
                    bitMasks[next + 1] = ballState2[46];
                    bitMasks[next + 2] = ballState2[47];
                    bitMasks[next + 4] = ballState2[48];
                    bitMasks[next + 5] = ballState2[49];
                }
            }
            else if (bestKind == 2) {
                final int startX = ballState2[45];
                final int startY = ballState2[46];
                do {
                    stepLen += 32;
                    ballState2[45] = startX + ((stepLen >> 4) * (ballState2[48] >> 8) >> 4);
                    ballState2[46] = startY + ((stepLen >> 4) * (ballState2[49] >> 8) >> 4);
                    computeEntryVelocity(bestIndex);
                } while (candidates[bestIndex][5] >= 0);
                ballState2[47] += (stepLen >> 4) * (ballState2[50] >> 8) >> 4;
                final int surfaceY = terrainHeight(ballState2[45], ballState2[46]);
                final int slope = getSlopeForce();
                if (ballState2[47] - surfaceY < 65536 && ballState2[50] < slope) {
                    ballState2[47] = surfaceY + 32768;
                    ballState2[50] = slope;
                }
            }
            else {
                ballState2[45] += (stepLen >> 4) * (ballState2[48] >> 8) >> 4;
                ballState2[46] += (stepLen >> 4) * (ballState2[49] >> 8) >> 4;
                ballState2[47] += (stepLen >> 4) * (ballState2[50] >> 8) >> 4;
            }
            if (bounces < 2) {
                bitMasks[(bounces << 3) + 3] = 65536 - steps + stepLen;
            }
        }
        if (bounces < 2) {
            // Slot 55 holds the used length of the records, 8 per segment and at most 16.
            bitMasks[55] = bounces + 1 << 3;
        }
        else {
            bitMasks[55] = 16;
        }
    }

    /**
     * Adds stepLen * a >> 16, so a full frame at acceleration 65536 adds 65536.
     */
    private static void applyAcceleration(final int stepLen) {
        ballState2[48] += (stepLen >> 4) * (ballState2[54] >> 4) >> 8;
        ballState2[49] += (stepLen >> 4) * (ballState2[55] >> 4) >> 8;
        ballState2[50] += (stepLen >> 4) * (ballState2[56] >> 4) >> 8;
    }

    /**
     * Returns the vertical speed needed to follow a ramp at the working position. That is half the
     * horizontal speed along the ramp, since a ramp rises half a cell per cell.
     */
    private static int getSlopeForce() {
        final int cellX = ballState2[45] / 655360;
        final int index = ballState2[46] / 655360 * mapWidth + cellX;
        if ((tileFlags[index] >> 6 & 1) != 0) {
            switch (tileFlags[index] >> 8 & 3) {
                case 0: {
                    return -ballState2[49] >> 1;
                }
                case 1: {
                    return -ballState2[48] >> 1;
                }
                case 2: {
                    return ballState2[49] >> 1;
                }
                case 3: {
                    return ballState2[48] >> 1;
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
        final int index = ballX;
        int flag = 1;
        int penalty = 0;
        final int edge;
        if ((edge = findHitIndex(x, y, 1, 0)) > -1) {
            final short edgeX = ballFrames[edge][1];
            final short edgeY = ballFrames[edge][2];
            // An object found at x or x + 2 raises the edge by 8192000 (125 units). Flag 16, or 32
            // when the object is in another row, is used only on the x + 2 side, for bit 2 objects
            // while cells[gameState[5]][2] is positive.
            if (x == edgeX || x == edgeX + 2) {
                if (x == edgeX + 2 && (ballFrames[edge][0] & 2) != 0 && cells[gameState[5]][2] > 0) {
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
        ++ballX;
    }

    static {
        keyArgs = new int[9];
        // This is the default for the drag in simulateBall: 65536 - 63488 = 2048.
        CourseCanvas.colorRed = 63488;
        dirOffsets = new int[] { 0, -1, 0, 1 };
    }
}
