import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CourseCanvas extends Canvas implements Runnable {
    private static byte[] levelData;
    private static int keyBits;
    private static int lastKeyBits;
    private static int flagBits;
    private static int counterS;
    private static int counterT;
    private static int counterU;
    public static int phase;
    private static int currentTick;
    public static int frameTime2;
    public static int gameMode;
    public static int cursorX3;
    public static int cursorY2;
    public static int[] counters;
    public static int[] gameState;
    public static int[][] holeRecords;
    private static Image windSprites;
    private static byte[] windFrames;
    private static Image[] images;
    private static byte[][] collisionMap;
    private static int counter;
    public static int status;
    private static int[][] levelHashes;
    private static int[] progressData;
    private static int[] dotData;
    private static int dotDataLength;
    private static int cursorX;
    private static int cursorX2;
    public static int upperLimit = 63488;
    public static int progressLimit = 5120;
    public static int baseValue = 110;
    public static int frameCounter;
    private static byte[] boardBytes;
    private static short[] entityShorts;
    private static String gxCatalogPath = "/gx.cat";
    private static int[] holeData2;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static Image[] clubImages;
    private static byte[][] clubFrames;
    private static Image dotSheet;
    private static byte[] dotMasks;
    private static Image blockImage;
    private static byte[] blockMasks;
    private static Image hudSprites;
    private static byte[] hudFrames;
    private static Image hudBackground;
    private static Image parImage;
    private static byte[] parBytes;
    private static Image stageImage;
    private static Image titleBackImage;
    private static byte[] titleBytes;
    private static int titleOffsetA;
    private static int titleOffsetB;
    private static int titleOffsetC;
    private static int titleOffsetD;
    public static boolean debugOn;
    private static Image helpImage;
    private static int helpOffsetA;
    private static int helpOffsetB;

    private static void drawHudPanel(Graphics g) {
        int y;
        int x;
        if ((cursorX3 & 0x6c000ffe) != 0) {
            g.setClip(0, 0, 176, 208);
            g.drawImage(hudBackground, 0, 0, 20);
            // holeData2[14] is a signed 16-bit position mapped onto the 176-pixel width: -32768
            // gives 0, 0 gives 88, 32767 gives 175.
            x = ((holeData2[14] + 32768) * 176) >> 16;
            // Step back in 35-pixel tiles until x is at or left of the edge, so the scrolling row
            // below always covers the full width.
            while (x > 0) {
                x -= 35;
            }
            while (x < 176) {
                ResourceLoader.drawFrame(g, hudSprites, hudFrames, 1, x, 170, 6, 20);
                x += 35;
            }
            x = 0;
            while (x < 176) {
                ResourceLoader.drawFrame(g, hudSprites, hudFrames, 0, x, 42, 6, 20);
                x += 35;
            }
            x = ((holeData2[18] + 32768) * 176) >> 16;
            ResourceLoader.drawFrame(g, hudSprites, hudFrames, 3, x, 42, 6, 20);
            int top = (holeData2[19] * 208) >> 16;
            ResourceLoader.drawFrame(g, hudSprites, hudFrames, 5, x, top, 6, 20);
            // Start the column 56 pixels above the player and stack frame 4 upward in 20-pixel
            // steps while it stays below the top row at 42.
            y = (((holeData2[19] * 208) >> 16) - 36) - 20;
            while (y > 42) {
                ResourceLoader.drawFrame(g, hudSprites, hudFrames, 4, x, y, 6, 20);
                y -= 20;
            }
            // The last segment can reach above y 42, so it is drawn with a clip that starts at y
            // 42.
            ResourceLoader.drawFrameClipped(g, hudSprites, hudFrames, 4, x, y, 6, 20, 0, 42, 176, y + 20);
            int playerY = (holeData2[19] * 208) >> 16;
            int pose;
            if (cursorX3 == 16) {
                pose = 11;
            } else if (cursorX3 == 32) {
                pose = 14;
            } else if ((cursorX3 & 576) != 0) {
                pose = 11;
            } else if (cursorX3 == 128) {
                pose = 11;
            } else {
                pose = 8;
            }
            ResourceLoader.drawFrame(g, hudSprites, hudFrames, pose, x, playerY, 6, 20);
            ResourceLoader.drawFrame(g, hudSprites, hudFrames, pose + 1, x, playerY, 6, 20);
            // This overlay sits between pose+1 and pose+2, so moving it after line 125 would draw
            // it over the top layer.
            if ((cursorX3 & 576) != 0) {
                if ((holeData2[2] & 128) == 0) {
                    ResourceLoader.drawFrame(g, hudSprites, hudFrames, (2 * holeData2[23]) + 17 + 1, x, playerY, 6, 20);
                } else {
                    ResourceLoader.drawFrame(g, hudSprites, hudFrames, 30, x, playerY, 6, 20);
                }
            } else if (cursorX3 == 128) {
                // Frame 43 plus three fifths of holeData2[1]; for example 5 gives frame 46.
                ResourceLoader.drawFrame(g, hudSprites, hudFrames, 43 + ((holeData2[1] * 3) / 5), x, playerY, 6, 20);
            }
            ResourceLoader.drawFrame(g, hudSprites, hudFrames, pose + 2, x, playerY, 6, 20);
            // objects are stored as groups of six values starting at index 24
            int index = 24;
            // holeData2[5] is the exclusive end index of the records. Flag bit 1 wins over bit 8,
            // and a record with neither bit is skipped.
            while (index < holeData2[5]) {
                if ((holeData2[index + 4] & 1) != 0) {
                    int objectX = ((holeData2[index + 0] + 32768) * 176) >> 16;
                    int objectY = (holeData2[index + 1] * 208) >> 16;
                    ResourceLoader.drawFrame(g, hudSprites, hudFrames, 7, objectX, objectY, 6, 20);
                    ResourceLoader.drawFrame(g, hudSprites, hudFrames, (holeData2[index + 3] * 2) + 17, objectX, objectY, 6, 20);
                } else {
                    if ((holeData2[index + 4] & 8) != 0) {
                        int objectX = ((holeData2[index + 0] + 32768) * 176) >> 16;
                        int objectY = (holeData2[index + 1] * 208) >> 16;
                        ResourceLoader.drawFrame(g, hudSprites, hudFrames, 7, objectX, objectY, 6, 20);
                        int frame;
                        if (((holeData2[index + 5] >> 9) & 1) == 0) {
                            frame = 29;
                        } else {
                            frame = 41;
                        }
                        ResourceLoader.drawFrame(g, hudSprites, hudFrames, frame, objectX, objectY, 6, 20);
                    }
                }
                index += 6;
            }
        }
    }

    private static void loadModeResources(int step) throws IOException {
        if (gameMode == 1) {
            loadPlayResources(step);
        } else if (step == 0) {
            switch (gameMode) {
                case 2:
                    stageImage = ResourceLoader.loadPackedImage(gxCatalogPath, 8);
                    break;
                case 4:
                    stageImage = ResourceLoader.loadPackedImage("/pm.cat", 5);
                    break;
                case 8:
                    stageImage = ResourceLoader.loadPackedImage("/dd.cat", 3);
                    break;
                case 16:
                    stageImage = Image.createImage("/clt.png");
                    break;
                default:
                    break;
            }
        }
        // Step 3 also runs when gameMode is 1, because this check sits outside the mode branch.
        if (step == 3) {
            parImage = Image.createImage("/mico.png");
            parBytes = ResourceLoader.loadBytes("/mico.bin", 24);
        }
    }

    private static void unloadModeResources() {
        unloadPlayResources();
        stageImage = null;
        parBytes = null;
        parImage = null;
    }

    private static void drawPhaseScreen(Graphics g) {
        if (gameMode == 1) {
            drawPlayScreen(g);
            return;
        }
        // Mask 30 covers modes 2, 4, 8 and 16; mode 1 is handled above.
        if ((gameMode & 30) != 0) {
            if (cursorX3 == -2147483648) {
                g.setClip(0, 0, 176, 208);
                // vertical gradient fading to black in 20 bands
                int top = 0;
                int band = 1;
                while (band <= 20) {
                    // Band 1 is red 54, blue 109, and band 20 is pure black. The green term is
                    // always 0.
                    int color = ((57 * (20 - band)) / 20) << 16 | ((0 * (20 - band)) / 20) << 8 | ((115 * (20 - band)) / 20);
                    g.setColor(color);
                    // Heights come from cumulative band edges, so rounding never leaves a gap:
                    // 208/20 is 10.4, and the bands come out 10, 10, 11 and so on, totalling
                    // exactly 208.
                    int height = ((208 * band) / 20) - top;
                    g.fillRect(0, top, 176, height);
                    top += height;
                    band++;
                }
                Hud.redraw = 1;
                Hud.draw(g, cursorY2 > 15);
                if (phase == 8) {
                    g.setClip(0, 0, 176, 208);
                    // Anchor 3 centres the stage image on the layout point.
                    g.drawImage(stageImage, Hud.layout[200], Hud.layout[201], 3);
                    if (gameMode == 4) {
                        drawClubIcons(g);
                    } else if (gameMode == 2) {
                        drawStrokeCount(g);
                    } else if (gameMode == 8) {
                        drawTabIcons(g);
                    } else if (gameMode == 16) {
                        drawAchievements(g);
                    }
                }
            } else {
                if (gameMode == 4) {
                    drawClubIcons(g);
                } else if (gameMode == 2) {
                    drawStrokeCount(g);
                } else if (gameMode == 8) {
                    drawTabIcons(g);
                } else if (gameMode == 16) {
                    drawAchievements(g);
                }
                drawStatusBars(g);
            }
        }
    }

    private static void drawStatusBars(Graphics g) {
        // Mask covers bits 31 and 29 of cursorX3.
        if ((cursorX3 & -1610612736) != 0) {
            Hud.redraw = 1;
            int elapsed = gameState[9] == 0 ? cursorY2 - 30 : cursorY2 - 45;
            if (elapsed > 0) {
                // blink flips roughly every 7.5 ticks: elapsed 0..7 gives 0, and 8..14 gives 1.
                int blink = (elapsed * 2) / 15;
                if ((blink & 1) == 0) {
                    Hud.layout[4] = 1;
                } else {
                    Hud.layout[4] = 0;
                }
                // layout[5] follows the blink only while values[188] is nonzero.
                if (Hud.values[188] != 0) {
                    Hud.layout[5] = Hud.layout[4];
                }
            }
            Hud.draw(g, cursorY2 > 15);
        }
        if (cursorX3 == 134217728) {
            // Visible for 7 ticks, hidden for 7.
            int blink = cursorY2 / 7;
            if ((blink & 1) == 0) {
                Hud.drawText(g, 88, 117, 1, 0, 18, 0, 33);
            }
        }
        if ((gameState[32] & 1) != 0 && cursorX3 != -2147483648) {
            int length = Hud.formatNumber(gameState[8], 4, 1);
            Hud.drawChars(88, 0, 1, Hud.textBuffer, 0, length, 0, 17);
        }
        if ((gameState[32] & 2) != 0 && (cursorX3 & -1610612736) == 0) {
            g.setClip(0, 0, 176, 208);
            // counters[3] must not be zero. For example, 4 of 8 fills 88 pixels green, and the
            // rest is drawn red.
            int barWidth = (counters[4] * 176) / counters[3];
            g.setColor(11534336);
            g.fillRect(barWidth + 0, 194, 176 - barWidth, 5);
            g.setColor(65280);
            g.fillRect(0, 194, barWidth, 5);
            g.setColor(16777215);
            g.drawRoundRect(0, 193, 175, 6, 2, 2);
        }
        if (phase != 9 && (cursorX3 & 536870912) == 0) {
            ResourceLoader.drawFrame(g, parImage, parBytes, 2, 176, 208, 6, 20);
        }
    }

    private static void drawSoftKeys(Graphics g) {
        if (cursorX2 == 2) {
            ResourceLoader.drawFrame(g, parImage, parBytes, 3, 176, 208, 6, 20);
        } else {
            ResourceLoader.drawFrame(g, parImage, parBytes, 1, 176, 208, 6, 20);
        }
        // Mask 4099 covers bits 0, 1 and 12.
        if ((cursorX2 & 4099) != 0) {
            ResourceLoader.drawFrame(g, parImage, parBytes, 0, 0, 208, 6, 20);
        }
    }

    private static void drawMenuItems(Graphics g, int kind, int item) {
        if (kind == 1) {
            if (item == 5) {
                g.setClip(Hud.layout[200], Hud.layout[201], Hud.layout[202], Hud.layout[203]);
                // layout[237] maps 800 units onto a full 0..4095 turn, wrapping every 800; 400
                // gives 2048, which is frame 2 in drawShadowSprite.
                drawShadowSprite(g, Hud.layout[204], Hud.layout[205], Hud.layout[2], 4095 & ((Hud.layout[237] << 12) / 800), false, true);
            }
            if (item == 15) {
                g.setClip(Hud.layout[200], Hud.layout[201], Hud.layout[202], Hud.layout[203]);
                int width = 44;
                drawShadowSprite(g, Hud.layout[204], Hud.layout[205], Hud.values[150], Hud.layout[210], false, true);
                // A second sprite is present unless values[151] is -1, and it widens the trail
                // from 44 to 70.
                if (Hud.values[151] != -1) {
                    drawShadowSprite(g, Hud.layout[206], Hud.layout[207], Hud.values[151], Hud.layout[210], true, true);
                    width = 70;
                }
                drawDotTrail(g, Hud.layout[200] + (Hud.layout[202] >> 1), Hud.layout[205], width, 69);
            }
        }
        if (Hud.values[190] != 0) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, Hud.layout[200] + 1, 176, Hud.layout[201] - 2);
            drawWindIndicator(g, Hud.layout[202]);
        }
    }

    private static void drawWindIndicator(Graphics g, int y) {
        int elapsed = currentTick - counter;
        // Example: 2000 ms elapsed gives cycle 1024, a quarter of the way across.
        int cycle = ((elapsed << 12) / 8000) & 4095;
        // Four walk frames, each shown for 200 ms. flapFrame is always 0, so only facing picks
        // frames 8/9 and 10/11.
        int walkFrame = ((elapsed * 4) / 800) % 4;
        int flapFrame = ((elapsed * 1) / 500) % 1;
        int facing = 1;
        // second half of the cycle walks back the other way
        if (cycle >= 2048) {
            cycle = 4096 - cycle;
            facing = 0;
        }
        // cycle is a triangle wave over 8000 ms. x runs from -30 to 206, so the walker starts and
        // ends off both edges of the 176-pixel screen.
        int x = ((cycle * 236) >> 11) - 30;
        ResourceLoader.drawFrame(g, windSprites, windFrames, 0 + walkFrame + (facing * 4), x - 20, y, 6, 0);
        ResourceLoader.drawFrame(g, windSprites, windFrames, 8 + flapFrame + (facing * 1), x + 10, y, 6, 0);
        ResourceLoader.drawFrame(g, windSprites, windFrames, 10 + flapFrame + (facing * 1), x + 20, y, 6, 0);
    }

    private static void drawDotTrail(Graphics g, int x, int y, int width, int height) {
        g.setClip(0, 0, 176, 208);
        int index = 0;
        while (index < dotDataLength) {
            g.setColor(dotData[index + 6]);
            // Each record is 7 ints: [0] is the x fraction and [2] the upward y fraction, both out
            // of 65536, and [6] is the colour. dotDataLength counts ints, not records. For
            // example, [0] of 32768 with width 44 lands 22 pixels right of x.
            g.fillRect(x + ((dotData[index + 0] * width) >> 16), y - ((dotData[index + 2] * height) >> 16), 2, 2);
            index += 7;
        }
    }

    private static void drawShadowSprite(Graphics g, int x, int y, int sprite, int rotation, boolean second, boolean visible) {
        // rotation 0..4095 selects one of four frames in 1024-wide steps.
        int frame = rotation >> 10;
        g.setColor(2294607);
        // The shadow ellipse is drawn even when visible is false; second always uses sprite slot
        // 4.
        g.fillArc((x - 13), (y - 6) - 7, 26, 13, 0, 360);
        if (visible) {
            if (second) {
                sprite = 4;
            }
            ResourceLoader.drawFrame(g, images[sprite], collisionMap[sprite], frame, x, y, 6, 20);
        }
    }

    private static void loadPlayResources(int step) throws IOException {
        switch (step) {
            case 0:
                titleBackImage = Image.createImage("/gfhd.png");
                titleBytes = ResourceLoader.loadBytes("/gfhd.bin", 48);
                return;
            // Step 1 reads titleBytes, so step 0 must run first. For example, left 10 and byte 12
            // of 16 give space 96, titleOffsetB 112, and titleOffsetD 124 plus byte 16.
            case 1: {
                titleOffsetA = 4 + titleBytes[23];
                byte left = titleBytes[18];
                int space = 122 - left - titleBytes[12];
                titleOffsetC = ((3 * space) >> 3) + titleBytes[22];
                titleOffsetB = left + ((4 * space) >> 3) + 54;
                titleOffsetD = ((5 * space) >> 3) + left + 54;
                titleOffsetD += titleBytes[16];
                break;
            }
            default:
                break;
        }
    }

    private static void unloadPlayResources() {
        titleBytes = null;
        titleBackImage = null;
    }

    private static void drawPlayScreen(Graphics g) {
        debugOn = false;
        if ((cursorX & 0x38048) != 0) {
            // State 32768 always forces a full redraw.
            if (cursorX == 32768) {
                Hud.redraw = 1;
            }
            boolean deselectAll = Hud.redraw > 0;
            Hud.draw(g, true);
            if (deselectAll) {
                if (cursorX == 32768) {
                }
            }
        } else {
            if (cursorX2 == 2) {
                drawProgressBar(g);
            } else if (phase != 9 && (cursorX2 & 266241) != 0) {
                ResourceLoader.drawFrame(g, titleBackImage, titleBytes, 4, 0, titleOffsetA, 6, 20);
                ResourceLoader.drawFrame(g, titleBackImage, titleBytes, 5, 176, titleOffsetA, 6, 20);
                ResourceLoader.drawFrame(g, titleBackImage, titleBytes, 6, 0, 208, 6, 20);
                ResourceLoader.drawFrame(g, titleBackImage, titleBytes, 7, 176, 208, 6, 20);
            }
            int hole = gameState[34];
            // Interpolates from gameState[26] to gameState[11] over 22 steps of gameState[25]; for
            // example 100 to 200 at step 11 gives 150, and step 22 gives exactly 200.
            int value = gameState[26] + (gameState[11] - gameState[26]) * gameState[25] / 22;
            int length = Hud.formatNumber(value, 6, 1);
            Hud.drawChars(titleOffsetB, titleOffsetA + 4, 1, Hud.textBuffer, 0, length, 0, 40);
            length = Hud.formatNumber(holeRecords[hole][2], 1, 0);
            ResourceLoader.drawFrame(g, titleBackImage, titleBytes, 3, titleOffsetC, titleOffsetA, 6, 20);
            Hud.drawChars(titleOffsetC, titleOffsetA, 0, Hud.textBuffer, 0, length, 1, 40);
            length = Hud.formatNumber(holeRecords[hole][4], 2, 0);
            ResourceLoader.drawFrame(g, titleBackImage, titleBytes, 2, titleOffsetD, titleOffsetA, 6, 20);
            Hud.drawChars(titleOffsetD, titleOffsetA, 0, Hud.textBuffer, 0, length, 1, 40);
            if ((cursorX & 0xa6000003) != 0) {
                Hud.redraw = 1;
                Hud.draw(g, true);
            } else {
                if ((cursorX & 0xc42004) != 0) {
                    int blink = 0;
                    int lines = 1;
                    int textIndex = 0;
                    int textGroup = 30;
                    if (cursorX == 4) {
                        textIndex = 6;
                    } else if (cursorX == 262144) {
                        textIndex = 2;
                    } else if (cursorX == 4194304) {
                        textIndex = 4;
                    } else if (cursorX == 8388608) {
                        blink = 1;
                        lines = 2;
                        textIndex = 5;
                    } else if (cursorX == 8192) {
                        textGroup = 19;
                        textIndex = gameState[5] + 5;
                    }
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(0, 84, 176, 40);
                    g.setColor(16777215);
                    g.fillRect(0, 84, 176, 2);
                    g.fillRect(0, 124, 176, 2);
                    // Only the bit-23 message flashes, 7 frames on and 7 off, and it stays lit
                    // once frameCounter reaches 42.
                    if ((blink == 0 || frameCounter >= 42 || ((frameCounter / 7) & 1) == 0)) {
                        // Two-line text is raised by 5 pixels per extra line.
                        Hud.drawText(g, 88, 109 - (5 * (lines - 1)), 1, 0, textGroup, textIndex, 33);
                        if (cursorX == 8388608) {
                            length = Hud.formatNumber(Hud.values[194], 6, 1);
                            Hud.drawChars(88, 116, 1, Hud.textBuffer, 0, length, 0, 33);
                        }
                    }
                } else if (phase != 9) {
                    drawSoftKeys(g);
                }
            }
        }
        if (debugOn) {
            if ((cursorX & 67108864) != 0) {
                ResourceLoader.drawFrame(g, Hud.spriteImages[1][0], Hud.spriteFrames[1], 4 + Hud.layout[52], Hud.layout[190], Hud.layout[191], 6, 20);
            } else {
                // step changes every 2.5 frames. Adding 1 or 2 modulo 3 always lands on a
                // different frame than before, provided layout[211] is not negative.
                int step = (6 * frameCounter) / 15 % 3;
                if (step != Hud.layout[210]) {
                    Hud.layout[210] = step;
                    Hud.layout[211] += 1 + (ResourceLoader.nextRandom() & 1);
                    Hud.layout[211] %= 3;
                }
                ResourceLoader.drawFrame(g, Hud.spriteImages[2][0], Hud.spriteFrames[2], 12 + Hud.layout[211], Hud.layout[190], Hud.layout[191], 6, 20);
            }
            ResourceLoader.drawFrame(g, Hud.spriteImages[2][0], Hud.spriteFrames[2], 11, Hud.layout[190], Hud.layout[191], 6, 20);
        }
    }

    private static void drawProgressBar(Graphics g) {
        ResourceLoader.drawFrame(g, titleBackImage, titleBytes, 0, 88, 198, 6, 20);
        // titleBytes[10] and [11] are signed anchor offsets; bytes 6 to 9 are read unsigned as
        // size and source position.
        int left = 88 - titleBytes[10];
        int top = 198 - titleBytes[11];
        int width = titleBytes[6] & 255;
        int height = titleBytes[7] & 255;
        int sourceX = titleBytes[8] & 255;
        int sourceY = titleBytes[9] & 255;
        // The clip width grows with progressData[38] from 256 (zero width) to progressLimit (full
        // width); with a limit of 5120, a value of 2688 shows half. progressLimit must not be 256.
        g.setClip(left, top, width * (progressData[38] - 256) / (progressLimit - 256), height);
        // The whole sheet is shifted so frame 0's source area lands at left/top; the clip reveals
        // only the filled part.
        g.drawImage(titleBackImage, left - sourceX, top - sourceY, 20);
    }

    private static void drawStrokeCount(Graphics g) {
        int row = 0;
        int club;
        if (cursorX3 == -2147483648) {
            club = 3;
            while (club >= 0) {
                int mask = 1 << club;
                if ((boardBytes[28] & mask) != 0) {
                    int frame = (boardBytes[6] & mask) != 0 ? 0 : 1;
                    // Clubs are listed from bit 3 down to bit 0; only bits set in boardBytes[28]
                    // take a row. Rows fall at y 135, 150, 166 and so on.
                    ResourceLoader.drawFrame(g, clubImages[club], clubFrames[club], 0, 35, (208 * (26 + (3 * row))) / 40, 6, 20);
                    ResourceLoader.drawFrame(g, clubImages[5], clubFrames[5], frame, 70, (208 * (26 + (3 * row))) / 40, 6, 20);
                    ++row;
                }
                --club;
            }
        } else if ((cursorX3 & 0x2800001e) != 0 && boardBytes[5] != 0) {
            g.setColor(16776960);
            row = 0;
            while (row < entityShorts[6]) {
                // One tally mark per count, 3 pixels apart, leftward from x 174.
                g.fillRect((176 - (3 * row)) - 2, 183, 1, 4);
                ++row;
            }
        }
    }

    private static void drawClubIcons(Graphics g) {
        int index;
        if (cursorX3 == -2147483648) {
            index = 0;
            while (index < 4) {
                // Rows fall at y 145, 158, 170 and 183.
                int y = (208 * (70 + (6 * index))) / 100;
                ResourceLoader.drawFrame(g, dotSheet, dotMasks, 14 + (index * 8), 35, y, 4, 20);
                Hud.drawText(g, 70, y, 1, 0, 12, index, 6);
                ++index;
            }
        }
    }

    private static void drawTabIcons(Graphics g) {
        if (cursorX3 == -2147483648) {
            ResourceLoader.drawFrame(g, blockImage, blockMasks, 4, 35, 150, 6, 20);
            ResourceLoader.drawFrame(g, blockImage, blockMasks, 78, 35, 166, 6, 20);
            ResourceLoader.drawFrame(g, blockImage, blockMasks, 52, 35, 182, 6, 20);
            Hud.drawText(g, 58, 147, 1, 0, 14, 2, 20);
            Hud.drawText(g, 58, 163, 1, 0, 14, 0, 20);
            Hud.drawText(g, 58, 179, 1, 0, 14, 1, 20);
        }
    }

    private static void drawAchievements(Graphics g) {
        int index;
        int x;
        if (cursorX3 == -2147483648) {
            if ((holeData2[2] & 256) != 0) {
                index = 0;
                x = 35;
                while (index < 12) {
                    // Only set bits take a slot, so icons pack left from x 35. For example, bits 0
                    // and 5 give frames 17 at x 35 and 27 at x 70.
                    if ((holeData2[6] & (1 << index)) != 0) {
                        ResourceLoader.drawFrame(g, hudSprites, hudFrames, (2 * index) + 17, x, 166, 6, 20);
                        x += 35;
                    }
                    ++index;
                }
            }
        }
        if ((cursorX3 & 1022) != 0 && (holeData2[2] & 64) != 0) {
            // The returned length is ignored; exactly 2 characters are drawn.
            Hud.formatNumber(holeData2[15], 2, 1);
            Hud.drawChars(176, 0, 1, Hud.textBuffer, 0, 2, 0, 24);
        }
    }

    private static void resetLogos() {
        // -1 makes the next updateLogo call init Hud and advance straight to logo 0.
        helpOffsetA = -1;
        helpImage = null;
    }

    private static void drawLogo(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (helpOffsetA == 0) {
            g.setColor(16777215);
            // The white band is drawn behind the first logo only.
            g.fillRect(0, 95, 176, 19);
        }
        if (helpImage != null) {
            g.drawImage(helpImage, 88, 104, 3);
        }
    }

    private static void updateLogo() {
        int nextMode;
        int elapsed = frameTime2 - helpOffsetB;
        if (helpOffsetA < 0) {
            Hud.init();
        }
        // Logos 0 and 1 stay 2000 ms and logo 2 stays 5500 ms; after the third, mode 4 is set.
        if ((((elapsed > 2000 && helpOffsetA < 2) || elapsed > 5500) || helpOffsetA < 0)) {
            ++helpOffsetA;
            // The old image is released and collected before the next one loads, so two logos are
            // never held at once.
            helpImage = null;
            System.gc();
            if (helpOffsetA >= 3) {
                nextMode = 4;
            } else {
                nextMode = -1;
                helpImage = ResourceLoader.loadImage("/logo" + helpOffsetA + ".png");
            }
            helpOffsetB = frameTime2;
        } else {
            nextMode = -1;
        }
        if (nextMode >= 0) {
            setMode(nextMode);
        }
    }
}
