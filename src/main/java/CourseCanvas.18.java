import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CourseCanvas extends Canvas implements Runnable {
    private static byte[] aiBoardBytes;
    private static int aiCounterU;
    private static int aiCounterV;
    private static int aiCounterW;

    public static int aiCounterX;
    public static int aiPhase;
    public static int aiAwardsMapX;
    public static int aiMode;
    public static int aiAwardsState;

    public static int[] aiGameState;

    private static byte[] spaceBytes;
    private static short[] spaceShorts;
    private static int[] colorTable;
    private static int[] mazeState;
    private static int[] digState;
    private static byte[] digTiles;
    private static int screenLevel;
    private static int endCounter;
    private static int stadiumId;
    private static Image[] spriteSheets;
    private static byte[][] spriteSheetData;
    private static Image mazeSprites;
    private static byte[] mazeSpriteData;
    private static Image mazeImage;
    private static Graphics mazeGraphics;
    private static Image mazeFlashImage;
    private static Image digImage;
    private static Graphics digGraphics;
    private static Image digSprites;
    private static byte[] digSpriteData;
    private static int[] tileFrames;
    private static Image cliImage;
    private static byte[] cliData;
    private static Image clbImage;

    private static void paintSpaceGame(Graphics graphics) {
        int j = 0;
        int i = 0;
        if ((aiMode & 0x2800001e) != 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 16, 176, 176);
            int star = 0;
            for (int row = 0; row < 10; row++) {
                graphics.setColor(colorTable[1 + row]);
                int column = 0;
                while (column < 10) {
                    int starX = 0xff & spaceBytes[440 + star * 3 + 0];
                    int starY = 0xff & spaceBytes[440 + star * 3 + 1];
                    // a star is shown or hidden depending on its phase and the scroll offset
                    if (((0xff & spaceBytes[440 + star * 3 + 2]) + spaceBytes[439] >> 4 & 1) != 0) {
                        // The scrolled row wraps at 256 because the mask applies to the sum.
                        int scrolledY = starY + spaceBytes[439] & 0xff;
                        // Scales 0..255 onto the 176-pixel playfield; for example 128 becomes 88.
                        graphics.fillRect(0 + starX * 176 / 255, 16 + scrolledY * 176 / 255, 1, 1);
                    }
                    column++;
                    star++;
                }
            }
            for (int actor = 0; actor < spaceBytes[0]; actor++) {
                int shortBase = 28 + actor * 9;
                int byteBase = 169 + actor * 9;
                int phase = spaceBytes[byteBase + 2] % 10;
                int x = 0 + (spaceShorts[shortBase + 0] >> 4);
                int y = 16 + (spaceShorts[shortBase + 1] >> 4);
                byte angle = spaceBytes[byteBase + 4];
                byte kind = spaceBytes[byteBase + 0];
                byte state;
                if ((state = spaceBytes[byteBase + 1]) != 6) {
                    byte sheet;
                    int frame;
                    if (state == 0) {
                        sheet = kind;
                        frame = 0;
                        if (kind != 3) {
                            int animationStep = spaceShorts[17] * 5 / 15;
                            int frameBase = 0;
                            int wave;
                            // Folds 0..4 into 0,1,2,1,0. The decrement then gives -1,0,1,0,-1, so
                            // only the middle three steps pick frame 24 or 25; the ends keep frame
                            // 0.
                            if ((wave = (animationStep + phase) % 5) > 2) {
                                wave = 4 - wave;
                            }
                            if (--wave >= 0) {
                                frame = 0 + (24 + wave);
                            }
                        }
                    } else if (state == 5) {
                        sheet = 4;
                        frame = 5 + spaceShorts[shortBase + 6] * 3 / 10;
                    } else {
                        sheet = kind;
                        // For angles 0..127 this gives frames 0..23; for example, angle 64 gives
                        // frame 12.
                        frame = angle * 24 / 128;
                    }
                    ResourceLoader.drawSprite(graphics, spriteSheets[sheet], spriteSheetData[sheet], frame, x, y, 6, 20);
                }
            }
            // && binds tighter than ||, so a nonzero byte 30 alone is enough to draw this mark.
            if (spaceBytes[30] != 0 || spaceShorts[6] > 0 && (aiMode & 4) != 0) {
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(16776960);
                graphics.fillRect(0 + (spaceShorts[19] >> 4), 16 + (spaceShorts[20] >> 4) - 2, 1, 4);
            }
            int playerX = 0 + (spaceShorts[18] >> 4);
            int playerFrame = -1;
            if ((aiMode & 0x10) != 0) {
                playerFrame = 1 + spaceShorts[1] * 4 / 10;
            } else if ((aiMode & 4) != 0) {
                playerFrame = 0;
            }
            if (playerFrame >= 0) {
                ResourceLoader.drawSprite(graphics, spriteSheets[4], spriteSheetData[4], playerFrame, playerX, 177, 6, 20);
            }
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(16777215);
            for (int shot = 0; shot < spaceShorts[0]; shot++) {
                int shotBase = 298 + shot * 2;
                graphics.fillRect(0 + (spaceShorts[shotBase + 0] >> 4), 16 + (spaceShorts[shotBase + 1] >> 4) - 2, 1, 4);
            }
            // The bands and border are painted last so sprites crossing the playfield edge (y
            // 16..191) are cut off.
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 0, 208);
            graphics.fillRect(176, 0, 0, 208);
            graphics.fillRect(0, 0, 176, 16);
            graphics.fillRect(0, 192, 176, 16);
            graphics.setColor(222);
            // The border outlines the playfield one pixel outside its top edge.
            graphics.drawRect(-1, 15, 177, 177);
            return;
        }
        if ((aiMode & 0x80000000) != 0) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
        }
    }

    /**
     * Loading is split into steps so it can be spread over several calls. paintMaze needs both
     * step 0 and step 1.
     */
    private static void loadMazeResources(int step) throws IOException {
        switch (step) {
            case 0:
                {
                    mazeImage = Image.createImage(140, 155);
                    mazeGraphics = mazeImage.getGraphics();
                    Image image = ResourceLoader.loadImage("/pm.cat", 3);
                    mazeGraphics.drawImage(image, 0, 0, 20);
                    mazeFlashImage = ResourceLoader.buildImage(ResourceLoader.loadBytes("/pm.cat", 3),
                            ResourceLoader.loadBytes("/pm.cat", 4), 578, 0);
                    return;
                }
            case 1:
                mazeSprites = ResourceLoader.loadImage("/pm.cat", 1);
                mazeSpriteData = ResourceLoader.loadBytes("/pm.cat", 2);
                break;
            default:
                break;
        }
    }

    /**
     * Dropping both the image and its Graphics lets the offscreen buffer be collected. The maze
     * must be loaded again before painting.
     */
    private static void releaseMazeResources() {
        mazeSpriteData = null;
        mazeSprites = null;
        mazeFlashImage = null;
        mazeGraphics = null;
        mazeImage = null;
    }

    private static void paintMazeBackground(Graphics graphics) {
        // only cells whose state differs from the last drawn state are redrawn
        for (int column = 2; column < 30; column++) {
            int changed;
            // Column bit masks: index 160 holds the wanted cells and 272 the cells last drawn into
            // mazeImage. XOR leaves only the rows that changed.
            if ((changed = mazeState[160 + column] ^ mazeState[272 + column]) != 0) {
                for (int row = 0; row < 31; row++) {
                    if ((changed & 1 << row) != 0) {
                        // Columns 2..29 and rows 0..30 at 5 pixels each give 28 x 31 cells,
                        // exactly the 140 x 155 mazeImage.
                        int x = 5 * (column - 2);
                        int y = 5 * (row - 0);
                        int frame = 50;
                        if ((mazeState[160 + column] & 1 << row) != 0) {
                            frame++;
                            // Only the four cells at columns 3 and 28, rows 3 and 23, use the
                            // frame after the plain filled one.
                            if ((column == 3 || column == 28) && (row == 3 || row == 23)) {
                                frame++;
                            }
                            // Record the drawn state so the cell is not redrawn until the wanted
                            // mask changes again.
                            mazeState[272 + column] |= 1 << row;
                        } else {
                            mazeState[272 + column] &= ~(1 << row);
                        }
                        ResourceLoader.drawSprite(mazeGraphics, mazeSprites, mazeSpriteData, frame, x, y, 4, 20);
                    }
                }
            }
        }
        graphics.drawImage(mazeImage, 18, 26, 20);
    }

    private static void paintMaze(Graphics graphics) {
        // Flashing alternates every 7 counts of mazeState[23]. While the flash image shows, the
        // drawn masks are left untouched, so the cache stays valid.
        if ((aiMode & 0x40) != 0 && mazeState[23] / 7 % 2 == 1) {
            graphics.drawImage(mazeFlashImage, 18, 26, 20);
        } else {
            paintMazeBackground(graphics);
        }
        // pairs of (actor index, frame) are collected from index 304 on, then drawn
        int listEnd = 304;
        if ((aiMode & 0x8000001) != 0) {
            // Records are 13 ints long, and mazeState[41] is an end index, not a count.
            int item = 197;
            while (item < mazeState[41]) {
                mazeState[listEnd + 0] = item;
                if (mazeState[item + 11] == 2) {
                    mazeState[listEnd + 1] = 57;
                }
                item += 13;
                listEnd += 2;
            }
        }
        if ((aiMode & 0x8000031) != 0) {
            int actor = 0;
            int actorBase = 64;
            while (actor < mazeState[12]) {
                mazeState[listEnd + 0] = actorBase;
                if (mazeState[actorBase + 12] == 5) {
                    // Below 45 the frame alternates every 5 counts (timer * 3 / 15 is timer / 5).
                    if (mazeState[actorBase + 15] < 45 && (mazeState[actorBase + 15] * 3 / 15 & 1) == 0) {
                        mazeState[listEnd + 1] = 55;
                    } else {
                        mazeState[listEnd + 1] = 53;
                    }
                    // Adds 1 for counts 4..6, 11..13 and so on, giving a two-frame cycle about
                    // every 7 counts.
                    mazeState[listEnd + 1] += mazeState[actorBase + 2] * 2 / 7 % 2;
                } else {
                    // Frame is 14 + 8 per state value, plus 2 per direction value, plus the
                    // alternating bit.
                    mazeState[listEnd + 1] = 14 + 8 * mazeState[actorBase + 12];
                    mazeState[listEnd + 1] += mazeState[actorBase + 5] * 2;
                    mazeState[listEnd + 1] += mazeState[actorBase + 2] * 2 / 7 % 2;
                }
                actor++;
                actorBase += 16;
                listEnd += 2;
            }
        }
        if ((aiMode & 0x8000031) != 0) {
            mazeState[listEnd + 0] = 51;
            if ((mazeState[61] & 5) != 0) {
                mazeState[listEnd + 1] = 0;
                int step;
                if ((step = mazeState[53] & 3) > 0) {
                    // A step of 1 or 3 adds 1 and a step of 2 adds 2; a step of 0 leaves frame 0.
                    mazeState[listEnd + 1] += 2 - (step & 1);
                    mazeState[listEnd + 1] += mazeState[56] * 2;
                }
            } else {
                mazeState[listEnd + 1] = 2 + mazeState[56] * 2;
            }
            listEnd += 2;
        } else if (aiMode == 4) {
            mazeState[listEnd + 0] = 51;
            mazeState[listEnd + 1] = 9;
            // One frame per 9 counts; for example, count 45 gives frame 14.
            mazeState[listEnd + 1] += mazeState[23] * 5 / 45;
            listEnd += 2;
        }
        for (int entry = 304; entry < listEnd; entry += 2) {
            int actorIndex = mazeState[entry + 0];
            // Positions are 256 units per cell and 5 pixels per cell. Subtracting 512 skips the
            // two hidden columns, matching column - 2 in the background. For example, x 768 gives
            // 18 + 5 = 23.
            int x = 18 + ((mazeState[actorIndex + 0] - 512) * 5 >> 8);
            int y = 26 + ((mazeState[actorIndex + 1] - 0) * 5 >> 8);
            int frame = mazeState[entry + 1];
            ResourceLoader.drawSprite(graphics, mazeSprites, mazeSpriteData, frame, x, y, 4, 3);
        }
        maskOutside(graphics, 18, 26, 140, 155);
    }

    // blacks out the screen around the given rectangle
    private static void maskOutside(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, y);
        // For the maze rectangle this leaves the bottom band from y 181, 27 pixels tall, and the
        // right band from x 158, 18 pixels wide.
        graphics.fillRect(0, y + height, 176, 208 - (y + height));
        graphics.fillRect(0, y, x, height);
        graphics.fillRect(x + width, y, 176 - (x + width), height);
    }

    private static void loadDigResources(int step) throws IOException {
        switch (step) {
            case 0:
                // 20 columns by 21 rows of 8-pixel cells. It is drawn at (8, 20), so it ends at y
                // 188, where the bottom black band starts.
                digImage = Image.createImage(160, 168);
                digGraphics = digImage.getGraphics();
                return;
            case 1:
                digSprites = ResourceLoader.loadImage("/dd.cat", 0);
                digSpriteData = ResourceLoader.loadBytes("/dd.cat", 1);
                return;
            // Step 2 draws into digGraphics with digSprites, so steps 0 and 1 must have run first.
            case 2:
                {
                    int currentColor = 0;
                    for (int row = 0; row < 21; row++) {
                        // each soil layer starts with its own background and speck color
                        if (row == 0) {
                            digGraphics.setClip(0, 0, 160, 168);
                            digGraphics.setColor(170);
                            digGraphics.fillRect(0, 0, 160, 16);
                            currentColor = 16758784;
                            digGraphics.setColor(currentColor);
                        } else if (row == 2) {
                            digGraphics.setClip(0, 0, 160, 168);
                            digGraphics.setColor(16758784);
                            digGraphics.fillRect(0, row * 8, 160, 32);
                            currentColor = 14408448;
                            digGraphics.setColor(currentColor);
                        } else if (row == 6) {
                            digGraphics.setClip(0, 0, 160, 168);
                            digGraphics.setColor(14575616);
                            digGraphics.fillRect(0, row * 8, 160, 40);
                            currentColor = 16758784;
                            digGraphics.setColor(currentColor);
                        } else if (row == 11) {
                            digGraphics.setClip(0, 0, 160, 168);
                            digGraphics.setColor(12067072);
                            digGraphics.fillRect(0, row * 8, 160, 48);
                            currentColor = 14575616;
                            digGraphics.setColor(currentColor);
                        } else if (row == 17) {
                            digGraphics.setClip(0, 0, 160, 168);
                            digGraphics.setColor(9895936);
                            digGraphics.fillRect(0, row * 8, 160, 32);
                            currentColor = 12067072;
                            digGraphics.setColor(currentColor);
                        }
                        for (int column = 0; column < 20; column++) {
                            int x = column * 8;
                            int y = row * 8;
                            // Row 1 gets only a strip along its lower edge, in the color set at
                            // row 0.
                            if (row == 1) {
                                digGraphics.fillRect(x, y + 7, 8, 1);
                                digGraphics.fillRect(x + 1, y + 6, 2, 1);
                                digGraphics.fillRect(x + 5, y + 6, 2, 1);
                            } else if (row >= 2) {
                                digGraphics.setClip(0, 0, 160, 168);
                                // Five fixed one-pixel specks per cell are drawn before the tile,
                                // so a tile sprite covers them.
                                digGraphics.fillRect(x + 1, y, 1, 1);
                                digGraphics.fillRect(x + 6, y + 2, 1, 1);
                                digGraphics.fillRect(x, y + 4, 1, 1);
                                digGraphics.fillRect(x + 3, y + 4, 1, 1);
                                digGraphics.fillRect(x + 5, y + 7, 1, 1);
                                // Only cells whose low three bits are zero are drawn here; the
                                // type sits in bits 3..7.
                                if ((digTiles[column + 20 * row] & 7) == 0) {
                                    int tileType = digTiles[column + 20 * row] >> 3 & 0x1f;
                                    int frame;
                                    if ((frame = tileFrames[tileType]) != -1) {
                                        ResourceLoader.drawSprite(digGraphics, digSprites, digSpriteData, frame, x, y, 6, 20);
                                    } else {
                                        digGraphics.setClip(0, 0, 176, 208);
                                        if (row < 2) {
                                            digGraphics.setColor(170);
                                        } else {
                                            digGraphics.setColor(0);
                                        }
                                        digGraphics.fillRect(x, y, 8, 8);
                                        // The fill changed the color, so the layer's speck color
                                        // is restored for the next cells.
                                        digGraphics.setColor(currentColor);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Painting the dig game after this requires running load steps 0..2 again.
     */
    private static void releaseDigResources() {
        digSpriteData = null;
        digSprites = null;
        digGraphics = null;
        digImage = null;
    }

    private static void paintDigGame(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(170);
        // Surrounds the 160 x 168 image at (8, 20): colored top band, black sides and bottom.
        graphics.fillRect(8, 0, 160, 20);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 8, 208);
        graphics.fillRect(168, 0, 8, 208);
        graphics.fillRect(8, 188, 160, 20);
        paintDigTiles(graphics);
        // pairs of (object index, frame) are collected from index 263 on, then drawn
        int listEnd = 263;
        // Item records are 9 ints long, and digState[3] is an end index. Flag 0x10 leaves an item
        // out.
        for (int item = 148; item < digState[3]; item += 9) {
            int itemFlags;
            if (((itemFlags = digState[item + 6]) & 0x10) == 0) {
                digState[listEnd + 0] = item;
                if ((itemFlags & 0x400) != 0) {
                    digState[listEnd + 1] = 94 + digState[item + 2] * 2 / 5 % 2;
                } else if ((itemFlags & 0x800) != 0) {
                    digState[listEnd + 1] = 96 + digState[item + 2] * 2 / 15;
                } else {
                    digState[listEnd + 1] = 94;
                }
                listEnd += 2;
            }
        }
        int enemy = 0;
        int enemyBase = 80;
        // Enemy records are 13 ints long from index 80, and digState[2] is a count. State 16 is
        // skipped.
        while (enemy < digState[2]) {
            int enemyState;
            if ((enemyState = digState[enemyBase + 6]) != 16) {
                digState[listEnd + 0] = enemyBase;
                if (enemyState == 4194304) {
                    digState[listEnd + 1] = 68;
                    // The shift and & bind after the arithmetic, so this is (4 * count / 7) & 1.
                    digState[listEnd + 1] += 4 * digState[enemyBase + 2] / 7 & 1;
                    digState[listEnd + 1] += 2 * (digState[enemyBase + 3] >> 1);
                } else if (enemyState == 32768) {
                    digState[listEnd + 1] = 68;
                    digState[listEnd + 1] += 2 * (digState[enemyBase + 3] >> 1);
                    // This state adds a second entry for the same enemy, so the list grows by two
                    // pairs.
                    listEnd += 2;
                    digState[listEnd + 0] = enemyBase;
                    digState[listEnd + 1] = 71 + digState[enemyBase + 11];
                    digState[listEnd + 1] += 3 * (digState[enemyBase + 3] >> 1);
                } else {
                    if (digState[enemyBase + 7] == 2) {
                        digState[listEnd + 1] = 78;
                    } else {
                        digState[listEnd + 1] = 52;
                    }
                    if ((digState[enemyBase + 6] & 0x1000) != 0) {
                        digState[listEnd + 1] += 14 + ((digState[enemyBase + 2] << 1) / 3 & 1);
                    } else {
                        if (digState[enemyBase + 6] == 256) {
                            digState[listEnd + 1] += 3 + digState[enemyBase + 10] - 1;
                        } else if ((enemyState & 0x4100000) != 0) {
                            digState[listEnd + 1] += 2;
                        } else if (enemyState == 33554432) {
                            digState[listEnd + 1] += 6;
                        } else {
                            // The sum of x and y crossing each 256 units, one cell, toggles the
                            // frame.
                            digState[listEnd + 1] += digState[enemyBase + 0] + digState[enemyBase + 1] >> 8 & 1;
                        }
                        digState[listEnd + 1] += 7 * (digState[enemyBase + 3] >> 1);
                    }
                }
                listEnd += 2;
            }
            enemy++;
            enemyBase += 13;
        }
        // Rock records are 10 ints long, and digState[6] is an end index.
        for (int rock = 202; rock < digState[6]; rock += 10) {
            if ((digState[rock + 6] & 0x10) == 0) {
                digState[listEnd + 0] = rock;
                digState[listEnd + 1] = 98 + digState[rock + 9];
                listEnd += 2;
            }
        }
        if (aiMode != 536870912 || aiGameState[7] == 1) {
            digState[listEnd + 0] = 65;
            if (digState[71] != 16) {
                if ((digState[71] & 0x40001) != 0) {
                    if (digState[76] != 0) {
                        digState[listEnd + 1] = 0;
                    } else {
                        digState[listEnd + 1] = 4;
                    }
                    // Toggles every 64 units of x + y, which is 2 pixels.
                    digState[listEnd + 1] += digState[65] + digState[66] >> 6 & 1;
                } else if ((digState[71] & 0x10000) != 0) {
                    digState[listEnd + 1] = 6;
                } else if ((digState[71] & 0x80000) != 0) {
                    digState[listEnd + 1] = 2;
                } else if ((digState[71] & 0x40) != 0) {
                    digState[listEnd + 1] = 3;
                } else if (digState[71] == 131072) {
                    // One frame per 30 / 4 counts; for example, count 30 gives frame 13.
                    digState[listEnd + 1] = 9 + 4 * digState[67] / 30;
                } else if ((digState[71] & 0x4100000) != 0) {
                    digState[listEnd + 1] = 8;
                } else {
                    digState[listEnd + 1] = 4;
                }
                // Each value of digState[68] selects its own block of 13 frames.
                digState[listEnd + 1] += 13 * digState[68];
                listEnd += 2;
            }
        }
        if (digState[258] != 16) {
            int direction = digState[68];
            int startX = digState[261];
            int startY = digState[262];
            int endX = digState[252];
            int endY = digState[253];
            // The tip uses frame 105 + direction; after the first pass the frame switches to 101 +
            // direction for the rest of the line.
            int frame = direction + 101 + 4;
            // One segment per 512 units of Manhattan distance between start and tip. The sum is
            // taken before the shift. For example, dx 1024 and dy 0 give 2, so three sprites are
            // drawn (segments 0, 1 and 2).
            int segments = Math.abs(endX - startX) + (endY - startY > 0 ? endY - startY : -(endY - startY)) >> 9;
            // the first segment drawn is the tip, the rest are the line back towards the start
            for (int segment = 0; segment <= segments; segment++) {
                // Each segment steps back from the tip by the direction table entry scaled to 512
                // units. Positions use 256 units per 8-pixel cell, so each step is 16 pixels.
                int x = ((endX - segment * (digState[28 + direction] << 9)) * 8 >> 8) + 8;
                int y = ((endY - segment * (digState[27 + direction] << 9)) * 8 >> 8) + 20;
                ResourceLoader.drawSprite(graphics, digSprites, digSpriteData, frame, x, y, 6, 20);
                frame = 101 + direction;
            }
        }
        for (int entry = 263; entry < listEnd; entry += 2) {
            int objectIndex = digState[entry + 0];
            int frame = digState[entry + 1];
            // 256 units per 8-pixel cell, offset by the image position (8, 20).
            int x = (digState[objectIndex + 0] * 8 >> 8) + 8;
            int y = (digState[objectIndex + 1] * 8 >> 8) + 20;
            ResourceLoader.drawSprite(graphics, digSprites, digSpriteData, frame, x, y, 6, 20);
        }
    }

    private static void paintDigTiles(Graphics graphics) {
        // each column keeps a bit mask of rows that need redrawing
        for (int column = 0; column < 20; column++) {
            if (digState[232 + column] != 0) {
                for (int row = 0; row < 21; row++) {
                    if ((digState[232 + column] >> row & 1) != 0) {
                        // The bit is cleared first, so each marked cell is redrawn once.
                        digState[232 + column] &= ~(1 << row);
                        int tileType = digTiles[column + 20 * row] >> 3 & 0x1f;
                        int x = column * 8;
                        int y = row * 8;
                        // Types 0 and 1 are cleared to the background instead of drawn.
                        if ((tileType & 0x1e) != 0) {
                            int frame;
                            if ((frame = tileFrames[tileType]) != -1 && row >= 2) {
                                ResourceLoader.drawSprite(digGraphics, digSprites, digSpriteData, frame, x, y, 6, 20);
                            }
                        } else {
                            digGraphics.setClip(0, 0, 176, 208);
                            if (row < 2) {
                                digGraphics.setColor(170);
                            } else {
                                digGraphics.setColor(0);
                            }
                            digGraphics.fillRect(x, y, 8, 8);
                        }
                    }
                }
            }
        }
        graphics.drawImage(digImage, 8, 20, 20);
    }

    private static void loadCliResources(int step) throws IOException {
        switch (step) {
            case 0:
                cliImage = Image.createImage("/cli.png");
                cliData = ResourceLoader.loadCachedBytes("/cli.bin", 276);
                return;
            case 1:
                clbImage = Image.createImage("/clb.png");
                break;
            default:
                break;
        }
    }

    private static void releaseCliResources() {
        cliData = null;
        cliImage = null;
        clbImage = null;
    }
}
