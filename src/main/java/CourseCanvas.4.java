import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game canvas whose state lives in static fields. aimY selects the screen and aimPower the step
 * within a hole, both as single-bit codes.
 */
public final class CourseCanvas extends Canvas implements Runnable {

    public static Thread thread;
    private static byte[] rawData;
    private static int keyBits;
    private static int heldKeys;
    /**
     * Nine command slots. updateGame reads 1, 3, 5, 6 and 7, and clears 1, 3, 6 and 7 once it has
     * acted on them.
     */
    private static int[] commandFlags = new int[9];
    private static int[] commandArgs = new int[9];
    public static int returnMode = -1;
    public static boolean running;
    public static int menuIndex;
    public static int[] gameState;
    public static int[][] playerStats;
    private static Image[] images;
    private static int[] ballState2;
    private static int bounceAngle;
    private static int bounceSpin;
    private static int bounceRadius;
    private static int bounceX;
    private static int bounceY;
    private static int bounceTarget;
    private static int mapWidth;
    private static short[] tileMap;
    private static int aimY;
    private static int aimPower;
    private static short[][] holeData;
    private static int holeCount;
    private static int[][] coins;
    private static int coinCount;
    private static int[] warps;
    private static short warpCount;
    private static int[] pointValues;
    private static short[] items;
    private static short itemDataLength;
    private static byte[][] demoPath;
    private static int demoPathLength;
    private static int demoPathIndex;
    /**
     * 63488 is (42 + 206) << 8, the same formula the options screen uses.
     */
    public static int shotHeight = 63488;
    /**
     * 5120 is (10 + 10) << 8; the power meter stops rising here.
     */
    public static int maxPower = 5120;
    public static int tick;
    private static int stateTimer;
    private static short[] hazards;
    private static short hazardDataLength;
    private static float cameraYaw;
    private static float cameraPitch;
    private static float[] ballRotation;
    private static boolean viewTogglePressed;
    private static float savedPitch;
    private static float savedYaw;
    private static float yawOffset;
    private static float zoomOffset;
    private static boolean cameraAdjusted;
    private static float[][] courseBounds;
    private static float[] courseOrigin;
    private static float[] cameraTarget;
    private static boolean swingPending;
    private static int swingFrame;
    private static int swingStep;
    private static int swingBase;
    private static int swingValue;
    private static boolean swingStarted;
    private static float swingRatio;
    private static int idleTimer;

