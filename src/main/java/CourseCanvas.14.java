import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CourseCanvas extends Canvas implements Runnable {
    private static byte[] rawBytes;
    public static int[][] intTable;
    public static String[] strings;
    private static int[] contributions_to_par_incurred_bit;
    private static int _stage;
    private static int gridHeight;
    private static int aimY;
    private static int aimPower;
    private static int modeValue;
    private static short[] markerData;
    private static short markerCount;
    private static int countValue;
    private static float cameraYaw;
    private static float cameraPitch;
    private static float cameraDistance;
    private static float[] cameraTarget;
    private static float[] smoothedTarget;
    private static float prevYaw;
    private static float prevPitch;
    private static float prevDistance;
    private static boolean resetCamera;
    private static boolean trackTarget;
    private static float smoothing;
    private static float yawStep;
    private static float pitchStep;
    private static float[][][] cameraSettings;
    private static int cameraIndex;
    private static int previousIndex;
    private static int cameraGroup;
    private static int lastIndex;
    private static int previousGroup;
    private static int switchDelay;
    private static boolean autoSelectCamera;
    private static int nearestNode;
    private static float[] targetPoint;
    private static float yawOffset;
    private static float distanceOffset;
    private static float[][] arrowDat;
    private static float[] lit;
    private static float[] gridOrigin;
    private static int[][][] tiles;
    private static int[] tileValues;
    private static float[][] RunDat;
    private static int objectCount;
    private static float[] trackedPosition;
    private static int frameCounter;
    private static int frameMask;
    private static int slotValue;
    private static int slotId;
    private static int firstSlotCheckId;
    private static int firstSlotId;
    private static int firstSlotValue;
    private static int secondSlotId;
    private static int secondSlotValue;
    private static boolean gettingkey;
    private static int activeSlot;
    private static int slotCursor;
    private static float[] focusPoint;
    private static float fixedYaw;
    private static float spinAngle;
    private static float[] waveHeights;
    private static float[] wavePhases;

    /**
     * Builds a row-major translation with the offset in elements 3, 7 and 11 and multiplies it on
     * the right of matrix. result may be matrix itself, because multiply buffers the product.
     */
    private static void translate(float x, float y, float z, float[] matrix, float[] result) {
        float[] translation;
        (translation = new float[16])[0] = 1.0F;
        translation[1] = 0.0F;
        translation[2] = 0.0F;
        translation[3] = x;
        translation[4] = 0.0F;
        translation[5] = 1.0F;
        translation[6] = 0.0F;
        translation[7] = y;
        translation[8] = 0.0F;
        translation[9] = 0.0F;
        translation[10] = 1.0F;
        translation[11] = z;
        translation[12] = 0.0F;
        translation[13] = 0.0F;
        translation[14] = 0.0F;
        translation[15] = 1.0F;
        multiply(matrix, translation, result);
    }

    /**
     * Multiplies two 4x4 row-major matrices; the result may be one of the inputs.
     */
    private static void multiply(float[] left, float[] right, float[] result) {
        float[] product;
        (product = new float[16])[0] = left[0] * right[0] + left[1] * right[4] + left[2] * right[8] + left[3] * right[12];
        product[1] = left[0] * right[1] + left[1] * right[5] + left[2] * right[9] + left[3] * right[13];
        product[2] = left[0] * right[2] + left[1] * right[6] + left[2] * right[10] + left[3] * right[14];
        product[3] = left[0] * right[3] + left[1] * right[7] + left[2] * right[11] + left[3] * right[15];
        product[4] = left[4] * right[0] + left[5] * right[4] + left[6] * right[8] + left[7] * right[12];
        product[5] = left[4] * right[1] + left[5] * right[5] + left[6] * right[9] + left[7] * right[13];
        product[6] = left[4] * right[2] + left[5] * right[6] + left[6] * right[10] + left[7] * right[14];
        product[7] = left[4] * right[3] + left[5] * right[7] + left[6] * right[11] + left[7] * right[15];
        product[8] = left[8] * right[0] + left[9] * right[4] + left[10] * right[8] + left[11] * right[12];
        product[9] = left[8] * right[1] + left[9] * right[5] + left[10] * right[9] + left[11] * right[13];
        product[10] = left[8] * right[2] + left[9] * right[6] + left[10] * right[10] + left[11] * right[14];
        product[11] = left[8] * right[3] + left[9] * right[7] + left[10] * right[11] + left[11] * right[15];
        product[12] = left[12] * right[0] + left[13] * right[4] + left[14] * right[8] + left[15] * right[12];
        product[13] = left[12] * right[1] + left[13] * right[5] + left[14] * right[9] + left[15] * right[13];
        product[14] = left[12] * right[2] + left[13] * right[6] + left[14] * right[10] + left[15] * right[14];
        product[15] = left[12] * right[3] + left[13] * right[7] + left[14] * right[11] + left[15] * right[15];
        for (int i = 0; i < 16; i++) {
            result[i] = product[i];
        }
    }

    private static void setIdentity(float[] matrix) {
        matrix[0] = 1.0F;
        matrix[1] = 0.0F;
        matrix[2] = 0.0F;
        matrix[3] = 0.0F;
        matrix[4] = 0.0F;
        matrix[5] = 1.0F;
        matrix[6] = 0.0F;
        matrix[7] = 0.0F;
        matrix[8] = 0.0F;
        matrix[9] = 0.0F;
        matrix[10] = 1.0F;
        matrix[11] = 0.0F;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
    }

    /**
     * The first argument is read only for its first four entries, and the second as a 4x4
     * row-major matrix. With the flag set, the output is that row times the matrix (column sums);
     * otherwise it is the matrix times it as a column (row sums). The output is written only after
     * all four sums, so it may share an array with either input.
     */
    private static void transformVector(float[] matrix, float[] vector_in, float[] vector_out, boolean ensure_standardized) {
        double[] tempVector = new double[4];
        if (ensure_standardized) {
            tempVector[0] = (matrix[0] * vector_in[0]) + (matrix[1] * vector_in[4]) + (matrix[2] * vector_in[8]) + (matrix[3] * vector_in[12]);
            tempVector[1] = (matrix[0] * vector_in[1]) + (matrix[1] * vector_in[5]) + (matrix[2] * vector_in[9]) + (matrix[3] * vector_in[13]);
            tempVector[2] = (matrix[0] * vector_in[2]) + (matrix[1] * vector_in[6]) + (matrix[2] * vector_in[10]) + (matrix[3] * vector_in[14]);
            tempVector[3] = (matrix[0] * vector_in[3]) + (matrix[1] * vector_in[7]) + (matrix[2] * vector_in[11]) + (matrix[3] * vector_in[15]);
        } else {
            tempVector[0] = (matrix[0] * vector_in[0]) + (matrix[1] * vector_in[1]) + (matrix[2] * vector_in[2]) + (matrix[3] * vector_in[3]);
            tempVector[1] = (matrix[0] * vector_in[4]) + (matrix[1] * vector_in[5]) + (matrix[2] * vector_in[6]) + (matrix[3] * vector_in[7]);
            tempVector[2] = (matrix[0] * vector_in[8]) + (matrix[1] * vector_in[9]) + (matrix[2] * vector_in[10]) + (matrix[3] * vector_in[11]);
            tempVector[3] = (matrix[0] * vector_in[12]) + (matrix[1] * vector_in[13]) + (matrix[2] * vector_in[14]) + (matrix[3] * vector_in[15]);
        }

        vector_out[0] = (float) tempVector[0];
        vector_out[1] = (float) tempVector[1];
        vector_out[2] = (float) tempVector[2];
        vector_out[3] = (float) tempVector[3];
    }

    private static void loadLevel(byte[] data) {
        int mapWidth = data[0] & 0xFF;
        int mapHeight = data[1] & 0xFF;

        // Four header bytes, with width and height in the first two, are followed by one flag byte
        // per tile. Extra tile entries start right after those.
        int i = 4 + mapWidth * mapHeight;

        // Dropping the old grid and collecting before allocating keeps two grids from being held
        // at once.
        tiles = null;
        System.gc();
        tiles = new int[mapWidth][mapHeight][6];

        int x = 0;
        int y = 0;
        // tiles are read diagonal by diagonal
        int k = 0;
        while (k < mapWidth) {
            int j = 0;
            for (int l = k; j < mapHeight && l >= 0; l--) {
                // Extra entries after the flag bytes are consumed in this diagonal visiting order,
                // so level data must store them in the same order. For a 3 by 3 map the (j, l)
                // order is (0,0), (0,1), (1,0), (0,2), (1,1), (2,0), and then the second loop
                // gives (1,2), (2,1), (2,2).
                i = readTile(data, j, l, 4 + l * mapWidth + j, i);

                j++;
            }

            k++;
        }
        k = 1;
        while (k < mapHeight) {
            int j = k;
            for (int l = mapWidth - 1; j < mapHeight && l >= 0; l--) {
                i = readTile(data, j, l, 4 + l * mapWidth + j, i);

                j++;
            }

            k++;
        }

        initTileObjects();
    }

    /**
     * Reads the flags of the given tile from the level data and, for a tile with extra entries,
     * consumes those entries; returns the read position after them.
     */
    private static int readTile(byte[] inputStream, int x, int y, int pos, int currentInputStreamPosition) {
        // Any read or index failure is swallowed and the position reached so far is returned,
        // leaving this tile partly filled.
        try {
            // Flag byte layout: bits 0-2 go to entry 3, bits 4-6 to entry 1, and bit 7 marks a
            // tile with extra entries. Masking after the shift removes the byte's sign extension.
            tiles[x][y][3] = inputStream[pos] & 7;
            tiles[x][y][1] = inputStream[pos] >> 4 & 7;
            tiles[x][y][2] = 0;

            if ((inputStream[pos] & 128) == 0) {
                tiles[x][y][0] = 0;
            } else {
                tiles[x][y][0] = -1;

                // Extra entries run until one with bit 7 set. Only type 3 (bits 4-6) is used: its
                // low nibble indexes tileValues, and that nibble minus one is stored in entry 3,
                // so nibble 0 gives -1. A tile whose entries hold no type 3 keeps entry 0 at -1.
                do {
                    switch (inputStream[currentInputStreamPosition] >> 4 & 7) {
                        case 3:
                            tiles[x][y][2] = tileValues[inputStream[currentInputStreamPosition] & 15];
                            tiles[x][y][0] = 3;
                            tiles[x][y][3] = (inputStream[currentInputStreamPosition] & 15) - 1;
                            break;
                    }

                    currentInputStreamPosition++;
                } while ((inputStream[currentInputStreamPosition - 1] & 128) == 0);
            }
        } catch (Exception e) {
        }

        return currentInputStreamPosition;
    }

    private static void initTileObjects() {
        updateObjectPositions();

        objectCount = 0;
        RunDat = null;
        // Holds at most 45 type-3 tiles; more within the _stage by gridHeight area would overflow
        // the array.
        RunDat = new float[45][5];

        float x = gridOrigin[0];
        float y = gridOrigin[1];
        // Cells are 110 units apart and centred on the origin. For _stage 5, minX is -220; for
        // gridHeight 3, maxY is 110.
        int minX = -((_stage - 1) * 110) / 2;
        int maxY = (gridHeight - 1) * 110 / 2;

        for (int i = 0; i < 50; i++) {
            arrowDat[i][0] = 0.0F;
            arrowDat[i][1] = minX;
            arrowDat[i][2] = maxY;
            arrowDat[i][3] = 0.0F;
        }

        lit = null;
        lit = new float[3];
        lit[0] = -1500.0F;
        lit[1] = 1500.0F;
        lit[2] = 0.0F;

        // Scans _stage columns by gridHeight rows, which must not exceed the loaded map's width
        // and height. x moves 110 right per column and returns to the row start; y moves 110 down
        // per row.
        for (int jx = 0; jx < gridHeight; jx++) {
            for (int ix = 0; ix < _stage; ix++) {
                if (tiles[ix][jx][0] != 0 || tiles[ix][jx][3] >= 7) {
                    switch (tiles[ix][jx][0]) {
                        case 3:
                            RunDat[objectCount][0] = (float) x;
                            RunDat[objectCount][1] = (float) y;
                            RunDat[objectCount][2] = (float) (tiles[ix][jx][1] * 50);
                            RunDat[objectCount][3] = (float) tiles[ix][jx][2];
                            RunDat[objectCount][4] = (float) tiles[ix][jx][3];
                            objectCount++;
                            break;
                    }
                }

                x += 110.0F;
            }

            y -= 110.0F;
            x = x - (float) (110 * _stage);
        }
    }

    private static void updateCamera(float relativePositionX, float relativePositionY, float relativePositionZ) {
        pitchStep = 2.5F;
        yawStep = 2.5F;
        applyPreset: {
            modeSwitch: switch (aimY) {
                case 1:
                case 2:
                    cameraGroup = 0;
                    cameraIndex = 0;
                    cameraDistance = 2000.0F;
                    cameraYaw = 0.0F;
                    cameraPitch = 45.0F;
                    break;
                case 4:
                    cameraGroup = 0;
                    cameraIndex = 0;
                    cameraDistance = 2000.0F;
                    cameraYaw += 1.0F;
                    if (cameraYaw > 359.0F) {
                        cameraYaw -= 360.0F;
                    }

                    if (cameraYaw < 0.0F) {
                        cameraYaw += 360.0F;
                    }

                    cameraPitch = 55.0F;
                    break;
                case 16:
                    switch (aimPower) {
                        case 4:
                            cameraGroup = 1;
                            cameraIndex = nearestNode;
                            resetCamera = true;
                            trackTarget = true;
                            // Only this sub-mode and 1048576 set smoothing; every other mode keeps
                            // the last value. It is the divisor for all easing below, so it must
                            // be nonzero by then.
                            smoothing = 35.0F;
                            break;
                        case 64:
                            cameraGroup = 0;
                            cameraIndex = 0;
                            cameraDistance = 1350.0F;
                            cameraYaw = fixedYaw;
                            if (cameraYaw > 359.0F) {
                                cameraYaw -= 360.0F;
                            }

                            if (cameraYaw < 0.0F) {
                                cameraYaw += 360.0F;
                            }

                            cameraPitch = 65.0F;
                            relativePositionX = focusPoint[0];
                            relativePositionY = focusPoint[1];
                            relativePositionZ = focusPoint[2] + 200.0F;
                            // Breaking out of modeSwitch rather than the inner switch sends this
                            // sub-mode on to the shared preset write below. Unlike the other
                            // aimPower cases, its pitch, yaw and distance land in
                            // cameraSettings[0][0], and resetCamera is set.
                            break modeSwitch;
                        case 1048576:
                            cameraGroup = 0;
                            cameraIndex = 0;
                            cameraDistance = 2000.0F;
                            cameraYaw = 0.0F;
                            cameraPitch = 30.0F;
                            relativePositionX = targetPoint[0];
                            relativePositionY = targetPoint[1];
                            relativePositionZ = targetPoint[2] + 200.0F;
                            cameraSettings[0][0][7] = cameraPitch;
                            cameraSettings[0][0][8] = cameraYaw;
                            cameraSettings[0][0][9] = cameraDistance;
                            resetCamera = false;
                            trackTarget = false;
                            smoothing = 5.0F;
                            break;
                        default: {
                            cameraGroup = 0;
                            cameraIndex = 0;
                            cameraDistance = 1750.0F;
                            // contributions_to_par_incurred_bit[37] is in 1/512 turns and is
                            // converted with integer division. A value of 128 gives 90, so yaw is
                            // 360, wrapped to 0; a value of 0 gives 450, wrapped to 90. Only one
                            // turn is ever removed.
                            cameraYaw = 360 - contributions_to_par_incurred_bit[37] * 360 / 512 + 90;
                            if (cameraYaw > 359.0F) {
                                cameraYaw -= 360.0F;
                            }

                            float[] position;
                            setCameraPosition(position = new float[3], relativePositionX, relativePositionY, relativePositionZ);
                            relativePositionX = position[0];
                            relativePositionY = position[1];
                            relativePositionZ = position[2];
                            cameraSettings[0][0][7] = cameraPitch;
                            // The offsets are added after the heading is computed. The wrap
                            // corrects only one turn either way, and distanceOffset is also folded
                            // into cameraDistance itself.
                            cameraSettings[0][0][8] = cameraYaw + yawOffset;
                            if (cameraSettings[0][0][8] < 0.0F) {
                                cameraSettings[0][0][8] += 360.0F;
                            } else if (cameraSettings[0][0][8] >= 360.0F) {
                                cameraSettings[0][0][8] -= 360.0F;
                            }

                            cameraSettings[0][0][9] = cameraDistance += distanceOffset;
                            resetCamera = true;
                            trackTarget = false;
                            break;
                        }
                    }
                    // these modes set up the camera preset themselves
                    break applyPreset;
                case 32:
                case 33554432:
                    cameraGroup = 0;
                    cameraIndex = 0;
                    cameraDistance = 1350.0F;
                    cameraYaw = fixedYaw;
                    if (cameraYaw > 359.0F) {
                        cameraYaw -= 360.0F;
                    }

                    if (cameraYaw < 0.0F) {
                        cameraYaw += 360.0F;
                    }

                    cameraPitch = 65.0F;
                    relativePositionX = focusPoint[0];
                    relativePositionY = focusPoint[1];
                    relativePositionZ = focusPoint[2] + 200.0F;
                    break;
                default:
                    cameraGroup = 0;
                    cameraIndex = 0;
                    cameraDistance = 2000.0F;
                    cameraYaw = 360 - contributions_to_par_incurred_bit[37] * 360 / 512 + 90;
                    if (cameraYaw > 359.0F) {
                        cameraYaw -= 360.0F;
                    }
                    break;
            }

            cameraSettings[0][0][7] = cameraPitch;
            cameraSettings[0][0][8] = cameraYaw;
            cameraSettings[0][0][9] = cameraDistance;
            resetCamera = true;
            trackTarget = false;
        }

        if (switchDelay > 0) {
            switchDelay--;
            if (lastIndex != cameraIndex && previousGroup == cameraGroup) {
            }
        } else if (autoSelectCamera) {
            // The nearest node is picked only once switchDelay has run out. It becomes the camera
            // index the next time aimPower is 4.
            nearestNode = findNearestPathNode(trackedPosition[0], trackedPosition[1], 1, 0, 3);
        }

        // When moving from a type-0 preset to a type-2 preset, the eased target is seeded from
        // copyCameraVector. The blend then starts from the current view rather than the old follow
        // target.
        if ((cameraIndex != previousIndex || cameraGroup != previousGroup)
                && (int) cameraSettings[previousGroup][previousIndex][0] == 0
                && (int) cameraSettings[cameraGroup][cameraIndex][0] == 2) {
            float[] vect = copyCameraVector();
            smoothedTarget[0] = vect[0];
            smoothedTarget[1] = vect[1];
            smoothedTarget[2] = vect[2];
        }

        previousIndex = cameraIndex;

        float[] angles;
        // Preset types: 0 follows the given position with the stored pitch, yaw and distance in
        // entries 7-9. Type 1 looks from entries 1-3 at the fixed point in entries 4-6. Type 2
        // aims from entries 1-3 at the given position, then uses entries 1-3 as the target.
        // Coordinates are truncated to whole units before the angles are worked out. Other types
        // leave the target as it was.
        switch ((int) cameraSettings[cameraGroup][cameraIndex][0]) {
            case 0:
                cameraTarget[0] = relativePositionX;
                cameraTarget[1] = relativePositionY;
                cameraTarget[2] = relativePositionZ;
                cameraPitch = cameraSettings[cameraGroup][cameraIndex][7];
                cameraYaw = cameraSettings[cameraGroup][cameraIndex][8];
                cameraDistance = cameraSettings[cameraGroup][cameraIndex][9];
                break;
            case 1:
                cameraTarget[0] = cameraSettings[cameraGroup][cameraIndex][4];
                cameraTarget[1] = cameraSettings[cameraGroup][cameraIndex][5];
                cameraTarget[2] = cameraSettings[cameraGroup][cameraIndex][6];
                angles = computeHeadingAndDistance((float) (int) cameraSettings[cameraGroup][cameraIndex][1], (float) (int) cameraSettings[cameraGroup][cameraIndex][2], (float) (int) cameraSettings[cameraGroup][cameraIndex][3], (float) (int) cameraTarget[0], (float) (int) cameraTarget[1], (float) (int) cameraTarget[2]);
                cameraPitch = angles[0];
                cameraYaw = angles[1];
                cameraDistance = angles[2];
                break;
            case 2:
                cameraTarget[0] = relativePositionX;
                cameraTarget[1] = relativePositionY;
                cameraTarget[2] = relativePositionZ;
                angles = computeHeadingAndDistance((float) (int) cameraSettings[cameraGroup][cameraIndex][1], (float) (int) cameraSettings[cameraGroup][cameraIndex][2], (float) (int) cameraSettings[cameraGroup][cameraIndex][3], (float) (int) cameraTarget[0], (float) (int) cameraTarget[1], (float) (int) cameraTarget[2]);
                cameraPitch = angles[0];
                cameraYaw = angles[1];
                cameraDistance = angles[2];
                cameraTarget[0] = cameraSettings[cameraGroup][cameraIndex][1];
                cameraTarget[1] = cameraSettings[cameraGroup][cameraIndex][2];
                cameraTarget[2] = cameraSettings[cameraGroup][cameraIndex][3];
                break;
            default:
                break;
        }

        // A reset snaps the eased state to the new values, so the first frame does not ease from
        // stale ones.
        if (resetCamera) {
            smoothedTarget[0] = cameraTarget[0];
            smoothedTarget[1] = cameraTarget[1];
            smoothedTarget[2] = cameraTarget[2];
            prevPitch = cameraPitch;
            prevYaw = cameraYaw;
            prevDistance = cameraDistance;
            resetCamera = false;
        }

        // Each axis covers 1/smoothing of the remaining gap per frame. With smoothing 5, a
        // 100-unit gap closes by 20, then by 16.
        if (cameraTarget[0] != smoothedTarget[0]) {
            cameraTarget[0] = smoothedTarget[0] + (cameraTarget[0] - smoothedTarget[0]) / smoothing;
        }

        if (cameraTarget[1] != smoothedTarget[1]) {
            cameraTarget[1] = smoothedTarget[1] + (cameraTarget[1] - smoothedTarget[1]) / smoothing;
        }

        if (cameraTarget[2] != smoothedTarget[2]) {
            cameraTarget[2] = smoothedTarget[2] + (cameraTarget[2] - smoothedTarget[2]) / smoothing;
        }

        float deltaAngle;
        int direction;
        // Tracking overwrites the previous angles too, so the step limits below do not slow this
        // frame's turn.
        if (trackTarget) {
            angles = computeHeadingAndDistance((float) (int) cameraTarget[0], (float) (int) cameraTarget[1], (float) (int) cameraTarget[2], (float) (int) relativePositionX, (float) (int) relativePositionY, (float) (int) relativePositionZ);
            cameraPitch = angles[0];
            cameraYaw = angles[1];
            cameraDistance = angles[2];
            prevPitch = cameraPitch;
            prevYaw = cameraYaw;
            prevDistance = cameraDistance;
        }

        if (prevDistance != cameraDistance) {
            cameraDistance = prevDistance + (cameraDistance - prevDistance) / smoothing;
        }

        // turn the yaw towards its target by at most two steps per frame, the short way round
        if (prevYaw != cameraYaw) {
            deltaAngle = cameraYaw - prevYaw;
            direction = 0;
            // Direction 1 turns upward; it is chosen for a gap in (0, 180) or below -180. From 350
            // to 10 the gap is -340, so yaw rises by 5 (two steps) to 355. A gap of at most
            // yawStep is taken whole.
            if (deltaAngle < 0.0F) {
                deltaAngle = -deltaAngle;
                if (deltaAngle > 180.0F) {
                    direction = 1;
                }
            } else if (deltaAngle < 180.0F) {
                direction = 1;
            }

            if (!(deltaAngle <= yawStep)) {
                float adjustment = yawStep;
                if (deltaAngle > adjustment * 2.0F) {
                    adjustment *= 2.0F;
                }

                if (direction == 1) {
                    cameraYaw = prevYaw + adjustment;
                } else {
                    cameraYaw = prevYaw - adjustment;
                }

                if (cameraYaw >= 360.0F) {
                    cameraYaw -= 360.0F;
                } else if (cameraYaw < 0.0F) {
                    cameraYaw += 360.0F;
                }
            }
        }

        // Pitch uses the same limited step, but wraps above 359 rather than at 360.
        if (prevPitch != cameraPitch) {
            deltaAngle = cameraPitch - prevPitch;
            direction = 0;
            if (deltaAngle < 0.0F) {
                deltaAngle = -deltaAngle;
                if (deltaAngle > 180.0F) {
                    direction = 1;
                }
            } else if (deltaAngle < 180.0F) {
                direction = 1;
            }

            if (!(deltaAngle <= pitchStep)) {
                float adjustment = pitchStep;
                if (deltaAngle > adjustment * 2.0F) {
                    adjustment *= 2.0F;
                }

                if (direction == 1) {
                    cameraPitch = prevPitch + adjustment;
                } else {
                    cameraPitch = prevPitch - adjustment;
                }

                if (cameraPitch > 359.0F) {
                    cameraPitch -= 360.0F;
                } else if (cameraPitch < 0.0F) {
                    cameraPitch += 360.0F;
                }
            }
        }

        // The values reached this frame become the starting point for next frame's easing.
        smoothedTarget[0] = cameraTarget[0];
        smoothedTarget[1] = cameraTarget[1];
        smoothedTarget[2] = cameraTarget[2];
        prevDistance = cameraDistance;
        prevYaw = cameraYaw;
        prevPitch = cameraPitch;
        lastIndex = cameraIndex;
        previousGroup = cameraGroup;
    }

    private static void renderScene(Graphics graphics) {
        updateObjectPositions();
        updateCamera(trackedPosition[0], trackedPosition[1], trackedPosition[2]);
        // On the first frame of mode 32 the slot cursor is reset. The active slot follows
        // Game.settings[172], and the chosen slot's id and value are copied only when slotId
        // differs from the checked id.
        if (aimY == 32) {
            if (!gettingkey) {
                slotCursor = 0;
            }

            gettingkey = true;
            if (Game.settings[172] == 1) {
                activeSlot = 1;
                if (slotId != firstSlotCheckId) {
                    slotValue = firstSlotValue;
                    slotId = firstSlotId;
                    slotCursor = slotId;
                }
            } else {
                activeSlot = 2;
                if (slotId != secondSlotId) {
                    slotValue = secondSlotValue;
                    slotId = secondSlotId;
                    slotCursor = slotId;
                }
            }
        }

        // aimPower 2 skips drawing the scene and the markers.
        switch (aimPower) {
            case 2:
                break;
            default:
                RunDirect(graphics);
                float[] pos = new float[3];
                float[] screenPos = new float[4];

                // each marker has four entries: height level, value, packed grid position, unused
                for (int i = 0; i < markerCount; i += 4) {
                    // The grid position packs the column in the low byte and the row in the high
                    // byte, sign-extended by the shift. Multiplying by 655360 gives 16.16 fixed
                    // point at 10 per cell, and the factor 11 below makes 110 units per cell.
                    // Column 3 becomes 1966080, then 30.0, then 330 units.
                    int y2 = (markerData[i + 2] & 0xFF) * 655360;
                    int distance = (markerData[i + 2] >> 8) * 655360;
                    pos[0] = gridOrigin[0] + y2 / 65536.0F * 11.0F;
                    pos[1] = gridOrigin[1] - distance / 65536.0F * 11.0F;
                    // terrainHeight is scaled back from the same fixed point. Level 22 adds
                    // nothing, and each level below it raises the point by 10 units.
                    pos[2] = gridOrigin[2] + (terrainHeight(y2, distance) / 65536.0F + (22 - markerData[i + 0]) * 1) * 10.0F;
                    Game.graphics = graphics;
                    if (markerData[i + 1] >= 0) {
                        projectPoint(pos[0], pos[1], pos[2], screenPos);
                        int length;
                        // formatNumber fills numberChars and returns its length. The digits are
                        // shifted right one place to put '+' in front, so numberChars needs room
                        // for one more character.
                        for (int k = length = Game.formatNumber(markerData[i + 1], 3, 0); k > 0; k--) {
                            Game.numberChars[k] = Game.numberChars[k - 1];
                        }

                        Game.numberChars[0] = '+';
                        length++;
                        Game.drawChars((int) screenPos[0], (int) screenPos[1], 2, Game.numberChars, 0, length, 0, 33);
                    } else {
                        // Negative values are labels drawn 150 units higher. -1, -2 and anything
                        // below -5 are loaded texts; -3 to -5 are the countdown digits 3, 2, 1.
                        projectPoint(pos[0], pos[1], pos[2] + 150.0F, screenPos);
                        int length;
                        if (markerData[i + 1] == -1) {
                            length = Game.loadText(Game.textChars, 0, 37, 0);
                        } else if (markerData[i + 1] == -2) {
                            length = Game.loadText(Game.textChars, 0, 40, 0);
                        } else if (markerData[i + 1] == -3) {
                            length = 1;
                            Game.textChars[0] = '3';
                        } else if (markerData[i + 1] == -4) {
                            length = 1;
                            Game.textChars[0] = '2';
                        } else if (markerData[i + 1] == -5) {
                            length = 1;
                            Game.textChars[0] = '1';
                        } else {
                            length = Game.loadText(Game.textChars, 0, 44, 0);
                        }

                        Game.drawChars((int) screenPos[0], (int) screenPos[1], 2, Game.textChars, 0, length, 0, 33);
                    }
                }
                break;
        }

        frameCounter++;
        // This acts as a modulo only if frameMask is one less than a power of two; with 7, the
        // counter runs 0 to 7.
        frameCounter &= frameMask;
        // Three degrees per frame, so one turn takes 120 frames.
        spinAngle += 3.0F;
        if (spinAngle >= 360.0F) {
            spinAngle -= 360.0F;
        }

        // Each height swings between 25 and 125 around 75, and 36 degrees per frame gives a cycle
        // every 10 frames. The constant converts degrees to radians.
        for (int i = 0; i < 5; i++) {
            waveHeights[i] = 75.0F;
            waveHeights[i] += (float) Math.sin(wavePhases[i] * 0.01745328F) * 50.0F;
            wavePhases[i] += 36.0F;
            if (wavePhases[i] >= 360.0F) {
                wavePhases[i] -= 360.0F;
            }
        }
    }
}
