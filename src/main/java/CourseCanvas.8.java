import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class CourseCanvas extends Canvas implements Runnable {

    private static byte[] dataBuffer;
    private static int[] candidateCount = new int[9];
    public static int modeId;
    private static long frameTime;
    public static int cursorX3;
    public static int cursorY2;
    public static int[] counters;
    public static int[] gameState;
    public static int[][] cells;
    private static Image spriteSheet;
    public static int score;
    private static int[] ballState2;
    private static int mapWidth;
    private static short[] tileFlags;
    private static short[][] ballFrames;
    public static int colorRed = 63488;
    private static int[][] candidates;
    private static int ballX;
    private static byte[] boardBytes;
    private static short[] entityShorts;
    private static int[] cameraIndices;
    private static String resourcePath = "/gx.cat";

    /**
     * Appends one edge candidate at row ballX. Columns 0..4 hold kind, x, y and two edge heights;
     * columns 5 and 6 are filled by computeEntryVelocity and validateEntry.
     */
    private static void addTileEntry(int tileX, int tileY) {
        int index = ballX;
        int entryType = 0x2;
        int bonus = 0;
        int hit;
        if ((hit = checkCameraHit(tileX, tileY, 0, 1)) > -1) {
            short frameX = ballFrames[hit][1];
            short frameY = ballFrames[hit][2];
            if (tileY == frameY || tileY == frameY + 2) {
                if (tileY == frameY + 2 && (ballFrames[hit][0] & 0x1) != 0 && cells[gameState[5]][2] > 0) {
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
        int vertHeight = Math.max(getIntercept(tileX, tileY, 0x2), getIntercept(tileX, tileY - 1, 0x1));
        candidates[index][3] = vertHeight + bonus;
        int horzHeight = Math.max(getIntercept(tileX, tileY, 0x3), getIntercept(tileX, tileY - 1, 0x0));
        candidates[index][4] = horzHeight + bonus;
        // Top-nibble bit 0x2 raises both heights by 262144 (4 << 16).
        if ((tileFlags[tileY * mapWidth + tileX] >> 0xc & 0x2) != 0) {
            candidates[index][3] += 262144;
            candidates[index][4] += 262144;
        }
        ballX++;
    }

    private static void addLadderEntries(int tileX, int tileY) {
        int unused1 = 0;
        int unused2 = 0;
        int cellIndex = tileY * mapWidth + tileX;
        // Bit 7 with bit 9 clear adds a kind-4 entry at the tile's left x, and bit 7 with bit 9
        // set adds kind 8 at tileX + 1. Top-nibble bits 0x4 and 0x8 force either one, so a cell
        // can add both.
        if ((tileFlags[cellIndex] >> 0x7 & 0x1) != 0 && (tileFlags[cellIndex] >> 0x8 & 0x3 & 0x2) == 0 || (tileFlags[cellIndex] >> 0xc & 0x4) != 0) {
            int entry = ballX;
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
            ballX++;
        }
        if ((tileFlags[cellIndex] >> 0x7 & 0x1) != 0 && (tileFlags[cellIndex] >> 0x8 & 0x3 & 0x2) == 0x2 || (tileFlags[cellIndex] >> 0xc & 0x8) != 0) {
            int entry = ballX;
            candidates[entry][0] = 0x8;
            candidates[entry][1] = (tileX + 1) * 655360;
            candidates[entry][2] = tileY * 655360;
            int tileHeight = (tileFlags[cellIndex] >> 0x0 & 0x7) * 327680;
            if ((tileFlags[cellIndex] >> 0xc & 0x8) != 0) {
                tileHeight += 262144;
            }
            candidates[entry][3] = tileHeight;
            candidates[entry][4] = tileHeight;
            ballX++;
        }
    }

    private static void addFixedEntry(int tileX, int tileY) {
        int index = ballX;
        candidates[index][0] = 1024;
        candidates[index][1] = tileX * 655360;
        candidates[index][2] = tileY * 655360;
        candidates[index][3] = getBallSize(ballState2[45], ballState2[46]);
        candidates[index][4] = getSlopeForce();
        ballX++;
    }

    // Computes the fixed-point time at which the ball reaches the candidate; -1 when it never does.
    private static void computeEntryVelocity(int entry) {
        candidates[entry][5] = -1;
        int kind;
        if (((kind = candidates[entry][0]) & 0x31) != 0) {
            // Guards the division: v >> 4 is zero only for v in 0..15, while small negative
            // velocities give -1 and still divide.
            if (ballState2[48] >> 4 == 0) {
                return;
            }
            // The shifts keep a 16.16 quotient: (d << 8) / (v >> 4) << 4 equals d * 65536 / v, so
            // d = 655360 at v = 65536 gives 655360. The << 8 stays within int only while |d| is
            // below 8388608.
            candidates[entry][5] = (candidates[entry][1] - ballState2[45] << 8) / (ballState2[48] >> 4) << 4;
            return;
        }
        if ((kind & 0xc2) != 0) {
            if (ballState2[49] >> 4 == 0) {
                return;
            }
            candidates[entry][5] = (candidates[entry][2] - ballState2[46] << 8) / (ballState2[49] >> 4) << 4;
            return;
        }
        if (kind == 8) {
            int divisor;
            if ((divisor = ballState2[48] + ballState2[49]) >> 4 == 0) {
                return;
            }
            candidates[entry][5] = (candidates[entry][2] - ballState2[46] + (candidates[entry][1] - ballState2[45]) << 8) / (divisor >> 4) << 4;
            return;
        }
        if (kind == 0x4) {
            int divisor;
            if ((divisor = ballState2[49] - ballState2[48]) >> 4 == 0) {
                return;
            }
            candidates[entry][5] = (candidates[entry][2] - ballState2[46] - (candidates[entry][1] - ballState2[45]) << 8) / (divisor >> 4) << 4;
            return;
        }
        if ((kind & 0x2400) != 0) {
            int divisor;
            if ((divisor = ballState2[50] - candidates[entry][4]) >> 4 == 0) {
                return;
            }
            candidates[entry][5] = (candidates[entry][3] - ballState2[47] << 8) / (divisor >> 4) << 4;
            return;
        }
        if (kind == 0x1000) {
            int dirX = ballState2[52];
            int dirY = ballState2[53];
            int velX = ballState2[48];
            int velY = ballState2[49];
            int dxBall = candidates[entry][1] - ballState2[45];
            int dyBall = candidates[entry][2] - ballState2[46];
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
            int angle = Util.toAngle(((-dirY >> 8) * (dxBall >> 8) + (dirX >> 8) * (dyBall >> 8) << 8) / 24576 << 4);
            // The & 511 wraps the angle into 0..511.
            candidates[entry][6] = ballState2[51] - angle - 128 + 512;
            candidates[entry][6] &= 511;
            int alt;
            // Only corrected times within the step, 0..65536, are kept.
            if ((alt = speedRaw - ((6 * Util.trigTable[angle] << 8) / (dot >> 4) << 4)) < 0 || alt > 65536) {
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
                int reach = ballState2[47] + ((candidates[entry][5] >> 4) * (ballState2[50] >> 8) >> 4);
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
            int drift = (((candidates[entry][5] >> 4) * (ballState2[49] >> 8) >> 4) + ballState2[46] - candidates[entry][2]) / 10;
            candidates[entry][6] = drift;
            if (drift < minV || drift > maxV) {
                candidates[entry][5] = -1;
                return;
            }
        } else if ((kind & 0xc2) != 0) {
            int minV = -64;
            int maxV = 65600;
            if ((kind & 0xc0) != 0) {
                int reach = ballState2[47] + ((candidates[entry][5] >> 4) * (ballState2[50] >> 8) >> 4);
                int unused = 0;
                if (reach < candidates[entry][3] - 8192000 + 655360) {
                    if (kind == 0x40) {
                        maxV = 32832;
                    } else if (kind == 0x80) {
                        minV = 32704;
                    }
                }
            }
            int drift = (((candidates[entry][5] >> 4) * (ballState2[48] >> 8) >> 4) + ballState2[45] - candidates[entry][1]) / 10;
            candidates[entry][6] = drift;
            if (drift < minV || drift > maxV) {
                candidates[entry][5] = -1;
                return;
            }
        } else if (kind == 0x8) {
            int span;
            // 1310848 is two tiles (2 × 655360) plus 128, and -128 is the matching margin below
            // zero.
            if ((span = ((candidates[entry][5] >> 4) * (ballState2[49] - ballState2[48] >> 8) >> 4) + (ballState2[46] - ballState2[45])
                    - (candidates[entry][2] - candidates[entry][1])) < -128 || span > 1310848) {
                candidates[entry][5] = -1;
                return;
            }
        } else if (kind == 0x4) {
            int span;
            if ((span = ((candidates[entry][5] >> 4) * (ballState2[48] + ballState2[49] >> 8) >> 4) + ballState2[45] + ballState2[46]
                    - (candidates[entry][1] + candidates[entry][2])) < -128 || span > 1310848) {
                candidates[entry][5] = -1;
                return;
            }
        } else if (kind == 0x2000) {
            int px = ballState2[45] + ((candidates[entry][5] >> 4) * (ballState2[48] >> 8) >> 4);
            int py = ballState2[46] + ((candidates[entry][5] >> 4) * (ballState2[49] >> 8) >> 4);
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
            if (ballState2[47] + ((candidates[entry][5] >> 4) * (ballState2[50] >> 8) >> 4) + 65536
                    < candidates[entry][3] + ((candidates[entry][6] >> 4) * (candidates[entry][4] - candidates[entry][3] >> 8) >> 4)) {
                return true;
            }
            return false;
        }
        if ((candidates[entry][0] & 0xc) != 0) {
            if (ballState2[47] + ((candidates[entry][5] >> 4) * (ballState2[50] >> 8) >> 4) + 65536 < candidates[entry][3]) {
                return true;
            }
            return false;
        }
        if (candidates[entry][0] == 0x1000) {
            // Both factors are shifted by 8 here, a coarser product than in the axis kinds.
            if (ballState2[47] + (candidates[entry][5] >> 8) * (ballState2[50] >> 8) < candidates[entry][3]) {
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
        boardBytes[28] |= 1 << type;
        byte count = boardBytes[0];
        // The loader places at most 40 records (4 rows × 10 columns), reaching byte 529 and short
        // 388, both inside the buffers from stage 0.
        int byteBase = 169 + count * 9;
        int shortBase = 28 + count * 9;
        if ((boardBytes[6] & 1 << type) != 0) {
            boardBytes[7]++;
        }
        if ((boardBytes[15] & 1 << type) != 0) {
            boardBytes[16 + type]++;
        }
        if (type == 0x3) {
            boardBytes[29]++;
        }
        boardBytes[35 + column]++;
        // Bytes 33 and 34 track the leftmost column and one past the rightmost. Stage 0 seeds them
        // as 10 and 0 so the first sprite sets both.
        if (column < boardBytes[33]) {
            boardBytes[33] = (byte) column;
        }
        if (column + 1 > boardBytes[34]) {
            boardBytes[34] = (byte) (column + 1);
        }
        // The 10-wide grid at byte 77 maps row * 10 + column to a record index, with -1 marking an
        // empty cell.
        boardBytes[77 + row * 10 + column] = (byte) count;
        boardBytes[byteBase + 0] = (byte) type;
        boardBytes[byteBase + 1] = 0;
        boardBytes[byteBase + 0x2] = (byte) (row * 10 + column);
        entityShorts[shortBase + 0] = (short) (entityShorts[15] + column * 224 + 88);
        entityShorts[shortBase + 1] = (short) (entityShorts[16] + row * 176 + 64);
        boardBytes[byteBase + 4] = 0;
        entityShorts[shortBase + 6] = 0;
        boardBytes[byteBase + 3] = (byte) extra;
        boardBytes[0]++;
    }

    private static void setStage(int stage) {
        switch (stage) {
            case 0:
                cursorX3 = Integer.MIN_VALUE;
                boardBytes = new byte[740];
                entityShorts = new short[478];
                cameraIndices = new int[11];
                entityShorts[1] = 0;
                entityShorts[3] = 0;
                counters[4] = 0;
                entityShorts[18] = 1408;
                for (int slot = 0; slot < 100; slot++) {
                    boardBytes[77 + slot] = -1;
                }
                boardBytes[33] = 10;
                boardBytes[34] = 0;
                return;
            case 1:
                byte[] levelBytes = Util.loadResource(resourcePath, 0);
                Object unused = null;
                loadLevel(levelBytes,  gameState[10]);
                // Centres the occupied columns. Columns 3..7 give (2816 − 224 × 5) / 2 = 848.
                entityShorts[15] = (short) ((2816 - 224 * (boardBytes[34] - boardBytes[33])) / 2);
                entityShorts[16] = 281;
                boardBytes[32] = 1;
                // addSprite ran while entityShorts[15] and [16] were still zero, so every record's
                // position is recomputed here from the centred origin.
                for (byte rec = 0; rec < boardBytes[0]; rec++) {
                    int recBase = 169 + rec * 9;
                    int shortBase = 28 + rec * 9;
                    int col = boardBytes[recBase + 0x2] % 10;
                    int row = boardBytes[recBase + 0x2] / 10;
                    entityShorts[shortBase + 0] = (short) (entityShorts[15] + col * 224 + 88);
                    entityShorts[shortBase + 1] = (short) (entityShorts[16] + row * 176 + 64);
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
            entityShorts[22 + w] = (short) (bytes[pos] & 0xff | (bytes[pos + 1] & 0xff) << 8);
            pos += 2;
        }
        // The level index wraps modulo the count in byte 10. The pointer table starts at byte 11
        // with two little-endian bytes per level, so index 7 with 5 levels reads slot 2 from bytes
        // 15 and 16.
        int slot = levelIndex % (bytes[10] & 0xff);
        int ptr = bytes[11 + 2 * slot] & 0xff | (bytes[11 + 2 * slot + 1] & 0xff) << 8;
        flags = bytes[ptr] & 0xff | (bytes[ptr + 1] & 0xff) << 8;
        ptr += 2;
        boardBytes[31] = (byte) (flags & 0x3);
        boardBytes[3] = (byte) ((flags & 0x20) >> 5);
        boardBytes[4] = (byte) ((flags & 0x4) >> 2);
        boardBytes[5] = (byte) ((flags & 0x8) >> 3);
        boardBytes[6] = (byte) (flags >> 8 & 0xf);
        boardBytes[8] = (byte) ((flags & 0x40) >> 6);
        boardBytes[9] = (byte) ((flags & 0x80) >> 7);
        boardBytes[15] = (byte) (flags >> 12 & 0xf);
        entityShorts[6] = 32767;
        // The optional bytes follow the flags in this order, each present only when its flag bit
        // is set. Reordering these blocks misreads every later field.
        if (boardBytes[8] != 0) {
            gameState[32] |= 0x2;
            counters[3] = (short) ((bytes[ptr] & 0xff) * 15);
            entityShorts[4] = (short) ((bytes[ptr] & 0xff) * 15);
            ptr++;
        }
        if (boardBytes[9] != 0) {
            entityShorts[5] = (short) (bytes[ptr] & 0xff);
            ptr++;
        }
        if (boardBytes[5] != 0) {
            entityShorts[6] = (short) (bytes[ptr] & 0xff);
            ptr++;
        }
        // With flag bit 0x20 clear, entityShorts[6] is zeroed even when a byte was read for it.
        if (boardBytes[3] == 0) {
            entityShorts[6] = 0;
        }
        entityShorts[22] = (short) (bytes[ptr] & 0xff);
        ptr++;
        entityShorts[23] = (short) (bytes[ptr] & 0xff);
        ptr++;
        entityShorts[24] = (short) (bytes[ptr] & 0xff);
        ptr++;
        entityShorts[25] = (short) (bytes[ptr] & 0xff);
        ptr++;
        entityShorts[26] = (short) (bytes[ptr] & 0xff);
        ptr++;
        int spriteIdx = 0;
        while (spriteIdx < 3) {
            entityShorts[7 + spriteIdx] = (short) (15 * (bytes[ptr] & 0xff));
            entityShorts[11 + spriteIdx] = (short) (15 * (bytes[ptr + 1] & 0xff));
            spriteIdx++;
            ptr += 2;
        }
        entityShorts[10] = entityShorts[9];
        entityShorts[14] = entityShorts[13];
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
        boardBytes[1] = boardBytes[0];
    }

    private static int findNearestSpriteInColumn(int column) {
        int best = 10;
        int bestIndex = -1;
        for (int rec = 0; rec < boardBytes[0]; rec++) {
            int recBase = 169 + rec * 9;
            int dist;
            // Only type-3 records within one column qualify, and ties keep the earlier record.
            // Returns -1 when none qualify.
            if (boardBytes[recBase + 0] == 0x3 && (dist = Math.abs(boardBytes[recBase + 0x2] % 10 - column)) < best && dist < 2) {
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
        boardBytes = null;
        entityShorts = null;
        cameraIndices = null;
    }

}