    /**
     * 游戏具体逻辑，在需要的地方调用函数
     * @return 返回事件
     */
    private static int updateGame() {
        int temp = 0;

        if (keyBits != 0) {
            idleTimer = 10;
        }
        //游戏进行中 进入瞄准状态
        if (aimY == 16 && (aimPower == 1 || aimPower == 1048576)) {
            //瞄准模式
            int state = 0;
            // 自由视角
            if (aimPower == 1048576) {
                if ((keyBits & 4) != 0) {
                    ballRotation[1] += 50.0F;
                } else if ((keyBits & 8) != 0) {
                    ballRotation[1] -= 50.0F;
                } else if ((keyBits & 1) != 0) {
                    ballRotation[0] -= 50.0F;
                } else if ((keyBits & 2) != 0) {
                    ballRotation[0] += 50.0F;
                }
                // Keeps the free-look point inside the course rectangle with a 250 margin. In each
                // pair the second check runs last, so it wins when the range is empty.
                if (ballRotation[0] < courseOrigin[0] + 250.0F) {
                    ballRotation[0] = courseOrigin[0] + 250.0F;
                }
                if (ballRotation[0] > courseOrigin[0] - courseBounds[0][1] * 2.0F - 250.0F) {
                    ballRotation[0] = courseOrigin[0] - courseBounds[0][1] * 2.0F - 250.0F;
                }
                if (ballRotation[1] > courseOrigin[1] - 250.0F) {
                    ballRotation[1] = courseOrigin[1] - 250.0F;
                }
                if (ballRotation[1] < courseOrigin[1] - courseBounds[0][2] * 2.0F + 250.0F) {
                    ballRotation[1] = courseOrigin[1] - courseBounds[0][2] * 2.0F + 250.0F;
                }
            } else {
                // 普通瞄准
                boolean moveCamera = false;
                // Chords are tested before single keys: 6 is keys 4 and 2, 5 is 4 and 1, 9 is 8
                // and 1, and 10 is 8 and 2.
                if ((keyBits & 6) == 6) {
                    yawOffset += 3.0F;
                    moveCamera = true;
                } else if ((keyBits & 5) == 5) {
                    yawOffset -= 3.0F;
                    moveCamera = true;
                } else if ((keyBits & 9) == 9) {
                    zoomOffset += 25.0F;
                    moveCamera = true;
                } else if ((keyBits & 0xa) == 10) {
                    zoomOffset -= 25.0F;
                    moveCamera = true;
                } else {
                    // The first plain key after a camera chord only snaps yaw and zoom back. It is
                    // then dropped, so it neither pitches nor aims in this call.
                    if (keyBits != 0 && cameraAdjusted) {
                        yawOffset = 0.0F;
                        zoomOffset = 0.0F;
                        cameraAdjusted = false;
                        keyBits = 0;
                    }
                    // Keys 4 and 8 tilt the view; pitch stays within 0..75.
                    if ((keyBits & 4) != 0) {
                        cameraPitch -= 3.0F;
                        if (cameraPitch < 0.0F) {
                            cameraPitch = 0.0F;
                        }
                    } else if ((keyBits & 8) != 0) {
                        cameraPitch += 3.0F;
                        if (cameraPitch > 359.0F) {
                            cameraYaw -= 360.0F;
                        }
                        if (cameraPitch > 75.0F) {
                            cameraPitch = 75.0F;
                        }
                    }
                }
                if (moveCamera) {
                    if (!cameraAdjusted) {
                        cameraAdjusted = true;
                        savedYaw = cameraYaw;
                    }
                    // The zoom offset stays within -1000..0.
                    if (zoomOffset < -1000.0F) {
                        zoomOffset = -1000.0F;
                    } else if (zoomOffset > 0.0F) {
                        zoomOffset = 0.0F;
                    }
                }
            }
            // Key 0x100 switches between aiming and free look once per press, and
            // viewTogglePressed blocks repeats while the key is held. Entering free look saves
            // pitch and yaw and starts at cameraTarget; leaving restores only pitch.
            if ((keyBits & 0x100) != 0) {
                if (!viewTogglePressed) {
                    if (aimPower == 1) {
                        aimPower = 1048576;
                        ballRotation[0] = cameraTarget[0];
                        ballRotation[1] = cameraTarget[1];
                        ballRotation[2] = cameraTarget[2];
                        savedPitch = cameraPitch;
                        savedYaw = cameraYaw;
                    } else if (aimPower == 1048576) {
                        aimPower = 1;
                        cameraPitch = savedPitch;
                    }
                    viewTogglePressed = true;
                }
            } else {
                viewTogglePressed = false;
            }
        }
        tick++;
        // if game started
        if (aimY == 16) {
            // i keeps the state on entry. A change resets stateTimer below, so a limit of n means
            // the n-th call after entering the state.
            int i = aimPower;
            stateTimer++;
            updateFrame();

            line_1549:
            switch (aimPower) {
                // Below 37 calls this falls through into the aiming code, which tests aimPower ==
                // 4096 itself and leaves early on any key in 83.
                case 4096:
                    if (stateTimer >= 37) {
                        aimPower = 262144;
                        break;
                    }
                case 1:
                    if(commandFlags[5]==1)
                    {
                        temp = 0x80000000;
                    }else{
                        // Two-key chords are camera moves, so the aim is left alone while one is
                        // held; updateRotation still runs.
                        if(    (keyBits & 6 )!=6
                                && (keyBits & 5 )!=5
                                && (keyBits & 10)!=10
                                && (keyBits & 9 )!=9
                        )
                        {
                            if (aimPower == 4096 && (keyBits & 83) !=0) {
                                aimPower = 262144;
                            } else {
                                // The turn step grows with how long left or right is held: 4 below
                                // 5 calls, 8 from 5 and 16 from 10. ballState2[44] counts those
                                // calls and resets when neither key is held.
                                int mobility_1 = 4;
                                if (ballState2[44] >= 10) {
                                    mobility_1 = 16;
                                } else if (ballState2[44] >= 5) {
                                    mobility_1 = 8;
                                }
                                if ((keyBits & 1) != 0) {
                                    // Addition binds before the mask, so the angle wraps within
                                    // 0..511: 510 + 4 gives 2, and 2 - 4 gives 510.
                                    ballState2[37] = ballState2[37] + mobility_1 & 0x1ff;
                                }
                                if ((keyBits & 2) != 0) {
                                    ballState2[37] = ballState2[37] - mobility_1 & 0x1ff;
                                }
                                if ((keyBits & 3) != 0) {
                                    predictTrajectory();
                                    ballState2[44] = ballState2[44] + 1;
                                } else {
                                    ballState2[44] = 0;
                                }
                                // Keys 0x50 start the power meter at 0, rising. Clearing keyBits
                                // keeps later checks in this call from seeing the press.
                                if ((keyBits & 0x50) != 0) {
                                    keyBits = 0;
                                    ballState2[39] = 300;
                                    ballState2[38] = 0;
                                    aimPower = 2;
                                }
                            }
                        }
                        updateRotation();

                    }
                    break;
                case 2:
                    if ((keyBits & 0x50) != 0) {
                        ballState2[6] = ballState2[0];
                        ballState2[7] = ballState2[1];
                        // Launch velocity uses half the meter power along angle ballState2[37]:
                        // [3] takes the cosine (index + 128) and [4] the negated sine. The start
                        // point is kept in [6] and [7], where screen 0x40000 later sends the ball
                        // back.
                        ballState2[4] = -(ballState2[38] / 2 * ResourceLoader.sinTable[ballState2[37]] >> 8);
                        ballState2[3] = ballState2[38] / 2 * ResourceLoader.sinTable[128 + ballState2[37] & 0x1ff] >> 8;
                        keyBits = 0;
                        aimPower = 65536;
                        break;
                    }
                    if ((keyBits & 32) != 0) {
                        keyBits = 0;
                        aimPower = 1;
                        break;
                    }
                
                    // The meter step is a ninth of the current power, but at least 100: that gives
                    // 100 at 256 and 300 at 2700. Power bounces between 256 and maxPower, with the
                    // sign of ballState2[39] as the direction. From 0, the first step gives 100,
                    // which is clamped to 256.
                    int temp_22 = ballState2[38] / 9;
                    if (temp_22 < 100) {
                        temp_22 = 100;
                    }
                    if (ballState2[39] > 0) {
                        ballState2[38] += temp_22;
                    } else {
                        ballState2[38] -= temp_22;
                    }
                    if (ballState2[38] >= maxPower) {
                        ballState2[38] = maxPower;
                        ballState2[39] = -1;
                    }
                    if (ballState2[38] <= 256) {
                        ballState2[38] = 256;
                        ballState2[39] = 1;
                    }
                    break;

                case 4:
                    simulateBall();
                    // ball state 2: out of range
                    if (ballState2[10] == 2) {
                        aimPower = 512;
                        // Out of range: the player's stat [2] drops by one, and state 512 raises
                        // event 4 on the next call.
                        playerStats[gameState[5]][2]--;
                        break;
                    }

                    if (ballState2[10] == 3) {
                        temp = 262144;
                        break;
                    }

                    // Each bit of Menu.values[9] gates a one-time event; once its bit is set, that
                    // check never fires again while the bit stays set. The event puts a code from
                    // 22 to 27 in Menu.values[211] and returns 536870912 through handleEvent.
                    if ((Menu.values[9] & 8) == 0 && playerStats[gameState[5]][2] == 0)
                    {
                        // Dividing by 655360 (10 << 16) gives the tile index, so a position of
                        // 3276800 falls in tile 5.
                        int hitIndex = findHitIndex(ballState2[0] / 655360, ballState2[1] / 655360, 1, 1);
                        int hitFlag = 0;
                        if (hitIndex != -1) {
                            hitFlag = 1;
                        }

                        if (hitFlag != 0) {
                            Menu.values[9] |= 8;
                            Menu.values[211] = 25;
                            temp = 536870912;
                            break;
                        }
                    }
                    if ((Menu.values[9] & 0x20) == 0x0 && ballState2[31] != 0) {
                        Menu.values[9] |= 0x20;
                        Menu.values[211] = 27;
                        temp = 536870912;
                        break;
                    }
                    // Velocity is reduced by 8 bits before squaring so the sum stays inside int.
                    int temp_32 = ballState2[3] >> 8;
                    int temp_33 = ballState2[4] >> 8;
                    int temp_34 = temp_32 * temp_32 + temp_33 * temp_33;
                    // Offsets from the hole in whole units. Capture needs a distance below 5
                    // (squared 25), speed squared below 692224 (832 squared) and ballState2[10] ==
                    // 0.
                    int temp_35 = ballState2[0] - ballState2[33] >> 16;
                    int temp_36 = ballState2[1] - ballState2[34] >> 16;

                    //radius & speed judgement
                    if (ballState2[10] == 0 && temp_35 * temp_35 + temp_36 * temp_36 < 25 && temp_34 < 692224) {
                        bounceTarget = -1;
                        bounceX = ballState2[33];
                        bounceY = ballState2[34];
                        bounceAngle = ResourceLoader.atan2(temp_36,temp_35)<<1;
                        int temp_37 = ResourceLoader.atan2(-ballState2[4],-ballState2[3])<<1;
                        // Signed gap between the ball's bearing from the centre and its reversed
                        // heading, wrapped into -255..256 on the 512-step circle.
                        bounceSpin = bounceAngle-temp_37+512 & 0x1ff;
                        if (bounceSpin>256){
                            bounceSpin = bounceSpin - 512;
                        }
                        // Scales the signed angle gap by three times speed squared over the
                        // capture limit, so at that limit a gap of 256 gives a spin near 768. The
                        // gap is at most 256 and speed squared is below 692224 here, so the
                        // product stays under 2^31.
                        bounceSpin = ((bounceSpin*3*temp_34) / 692224);
                        bounceRadius = 1280;
                        aimPower = 64;
                    }
                    if ((Menu.values[9] & 0x10) == 0) {
                        int tileX = ballState2[0] / 655360;
                        int tileY = ballState2[1] / 655360;
                        // tileMap is row-major with mapWidth tiles per row. Bits 3..5 of a tile
                        // hold its type.
                        if ((tileMap[tileY * mapWidth + tileX] >> 3 & 7) == 2) {
                            Menu.values[9] |= 0x10;
                            Menu.values[211] = 26;
                            temp = 536870912;
                            break;
                        }
                    }
                    if ((Menu.values[9] & 0x4) == 0) {
                        // Hazard entries are five shorts. The first two are a position in whole
                        // units, matched within distance 10 (squared 100).
                        for (int i_8 = 0; i_8 < hazardDataLength; i_8 += 5) {
                            temp_35 = hazards[i_8 + 0] - (ballState2[0] >> 16);
                            temp_36 = hazards[i_8 + 1] - (ballState2[1] >> 16);
                            if (temp_35 * temp_35 + temp_36 * temp_36 < 100) {
                                Menu.values[9] |= 4;
                                Menu.values[211] = 24;
                                temp = 536870912; 
                                // Labelled break: it leaves the whole switch, not only the hazard
                                // loop.
                                break line_1549;
                            }
                        }
                    }

                    if (ballState2[10] == 0) {
                        // Warps are four ints each: x and y in raw units, then the packed exit
                        // read in case 1024. The loop does not stop on a match, so the last
                        // matching warp wins, and a warp match overrides a hole capture set above.
                        for (int i_8 = 0; i_8 < warpCount; i_8++) {
                            int temp_43 = i_8 << 2;
                            temp_35 = ballState2[0] - warps[temp_43 + 0] >> 16;
                            int temp_38 = ballState2[1] - warps[temp_43 + 1] >> 16;
                            if (temp_35 * temp_35 + temp_38 * temp_38 < 25) {
                                bounceTarget = i_8;
                                bounceX = warps[temp_43 + 0];
                                bounceY = warps[temp_43 + 1];
                                bounceAngle = ResourceLoader.atan2(temp_38,temp_35)<<1;
                                int temp_39 = ResourceLoader.atan2(-ballState2[4],-ballState2[3])<<1;
                                bounceSpin = bounceAngle-temp_39+512 & 0x1ff;
                                if (bounceSpin>256){
                                    bounceSpin = bounceSpin - 512;
                                }
                                bounceSpin = ((bounceSpin*3*temp_34) / 692224);
                                bounceRadius = 1280;
                                SoundPlayer.play(2, false, false);
                                ballState2[17] = i_8;
                                aimPower = 1024;
                            }
                        }
                    }

                    int i_10 = 0;
                    while (i_10 < coinCount) {
                        temp_35 = ballState2[0] - coins[i_10][0] >> 16;
                        temp_36 = ballState2[1] - coins[i_10][1] >> 16;
                        int i_1 = ballState2[2] - terrainHeight(ballState2[0], ballState2[1]);
                        // A coin is taken within distance 6 (squared 36) and less than 655360
                        // above the terrain.
                        if (temp_35 * temp_35 + temp_36 * temp_36 >= 36 || i_1 >= 655360) {
                            i_10++;
                            continue;
                        }
                        playerStats[gameState[5]][2]++;
                        // move the collected coin behind the active ones
                        if (i_10 < coinCount - 1) {
                            int[] temp_45 = coins[i_10];
                            coins[i_10] = coins[coinCount - 1];
                            coins[coinCount - 1] = temp_45;
                        }
                        // The index is not advanced after a pickup, so the coin swapped in from
                        // the end is tested in the same pass. Slots from coinCount up hold coins
                        // already collected.
                        coinCount--;
                        playerStats[gameState[5]][3] += pointValues[48];
                        spawnSprite(pointValues[48], ballState2[0], ballState2[1], 22);
                        if (playerStats[gameState[5]][2] == 1) {
                            spawnSprite(-1, ballState2[0], ballState2[1], 22);
                        }
                        spawnParticles(15, ballState2[0], ballState2[1], ballState2[2], 0, 0, 185536, 35536, 35536, 65536);
                        SoundPlayer.play(9, false, false);
                        if ((Menu.values[9] & 0x2) == 0) {
                            Menu.values[9] |= 0x2;
                            Menu.values[211] = 23;
                            temp = 536870912;
                            // This break leaves only the coin loop; the item and stop checks below
                            // still run in this call.
                            break;
                        }
                    }

                    int itemIndex = 0;
                    // Items are four shorts each: x and y in whole units, then a type that selects
                    // pointValues[45 + type].
                    while (itemIndex < itemDataLength) {
                        int itemDx = (ballState2[0] >> 16) - items[itemIndex + 0];
                        int temp_42 = (ballState2[1] >> 16) - items[itemIndex + 1];
                        int temp_43 = itemDx * itemDx + temp_42 * temp_42;
                        int temp_44 = ballState2[2] - terrainHeight(ballState2[0], ballState2[1]);
                        if (temp_43 < 36 && temp_44 < 655360) {
                            int temp_46 = pointValues[45 + items[itemIndex + 2]];
                            playerStats[gameState[5]][3] += temp_46;
                            spawnSprite(temp_46, ballState2[0], ballState2[1], 22);
                            // With 12 entries, taking item 0 moves entries 8..11 into 0..3 and
                            // leaves a length of 8. The index stays put so the moved item is
                            // tested next.
                            itemDataLength -= 4;
                            // fill the gap with the last item's four entries
                            if (itemIndex != itemDataLength) {
                                for (int i_15 = 0; i_15 < 4; i_15++) {
                                    items[itemIndex + i_15] = items[itemDataLength + i_15];
                                }
                            }
                            continue;
                        }
                        itemIndex += 4;
                    }

                    if (ballState2[10] == 1) {
                        aimPower = 256;
                        break;
                    }

                    break;
                case 8:
                case 8192:
                    int temp_1 = ballState2[28] - ballState2[0];
                    int temp_2 = ballState2[29] - ballState2[1];
                    int speedFactor = 0;
                    // Snaps onto the target once within about 7 units (squared distance below 50),
                    // then hands over to state 32768.
                    if ((temp_1 >> 16) * (temp_1 >> 16) + (temp_2 >> 16) * (temp_2 >> 16) < 50) {
                        ballState2[0] = ballState2[28];
                        ballState2[1] = ballState2[29];
                        ballState2[2] = 3276800;
                        aimPower = 32768;
                        break;
                    }
                    // Subtraction binds before the shift, so height closes half the gap to 3276800
                    // each call: from 0 it goes to 1638400, then 2457600.
                    int temp_3 = 3276800 - ballState2[2] >> 1;
                    int absDx = temp_1 > 0 ? temp_1 : -temp_1;
                    int absDy = temp_2 > 0 ? temp_2 : -temp_2;
                    // The ball moves at most 262144 (4 units) per call along the longer axis. The
                    // shorter axis is scaled in whole units to keep the ratio. With dx 1310720 and
                    // dy 327680, dy becomes (1280 * 1024 / 1310720) << 16 = 65536, a step of 4 by
                    // 1.
                    if (absDx > absDy && absDx > 262144) {
                        temp_2 = (temp_2 >> 8) * 1024 / absDx << 16;
                        temp_1 = temp_1 > 0 ? 262144 : -262144;
                    } else if (absDy > 262144) {
                        temp_1 = (temp_1 >> 8) * 1024 / absDy << 16;
                        temp_2 = temp_2 > 0 ? 262144 : -262144;
                    }
                    ballState2[0] += temp_1;
                    ballState2[1] += temp_2;
                    ballState2[2] += temp_3;
                    break;
                case 16:
                    if (stateTimer >= 5) {
                        // Lowers ballState2[60] from 983040 above the terrain at [58], [59] to
                        // terrain level over five calls: 786432 at timer 6, 0 at timer 10, when
                        // state 8 takes over.
                        ballState2[60] = 983040 - 983040 * (stateTimer - 5) / 5 + terrainHeight(ballState2[58], ballState2[59]);
                    }
                    if (stateTimer >= 10) {
                        ballState2[62] = 0;
                        aimPower = 8;
                        break;
                    }
                    simulateBall();
                    break;
                case 32:
                    if (stateTimer >= 15) {
                        aimPower = 16;
                        break;
                    }
                    break;

                case 256:
                    playerStats[gameState[5]][4]++;
                    if(playerStats[gameState[5]][4]==gameState[14]+1)
                    {spawnSprite(-6, ballState2[0], ballState2[1], 22);}
                    aimPower = 1;
                    break;

                case 512:
                    temp = 4;
                    break;
                case 64:
                case 1024:
                    // The spin share grows from nothing at radius 1280 to the full bounceSpin at
                    // radius 0, so the ball curls tighter as it closes in. Index plus 128 is a
                    // quarter turn of the 0x1ff circle, which gives the cosine for x.
                    int temp_4 = (bounceAngle + ((1280 - bounceRadius) * bounceSpin) / 1280 + 512) & 0x1ff;
                    ballState2[0] = bounceX + (ResourceLoader.sinTable[temp_4 + 128 & 0x1ff] * bounceRadius >> 8);
                    ballState2[1] = bounceY + (ResourceLoader.sinTable[temp_4 & 0x1ff] * bounceRadius >> 8);
                    // Starting at 1280 and shrinking by 128 per call, the spiral lasts ten calls
                    // before the hole or warp handling below runs.
                    bounceRadius -= 128;
                    if (bounceRadius > 0) {
                        break;
                    }
                    if (aimPower == 64) {
                        temp = 32;
                        SoundPlayer.play(2, false, false);
                        break;
                    }
                    // The Bezier starts at the warp at height 0 and ends at the packed exit: low
                    // byte is x and high byte is y, each times 327680 (half a tile). For 0x0304
                    // the exit is x 1310720, y 983040.
                    int temp_5 = ballState2[17] << 2;
                    ballState2[11] = warps[temp_5 + 0];
                    ballState2[12] = warps[temp_5 + 1];
                    ballState2[13] = 0;
                    ballState2[14] = (warps[temp_5 + 2] & 255) * 327680;
                    ballState2[15] = (warps[temp_5 + 2] >> 8) * 327680;
                    ballState2[16] = 16384;
                    updateViewpoints();
                    aimPower = 131072;
                    if ((Menu.values[9] & 0x1) == 0) {
                        Menu.values[9] |= 0x1;
                        Menu.values[211] = 22;
                        temp = 536870912;
                        break line_1549;
                    }
                    break;
                case 262144:
                   if(    (keyBits & 5 )!=5
                            && (keyBits & 6 )!=6
                            && (keyBits & 9 )!=9
                            && (keyBits & 10)!=10
                   )
                   {    if(ballState2[57] != 0)
                       {   ballState2[57] = 0;
                           aimPower = 1;
                       }
                   }
                   else{
                       aimPower = 4096;
                   }
                   ballState2[57] = 0;
                   aimPower = 1;
                   break;

                case 131072:
                    if (stateTimer == 2) {
                        spawnSprite(-3, ballState2[11], ballState2[12], 5);
                    } else if (stateTimer == 5) {
                        spawnSprite(-4, ballState2[11], ballState2[12], 5);
                    } else if (stateTimer == 10) {
                        spawnSprite(-5, ballState2[11], ballState2[12], 5);
                    }
                    if (stateTimer >= 15) {
                        aimPower = 2048;
                    }
                    break;
                case 2048:
                    // cubic Bezier flight from the warp entry to its exit over 30 frames
                    ballState2[18]++;
                    // The counter is raised before use, so the first call already uses step 1 and
                    // step 30 comes after 30 calls.
                    int temp_18 = ballState2[18];
                    int temp_19 = 30 - ballState2[18];
                    int temp_20 = temp_19;
                    int temp_21 = 30;

                    // Cubic Bezier weights are scaled so they sum to about 128; at step 15 they
                    // are 16, 48, 48 and 16. Each coordinate is shifted right by 7 before
                    // multiplying so the product stays inside int. At step 30 only the last weight
                    // is left (128), so the ball lands on the end point minus its low 7 bits.
                    int i_11 = (temp_19 * temp_19 * temp_20 << 7) / (temp_21 * temp_21 * temp_21);
                    int i_12 = (3 * temp_18 * temp_20 * temp_20 << 7) / (temp_21 * temp_21 * temp_21);
                    int i_13 = (3 * temp_18 * temp_18 * temp_20 << 7) / (temp_21 * temp_21 * temp_21);
                    int i_14 = (temp_18 * temp_18 * temp_18 << 7) / (temp_21 * temp_21 * temp_21);
                    ballState2[0] = (ballState2[11] >> 7) * i_11;
                    ballState2[0] += (ballState2[19] >> 7) * i_12;
                    ballState2[0] += (ballState2[22] >> 7) * i_13;
                    ballState2[0] += (ballState2[14] >> 7) * i_14;
                    ballState2[1] = (ballState2[12] >> 7) * i_11;
                    ballState2[1] += (ballState2[20] >> 7) * i_12;
                    ballState2[1] += (ballState2[23] >> 7) * i_13;
                    ballState2[1] += (ballState2[15] >> 7) * i_14;
                    ballState2[2] = (ballState2[13] >> 7) * i_11;
                    ballState2[2] += (ballState2[21] >> 7) * i_12;
                    ballState2[2] += (ballState2[24] >> 7) * i_13;
                    ballState2[2] += (ballState2[16] >> 7) * i_14;

                    // After 30 steps the ball continues as a plain flight with no horizontal speed
                    // and a vertical speed of -327680.
                    if (ballState2[18] >= 30) {
                        ballState2[3] = 0;
                        ballState2[4] = 0;
                        ballState2[5] = -327680;
                        aimPower = 4;
                        break;
                    }
                    break;
                case 32768:
                    // After 5 calls the ball stops, and its position is recorded in [58..60] for
                    // state 16.
                    if (stateTimer >= 5) {
                        ballState2[3] = 0;
                        ballState2[4] = 0;
                        ballState2[5] = 0;

                        ballState2[58] = ballState2[0];
                        ballState2[59] = ballState2[1];
                        ballState2[60] = ballState2[2];
                        ballState2[61] = 0;
                        ballState2[62] = 8;
                        aimPower = 4;
                    }
                    break;
                case 65536:
                    aimPower = 99;
                    swingPending = true;
                    swingFrame = 0;
                    swingStep = 0;
                    swingRatio = ballState2[38]/maxPower;
                    swingStarted = true;
                    swingValue = swingBase;
                    break;

                case 99:
                    // The shot only flies once swingPending is false.
                    if (!swingPending) {
                        SoundPlayer.play(1, false, false);
                        ResourceLoader.vibrate(1000);
                        aimPower = 4;
                    }
                    break;

            }
            if (aimPower != i) {
                if (aimPower == 1) {
                    predictTrajectory();
                }
                stateTimer = 0;
            }
        } else if (aimY == 4) {
            updateFrame();
            if (keyBits != 0 || tick >= 45) {
                // Setting bit 8 here means the code-25 check during flight will not fire later.
                Menu.values[9] |= 0x8;
                temp = 256;
            }
        } else if (aimY == 0x40000) {
            if (keyBits != 0 || tick >= 15) {
                // Sends the ball back toward the last shot's start; state 8 then moves it there.
                ballState2[28] = ballState2[6];
                ballState2[29] = ballState2[7];
                aimPower = 8;
                temp = 16;
            }
        } else if (aimY == 0x400000) {
            updateFrame();
            if (keyBits != 0 || tick >= 22) {
                temp = 64;
            }
        } else if (aimY == 0x20) {
            updateFrame();
            if (keyBits != 0 || tick >= 30) {
                if (Menu.values[194] > 0) {
                    temp = 0x800000;
                } else {
                    temp = 0x2000000;
                }
            }
        } else if (aimY == 0x800000) {
            updateFrame();
            if (keyBits != 0 || tick >= 75) {
                temp = 0x2000000;
            }
        } else if ((aimY & 0xa6000003) != 0) {
            updateFrame();
            Menu.handleInput(keyBits);
            keyBits &= 32;
            heldKeys = 0;
            if (Menu.values[210] == 0) {
                if (aimY == 2) {
                    // Demo path points are tile coordinates times 655360. The next point is taken
                    // when moveCameraTo returns true, wrapping back to the start.
                    int temp_40 = demoPath[demoPathIndex][0] * 655360;
                    int temp_41 = demoPath[demoPathIndex][1] * 655360;
                    if (moveCameraTo(temp_40, temp_41, terrainHeight(temp_40, temp_41))) {
                        demoPathIndex++;
                        if (demoPathIndex >= demoPathLength) {
                            demoPathIndex = 0;
                        }
                    }
                }
            } else if (aimY == 1) {
                temp = 0x800;
            } else if (aimY == 0x4000000) {
                temp = 0x8000000;
            } else if (aimY == 2) {
                if (gameState[0] == 1) {
                    temp = 0x4000000;
                } else if (gameState[0] == 2) {
                    temp = 0x2000;
                }
            } else if (aimY == 0x2000000) {
                if (gameState[0] == 2 && gameState[6] == 5) {
                    setMode(6);
                } else {
                    temp = 64;
                }
            } else if ((aimY & 0x20000000) != 0) {
                temp = 16;
            } else if (aimY == 0x80000000) {
                switch (Menu.values[200]) {
                    case 0:
                    case 1:
                        // shotHeight becomes (value + 206) << 8 and maxPower becomes (value + 10)
                        // << 8.
                        shotHeight = (Menu.values[202] + 206) << 16 >> 8;
                        maxPower = (Menu.values[201] + 10) << 8;
                        temp = 16;

                        break;
                    case 2:
                        // Splits a flat index into a group of nine and a slot: 13 gives 1 and 4.
                        gameState[3] = Menu.values[6] / 9;
                        gameState[4] = Menu.values[6] % 9;
                        temp = 512;

                        break;
                }

            }
        } else if ((aimY & 0x18048) != 0) {
            Menu.handleInput(keyBits);
            keyBits &= 32;
            heldKeys = 0;
            if (aimY == 0x8000) {
                // The particle source alternates between left and right each tick.
                if ((tick & 1) == 0) {
                    spawnParticles(1, -65536, 0, 0, 15000, 0, 131000, 3750, 0, 8733);
                } else {
                    spawnParticles(1, 65536, 0, 0, -15000, 0, 131000, 3750, 0, 8733);
                }
                applyGravity(273);
            }
            if (Menu.values[210] != 0) {
                if (aimY == 0x8000) {
                    if (gameState[6] == 3) {
                        temp = 128;
                    } else {
                        temp = 0x1000000;
                    }
                } else if (aimY == 0x40) {
                    // In this branch no event is raised; setMode switches the mode directly.
                    if (gameState[0] == 2 && Menu.values[34] != 0) {
                        returnMode = 2;
                        setMode(4);
                    }
                    else
                        temp = 8;
                } else if (aimY == 0x8) {
                    if (gameState[6] == 2) {
                        temp = 128;
                    } else if (gameState[0] == 1) {
                        temp = 0x8000;
                    } else if (gameState[0] == 2) {
                        temp = 0x1000000;
                    }
                } else if (aimY == 0x10000) {
                    // Returns directly, skipping the command slots below and handleEvent.
                    return 0x40;
                }
            }
        } else if (aimY == 0x2000) {
            updateFrame();
            if (keyBits != 0 || tick >= 30) {
                temp = 0x8000000;
            }
        }
        // Command slots are checked in this order and each overwrites temp, so slot 7 beats 3, 3
        // beats 6, 6 beats 1, and all of them beat the screen logic above.
        if (commandFlags[1] != 0) {
            // The index is one-based from 1 to 27: 14 gives group 1, slot 4. Out-of-range values
            // are dropped, but the slot is still cleared.
            if (commandArgs[1] >= 1 && commandArgs[1] <= 27) {
                gameState[3] = (commandArgs[1] - 1) / 9;
                gameState[4] = (commandArgs[1] - 1) % 9;
                temp = 512;
            }
            commandFlags[1] = 0;
            commandArgs[1] = 0;
        }

        if (commandFlags[6] != 0) {
            temp = 0x40000000;
            commandFlags[6] = 0;
        }
        if (commandFlags[3] != 0) {
            int i = gameState[5];
            playerStats[i][5] = 0;
            for (int i_16 = 0; i_16 < holeCount; i_16++) {
                playerStats[i][5] += holeData[i_16][3];
            }
            playerStats[i][4] = 1;
            temp = 32;
            commandFlags[3] = 0;
        }
        if (commandFlags[7] != 0) {
            int i = gameState[5];
            playerStats[i][5] = 0;
            playerStats[i][4] = gameState[14] + 20;
            temp = 32;
            commandFlags[7] = 0;
        }

        // Only a nonzero event goes through handleEvent; otherwise the result is 0.
        if (temp != 0) {
            return handleEvent(temp);
        }
        return 0;

    }

}
