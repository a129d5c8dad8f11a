import javax.microedition.lcdui.Canvas;

/**
 * Course state lives in static fields. Positions use 16.16 fixed point, with 10 units per map
 * cell.
 */
public final class CourseCanvas extends Canvas implements Runnable {
    private static byte[] dataBytes;
    public static long timerValue;
    public static int[] sharedValues;
    public static int[] gameState;
    public static int[][] sharedTable;
    private static short[][] tileHeadIndex;
    private static short[] shortBuf;
    private static int[][] gridTable;
    private static int cursor;
    private static int[] ballState2;
    private static int[] bitMasks;
    private static int counter;
    private static int mapWidth;
    private static int mapHeight;
    private static short[] tileFlags;
    private static int[] particleData;
    private static int particleCount;
    private static short[][] ballFrames;
    private static int ballState;
    private static int[][] courseMeshes2;
    private static int ballPhase;
    private static int[] edgePoints;
    private static short slotCount;
    private static short bounceCount;
    private static int[] config;
    private static short[] bonusItems;
    private static short bonusItemCount;
    private static short[] chevronTable;
    private static short chevronTableLength;
    private static byte[][] animations;
    private static int cursorX;
    private static short[] decorationData;
    private static short decorationIndex;
    private static int cameraMode;
    private static int cameraMode2;
    private static int[] courseColors;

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
     * Advances the 12-bit phase by 273 per call. From the segment table at bitMasks[0..] (eight
     * ints per segment, length in bitMasks[55]), it fills up to 8 samples of four ints from
     * bitMasks[16], with the count in bitMasks[48].
     */
    private static void updateRotation() {
        bitMasks[49] += 273;
        bitMasks[49] &= 0xfff;
        bitMasks[54] += 91;
        bitMasks[54] &= 0xfff;

        // Equals bitMasks[49] * 2, so 0..8190.
        int i = (bitMasks[49] * 0x10000 / 8) >> 12;
        int prevAngle = 0;
        int j = 0;
        int k = 0;
        int l = 16;
        while (k < 8) {
            // j is not reset, because i only grows between samples.
            for (; j < bitMasks[55] && i > bitMasks[j + 3]; j += 8) {
                prevAngle = bitMasks[j + 3];
            }

            if (j >= bitMasks[55]) {
                break;
            }

            int k1 = i - prevAngle;
            // Splitting the shifts (4, 8, 4) keeps the fixed-point product inside 32 bits.
            bitMasks[l + 0] = bitMasks[j + 0] + ((k1 >> 4) * (bitMasks[j + 4] >> 8) >> 4);
            bitMasks[l + 1] = bitMasks[j + 1] + ((k1 >> 4) * (bitMasks[j + 5] >> 8) >> 4);

            if (bitMasks[l + 0] < 0 || bitMasks[l + 0] > mapWidth * 655360 || bitMasks[l + 1] < 0 ||
                    bitMasks[l + 1] > mapHeight * 655360) {
                break;
            }

            bitMasks[l + 2] = terrainHeight(bitMasks[l + 0], bitMasks[l + 1]);

            // Sampling stops at the first point below 0x8000 or off the map, so later samples are
            // never kept.
            if (bitMasks[l + 2] < 0x8000) {
                break;
            }
            bitMasks[l + 3] = i >> 4;
            i += 0x2000;
            k++;
            l += 4;
        }
        bitMasks[48] = k;
    }

