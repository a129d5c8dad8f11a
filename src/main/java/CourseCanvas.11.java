import javax.microedition.lcdui.Canvas;

/**
 * Game canvas.
 */
public final class CourseCanvas extends Canvas implements Runnable {
    private static byte[] levelData;
    public static int[] counters;
    public static int[] gameState;
    private static int particleCount;
    public static int colorBlue = 110;
    private static int[] cameraTargets;
    private static byte[] modelBytes;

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
                cameraTargets = new int[295];
                modelBytes = new byte[420];
                cameraTargets[2] = 0;
                cameraTargets[3] = 148;
                cameraTargets[6] = 202;
                counters[4] = 0;
                cameraTargets[258] = 16;
                cameraTargets[18] = 0;
                cameraTargets[19] = 0;

                // Load level data chunk
                byte[] data = ResourceLoader.loadEntry("/dd.cat", 2);
                
                // Copy the shared header bytes
                int offset = 2;
                // Copies the 38 bytes at data[2..39] into slots 27 to 64. The offset ends at 40,
                // where the pointer table starts.
                int index = 27;
                while (index < 65) {
                    cameraTargets[index] = (byte) (data[offset] & 0xff);
                    index++;
                    offset++;
                }

                // Read level header
                int pos = data[offset + 2 * slot] & 0xff | (data[offset + 2 * slot + 1] & 0xff) << 8;
                // 24-bit little-endian header. Bits 3-5 and 6-7 fill slots 4 and 5. Bits 13-14
                // give the position-entry count.
                int flags = data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16;
                pos += 3;

                cameraTargets[1] = flags;
                cameraTargets[4] = flags >> 3 & 7;
                cameraTargets[5] = flags >> 6 & 3;
                // Bit 0 or bit 15 means one extra byte follows, scaled by 15 (a byte of 4 gives
                // 60). It must be consumed before the five values below.
                if ((cameraTargets[1] & 0x8001) != 0) {
                    counters[3] = 15 * (data[pos] & 0xff);
                    pos++;
                    if ((cameraTargets[1] & 1) != 0) {
                        gameState[32] |= 2;
                    }
                }
                if ((cameraTargets[1] & 0x10000) != 0) {
                    // Bit 16 is part of this field, so the override is always odd: 1, 3, 5 or 7.
                    cameraTargets[4] = flags >> 16 & 7;
                }

                // Read five single-byte level values
                cameraTargets[20] = data[pos] & 0xff;
                pos++;
                cameraTargets[21] = data[pos] & 0xff;
                pos++;
                cameraTargets[22] = data[pos] & 0xff;
                pos++;
                cameraTargets[23] = data[pos] & 0xff;
                pos++;
                cameraTargets[24] = data[pos] & 0xff;
                pos++;

                // Read the packed position entries counted in the header flags
                int k = 0;
                while (k < (cameraTargets[1] >> 13 & 3)) {
                    int value = data[pos] & 0xff;
                    // Low 3 bits x give ((x + 1) << 9) + 256, so x = 0 gives 1280. Bits 3-5 y give
                    // (y << 9) + 1024, so y = 2 gives 2048.
                    cameraTargets[9 + k] = ((value & 7) + 1 << 9) + 256;
                    cameraTargets[12 + k] = ((value >> 3 & 7) << 9) + 1024;
                    cameraTargets[15 + k] = value >> 6 & 3;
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
                            int entry = cameraTargets[3];
                            cameraTargets[entry + 0] = (pair << 9) + 256;
                            cameraTargets[entry + 1] = row << 8;
                            cameraTargets[entry + 6] = 8;
                            cameraTargets[entry + 2] = 0;
                            cameraTargets[entry + 5] = 240;
                            cameraTargets[entry + 7] = 8;
                            cameraTargets[3] += 9;
                        }

                        modelBytes[(pair << 1) + 20 * row] = (byte) kind;
                        modelBytes[(pair << 1) + 1 + 20 * row] = (byte) kind;
                    }
                    pair++;
                    pos += 2;
                }

                // Read a packed position
                int tail = data[pos] & 0xff;
                pos++;
                cameraTargets[65] = ((tail & 0xf) << 9) + 256;
                cameraTargets[66] = ((tail >> 4 & 7) << 9) + 1024;
                cameraTargets[71] = 262144;
                cameraTargets[67] = 0;
                cameraTargets[70] = 56;
                cameraTargets[72] = 1;

                // Read item entries
                cameraTargets[2] = data[pos] & 0xff;
                pos++;
                int count = 0;
                int base = 80;
                while (count < cameraTargets[2]) {
                    int packed = data[pos] & 0xff;
                    cameraTargets[base + 0] = ((packed & 0xf) << 9) + 256;
                    cameraTargets[base + 1] = ((packed >> 4 & 7) << 9) + 1024;
                    cameraTargets[base + 5] = 55;
                    // Entries are 13 slots apart from slot 80. The default value is 90, 180, 270,
                    // and so on.
                    cameraTargets[base + 8] = count * 90 + 90;
                    if ((packed >> 7 & 1) == 0) {
                        cameraTargets[base + 7] = 2;
                        cameraTargets[base + 6] = 2;
                        cameraTargets[base + 2] = 0;
                        cameraTargets[7]++;
                    } else {
                        cameraTargets[base + 7] = 4;
                        cameraTargets[base + 6] = 8388608;
                        cameraTargets[base + 2] = 0;
                        cameraTargets[8]++;
                    }
                    if ((cameraTargets[1] & 0x8000) != 0) {
                        cameraTargets[base + 8] = counters[3] - 30;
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
                            modelBytes[x + 20 * y] = 0;
                        } else if (y == 1) {
                            modelBytes[x + 20 * y] = 32;
                        } else {
                            int flags;
                            // Neighbours are masked with & 7, so flag bits set earlier in this
                            // pass don't change later results.
                            if ((flags = modelBytes[x + 20 * y] & 7) != 0 || x + 1 >= 20 ||
                                    (modelBytes[x + 1 + 20 * y] & 7) != 0) {
                                modelBytes[x + 20 * y] |= 0x10;
                            }
                            if (flags != 0 || y + 1 >= 21 || (modelBytes[x + 20 * (y + 1)] & 7) != 0) {
                                modelBytes[x + 20 * y] |= 0x20;
                            }
                            if (flags != 0 || x - 1 < 0 || (modelBytes[x - 1 + 20 * y] & 7) != 0) {
                                modelBytes[x + 20 * y] |= 0x40;
                            }
                            if (flags != 0 || y - 1 < 0 || (modelBytes[x + 20 * (y - 1)] & 7) != 0) {
                                modelBytes[x + 20 * y] |= 0x80;
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // Forces each count to at least 1.
                if (cameraTargets[7] == 0) {
                    cameraTargets[7]++;
                }
                if (cameraTargets[8] == 0) {
                    cameraTargets[8]++;
                }
                break;
            }
        }
    }

    private static void releaseData() {
        // After this call, phase 0 must run again before phase 1 or 2.
        modelBytes = null;
        cameraTargets = null;
    }

}