    /**
     * Returns the first of the ballState frames whose box, from (x, y) with size 2+k by 2+l,
     * contains (i, j), or -1 if none does.
     */
    private static int findHitIndex(int i, int j, int k, int l) {
        for (int i1 = 0; i1 < ballState; i1++) {
            int j1 = ballFrames[i1][1];
            int k1 = ballFrames[i1][2];
            if (i >= j1 && i < j1 + 2 + k && j >= k1 && j < k1 + 2 + l) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * Appends one packed entry as two shorts in shortBuf: the packed value, then the index of the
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
            shortBuf[(index << 1) + 0] = (short) ((type & 7) << 13 | (halfW & 1) << 12 | ((dh & 1) ^ 1) << 11 | (v & 0xf) << 7 | (h & 7) << 4 | varOrd & 0xf);
            shortBuf[(index << 1) + 1] = 0;
            // Each cell's list is appended at its tail, so list order is call order. Index 0 ends
            // a list, which is why loadLevel numbers entries from 1.
            if (tileHeadIndex[row][col] != 0) {
                short j1;
                for (j1 = tileHeadIndex[row][col]; j1 != 0; j1 = shortBuf[(j1 << 1) + 1]) {
                    if (shortBuf[(j1 << 1) + 1] == 0) {
                        shortBuf[(j1 << 1) + 1] = (short) index;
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
     * Adds wall entries for each level by which neighbour j rises above cell i. Data indices are 4
     * more than tileFlags indices. A slope on cell i toward that side raises its start level by
     * one.
     */
    private static int collectEdgeTiles(int x, int y, int dx, byte[] data, int i, int j, int index) {
        int k = data[i] >> 4 & 7;
        int l = data[j] >> 4 & 7;
        if (dx == 1) {
            if ((tileFlags[i - 4] >> 6 & 1) != 0 && (tileFlags[i - 4] >> 8 & 3) == 1) {
                k++;
            }
        } else if (dx == 2 && (tileFlags[i - 4] >> 6 & 1) != 0 && (tileFlags[i - 4] >> 8 & 3) == 0) {
            k++;
        }
        if (l - k > 0 && (tileFlags[j - 4] & 0x80) == 0) {
            for (int i1 = k; i1 < l; i1++) {
                index = addTileEntry(x, y, dx, classifyTile(i1, l, dx, tileFlags[j - 4] & 0x40, tileFlags[j - 4] >> 8 & 3), i1, index);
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
            cursorX = 1;
        }
        tileHeadIndex = new short[j + 1][i + 1];
        for (int k1 = 0; k1 < j + 1; k1++) {
            for (int i2 = 0; i2 < i + 1; i2++) {
                tileHeadIndex[k1][i2] = 0;
            }

        }

        tileFlags = new short[i * j];
        shortBuf = new short[4800];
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
                                                edgePoints[i7 + 0] = k2 * 655360;
                                                edgePoints[i7 + 1] = j5 * 655360;
                                            } else {
                                                edgePoints[i7 + 0] = k2 * 655360 + 327680;
                                                edgePoints[i7 + 1] = j5 * 655360 + 327680;
                                            }

                                            if (i8 + 1 > slotCount) {
                                                slotCount = (short) (i8 + 1);
                                            }
                                        } else {
                                            // Packed cell: x << 1 | y << 9. The 0x101 bits mark a
                                            // cell-centred point rather than a corner.
                                            if (flag2) {
                                                edgePoints[i7 + 2] = k2;
                                                edgePoints[i7 + 2] <<= 1;
                                                edgePoints[i7 + 2] |= j5 << 9;
                                            } else {
                                                edgePoints[i7 + 2] = k2;
                                                edgePoints[i7 + 2] <<= 1;
                                                edgePoints[i7 + 2] |= j5 << 9;
                                                edgePoints[i7 + 2] |= 0x101;
                                            }
                                        }
                                    } else if (k3 == 6) {
                                        // Positions are 16.16 fixed point with 655360 (10 << 16)
                                        // per cell, and 327680 is half a cell. flag2 moves the
                                        // point from the cell centre to its corner.
                                        ballState2[25] = (k2 * 655360 + 327680) - 6553;
                                        ballState2[26] = (j5 * 655360 + 327680) + 13107;

                                        if (flag2) {
                                            ballState2[25] -= 327680;
                                            ballState2[26] -= 327680;
                                        }

                                        ballState2[0] = ballState2[25];
                                        ballState2[1] = ballState2[26];
                                        animations[0][0] = (byte) k2;
                                        animations[0][1] = (byte) j5;
                                    } else if (k3 == 7) {
                                        ballState2[33] = k2 * 655360 + 327680;
                                        ballState2[34] = j5 * 655360 + 327680;

                                        if (flag2) {
                                            ballState2[33] -= 327680;
                                            ballState2[34] -= 327680;
                                        }
                                    }
                                    break;

                                case 3:

                                    if (!flag) {
                                        break;
                                    }

                                    // Gives the same 16.16 value as k2 * 655360.
                                    gridTable[cursor][1] = ((20 * k2) / 2) << 16;
                                    gridTable[cursor][2] = ((20 * j5) / 2) << 16;
                                    gridTable[cursor][3] = 0;

                                    int l7;
                                    // A low nibble of 0 wraps to 15 and so takes the type-3
                                    // branch.
                                    if ((l7 = data[l2] - 1 & 0xf) < 12) {
                                        gridTable[cursor][0] = 2;

                                        int j7;
                                        if (l7 >= 4) {
                                            // Variants 0-11 map to 0-9: 0-3 keep their value, and
                                            // from 4 on they repeat with period 6, so 11 gives 5.
                                            j7 = 4 + (l7 - 4) % 6;
                                        } else {
                                            j7 = (l7 * 4) >> 2;
                                        }

                                        gridTable[cursor][5] = j7;
                                        gridTable[cursor][4] = 0;
                                    } else {
                                        gridTable[cursor][0] = 3;
                                        l7 -= 12;
                                        int k7 = l7 % 2;
                                        gridTable[cursor][5] = k7;
                                        gridTable[cursor][4] = 0;
                                    }
                                    cursor++;
                                    break;

                                case 4:

                                    if (!flag) {
                                        break;
                                    }

                                    // Values 0-3 name a ballFrames entry directly, 4 names the
                                    // last one, and 5-10 fill animations 1-6. 11-15 are ignored.
                                    if ((l7 = data[l2] & 0xf) < 5) {
                                        if (l7 == 4) {
                                            l7 = ballState - 1;
                                            ballFrames[l7][5] = (short) config[49 + gameState[17]];
                                        }
                                        ballFrames[l7][1] = (short) (k2 - 1);
                                        ballFrames[l7][2] = (short) (j5 - 1);
                                    } else if (l7 >= 5 && l7 <= 10) {
                                        int slot = l7 - 4;
                                        animations[slot][0] = (byte) k2;
                                        animations[slot][1] = (byte) j5;
                                        cursorX = Math.max(cursorX, slot + 1);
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
                                            i9 = ballState - 1;
                                        }
                                        if (flag3) {
                                            ballFrames[i9][7] = (short) k2;
                                            ballFrames[i9][7] <<= 1;
                                            ballFrames[i9][7] |= j5 << 9;
                                        } else {
                                            ballFrames[i9][7] = (short) k2;
                                            ballFrames[i9][7] <<= 1;
                                            ballFrames[i9][7] |= j5 << 9;
                                            ballFrames[i9][7] |= 0x101;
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
                                                edgePoints[k8 + 0] = k2 * 655360;
                                                edgePoints[k8 + 1] = j5 * 655360;
                                            } else {
                                                edgePoints[k8 + 0] = k2 * 655360 + 327680;
                                                edgePoints[k8 + 1] = j5 * 655360 + 327680;
                                            }

                                            bounceCount = (short) Math.max(bounceCount, l8 + 1);
                                        } else {
                                            if (flag4) {
                                                edgePoints[k8 + 2] = k2;
                                                edgePoints[k8 + 2] <<= 1;
                                                edgePoints[k8 + 2] |= j5 << 9;
                                            } else {
                                                edgePoints[k8 + 2] = k2;
                                                edgePoints[k8 + 2] <<= 1;
                                                edgePoints[k8 + 2] |= j5 << 9;
                                                edgePoints[k8 + 2] |= 0x101;
                                            }
                                        }
                                    } else if (j9 == 6) {
                                        if ((gameState[22] & 8) == 0) {
                                            courseMeshes2[ballPhase][0] = k2 * 655360 + 327680;
                                            courseMeshes2[ballPhase][1] = j5 * 655360 + 327680;

                                            if (flag4) {
                                                courseMeshes2[ballPhase][0] -= 327680;
                                                courseMeshes2[ballPhase][1] -= 327680;
                                            }

                                            ballPhase++;
                                        }
                                    } else if (j9 == 7) {
                                        tileFlags[(i6 + k2) - 4] |= 0x400;
                                        chevronTable[chevronTableLength + 0] = (short) (10 * k2);
                                        chevronTable[chevronTableLength + 1] = (short) (10 * j5);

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
                                            chevronTable[chevronTableLength + 0] += 5;
                                            chevronTable[chevronTableLength + 1] += 5;
                                        }
                                        chevronTableLength += 3;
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
                            decorationData[decorationIndex + 0] = (short) (k2 * 10 + 5);
                            decorationData[decorationIndex + 1] = (short) (j5 * 10 + 5);
                            decorationData[decorationIndex + 2] = (short) (l6 * 5);
                            decorationData[decorationIndex + 3] = (short) (k6 - 10);
                            decorationData[decorationIndex + 4] = (short) (ResourceLoader.nextRandom() & 0xfff);
                            decorationIndex += 5;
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
        // The end cell becomes the last animations entry, so cursorX ends as that entry count.
        animations[cursorX][0] = (byte) (ballState2[33] / 655360);
        animations[cursorX][1] = (byte) (ballState2[34] / 655360);
        cursorX++;

        int j4 = 12;
        int k4 = slotCount << 2;
        int k9;

        // Moves the kind-7 slots, stored from edgePoints[12], down to follow the kind-2 slots. The
        // target start, slotCount*4, is at most 12, so a forward copy never overwrites an unread
        // value. With 2 and 1 slots, [12..15] moves to [8..11].
        for (k9 = bounceCount + 3; j4 < k9 << 2; j4++) {
            edgePoints[k4++] = edgePoints[j4];
        }

        // slotCount becomes the total, and bounceCount becomes the index of the first moved slot:
        // with 2 and 1, the results are 3 and 2.
        slotCount += bounceCount;
        bounceCount = (short) (slotCount - bounceCount);
        cameraMode = ((k - 20) * 10) / 2;
        cameraMode2 = ((l + 12) * 10) / 2;

        // Keeps the span at least 208 by widening both sides equally. For k 15 and l 20 the span
        // is 185, so each side moves 11 and the span becomes 207, because the odd remainder is
        // dropped.
        if (cameraMode2 - cameraMode < 208) {
            int l9;
            cameraMode -= ((l9 = 208 - cameraMode2 + cameraMode) >> 1);
            cameraMode2 += (l9 >> 1);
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

    private static void spawnParticles(int i, int j, int k, int l, int i1, int j1, int k1, int l1, int i2, int j2) {
        // The first random value is discarded, which only advances the sequence.
        ResourceLoader.nextRandom();

        // particleCount counts ints at seven per particle, so the cap of 350 allows 50 particles.
        for (int k2 = 0; k2 < i && particleCount < 350; k2++) {
            particleData[particleCount + 0] = j;
            particleData[particleCount + 1] = k;
            particleData[particleCount + 2] = l;
            particleData[particleCount + 3] = i1 + ((l1 * ResourceLoader.nextRandom()) >> 15);
            particleData[particleCount + 4] = j1 + ((i2 * ResourceLoader.nextRandom()) >> 15);
            particleData[particleCount + 5] = k1 + ((j2 * ResourceLoader.nextRandom()) >> 15);
            particleData[particleCount + 6] = courseColors[k2 % 6];
            particleCount += 7;
        }

    }
}
