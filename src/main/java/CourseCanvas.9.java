import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class CourseCanvas extends Canvas implements Runnable {
    /** 当前状态位 */
    public static int currentState;
    public static int pointerX;

    private static byte[] levelData;
    private static int pressedKeys;
    /** 按键位图 */
    private static int heldKeys;
    public static int selectedIndex1;
    public static int stageDuration;

    public static int[] configTable;
    public static int[] stateTable;

    private static Image[] bgImages;
    private static int lastYScroll;

    public static int paletteAccent = 5120;
    private static byte[] countersA;
    private static short[] posArrayA;
    private static int[] posArrayC;

    /** 关卡进行中的每帧更新：移动、气球状态、碰撞与结果判定。 */
    private static int updateMainState() {
        int exitReason = 0;   // 非 0 时切换到该状态 (64/128 进入结算)
        int popOut = 0;
        int playerHit = 0;    // 玩家被气球或落下物击中
        int missed = 0;       // 打中了不可收集的气球，或气球掉出底部

        // 0x4000000 is outside the 0x2800001E mask, so nothing below replaces this result. The
        // next state is 4.
        if (currentState == 0x4000000) exitReason = 4;

        // This counts frames in the current state. It is reset on every state switch, and states
        // 0x10, 2 and 8 time out on it.
        posArrayA[1]++;

        if ((currentState & 0x4) != 0) {
            posArrayA[3]++;
            configTable[4]++;
        }

        // The byte cast wraps 127 to -128, so this counter cycles through all 256 byte values.
        countersA[439] = (byte)(countersA[439] + 1 & 0xFF);

        if ((currentState & 0x2800001E) != 0) {

            if ((currentState & 4) != 0) {
                posArrayA[27]++;
                // Every 15 frames with bit 4 set, posArrayA[26] is added to stateTable[8].
                if (posArrayA[27] >= 15) {
                    posArrayA[27] = 0;
                    stateTable[8] += posArrayA[26];
                }

                // 方向键左
                if ((heldKeys & 1) != 0) {
                    // The player moves 48 per frame and is kept within 96..2704. For example, from
                    // 120 it goes to 72 and is clamped to 96.
                    posArrayA[18] -= 48;
                    if (posArrayA[18] < 96) posArrayA[18] = 96;
                }

                // 方向键右
                if ((heldKeys & 2) != 0) {
                    posArrayA[18] += 48;
                    if (posArrayA[18] > 2704) posArrayA[18] = 2704;
                }
            }

            // 未发射时飞镖跟随玩家
            if (countersA[30] == 0) {
                // While no dart is in flight it follows the player, so every launch starts from Y
                // 2398.
                posArrayA[19] = posArrayA[18];
                posArrayA[20] = 2398;
            }

            // 发射飞镖，消耗一发
            if ((currentState & 4) != 0 && countersA[3] != 0 &&
                    (heldKeys & 0x50) != 0 &&
                    countersA[30] == 0 && posArrayA[6] > 0) {
                // Only one dart can be in flight. Launching needs countersA[3], a key in mask 0x50
                // and at least one dart left in posArrayA[6].
                countersA[30] = 1;
                posArrayA[6]--;
            }

            // 飞镖与玩家的碰撞范围
            short sceneY = (short)(posArrayA[20] - 160);   // 飞镖下一帧的 Y
            int sceneOffsetX = posArrayA[19] - 8;
            int sceneOffsetXR = posArrayA[19] + 8;
            short playerOnPage = posArrayA[20];
            short playerPageBase = sceneY;

            int playerOnPageX = posArrayA[18] - 88;
            int playerOnPageRX = posArrayA[18] + 88;
            // These bounds use the formation X from before this frame's move, so the bounce below
            // tests last frame's position.
            int leftEdge = posArrayA[15] + 224 * countersA[33];           // 左边界
            int rightEdge = posArrayA[15] + 224 * countersA[34] - 48;     // 右边界
            // ==================== 队列左右移动 ====================

            posArrayA[17]++;
            // Mode 1 moves left and mode 2 moves right; any other value leaves the formation
            // still. At a bound the formation steps 16 back and reverses in the same frame.
            switch (countersA[32]) {
                case 1:
                    // 左移模式: 每帧向左 16
                    if (leftEdge - 16 > 0) {
                        posArrayA[15] -= 16;
                    } else {
                        posArrayA[15] += 16;
                        countersA[32] = 2;    // 切换到右移
                    }
                    break;
                case 2:
                    // 右移模式: 每帧向右 16
                    if (rightEdge + 16 < 2816) {
                        posArrayA[15] += 16;
                    } else {
                        posArrayA[15] -= 16;
                        countersA[32] = 1;
                    }

                    break;
            }

            // This runs only in state exactly 4, not in combined states that include bit 4.
            if (currentState == 4) {
                // 各类气球的出发计时器递减
                for (byte gun = 0; gun < 4; gun++)
                    posArrayA[7 + gun]--;
            }

            // ==================== 气球更新与碰撞 ====================

            for (byte bi = 0; bi < countersA[0]; bi++) {
                int popVanished = 0;        // 本帧被打中 (0=否)
                byte popResult      = -1;   // 本帧要切换到的状态
                // Each balloon uses 9 bytes at countersA[169 + 9i] and 9 shorts at posArrayA[28 +
                // 9i]. For example, balloon 3 uses countersA[196..204] and posArrayA[55..63].
                int cfgBase     = 169 + bi * 9;   // countersA 中的气球数据基址
                int posBase = 28 + bi * 9;        // posArrayA 中的气球数据基址

                byte balloonType     = countersA[cfgBase + 0]; // 类别 (0..3)
                byte balloonState     = countersA[cfgBase + 1]; // 当前状态
                // The slot byte is row * 10 + col, so slot 23 is column 3, row 2.
                int balloonCol  = countersA[cfgBase + 2] % 10; // 列
                int balloonRow  = countersA[cfgBase + 2] / 10; // 行

                // 气球计时器递增
                if (balloonState != 0 || (currentState & 0x4) != 0)
                    posArrayA[posBase + 6]++;

                short balloonTimer = posArrayA[posBase + 6];

                switch (balloonState) {
                    case 0:
                        // --- 状态 0: 在队列中 ---
                        posArrayA[posBase + 0] = (short)(posArrayA[15] + balloonCol * 224 + 88);
                        posArrayA[posBase + 1] = (short)(posArrayA[16] + balloonRow * 176 + 64);

                        if (balloonType == 2) {
                            popResult = attachToTrack(cfgBase, posBase, balloonCol, balloonRow, balloonState, 2);
                        }

                        if (popResult != -1) {
                            countersA[11 + balloonType]++;
                            countersA[2]++;  // 出队数
                        }
                        // 出发检查: 计时器到期且同类出队不足 2 个
                        else if (posArrayA[7 + balloonType] < 0
                                && countersA[11 + balloonType] < 2
                                && (balloonType != 2 || countersA[29] == 0)) {
                            if (balloonCol < 5) {
                                // This break leaves the switch, not the loop. The balloon stays in
                                // state 0 and still goes through the collision checks this frame.
                                // Left-half columns launch only at X ≥ 512, right-half columns
                                // only at X ≤ 2304.
                                if (posArrayA[posBase + 0] < 512) break;

                                countersA[cfgBase + 7] = -1;   // 向左
                            } else {

                                if (posArrayA[posBase + 0] > 2304) break;
                                countersA[cfgBase + 7] = 1;    // 向右
                            }

                            countersA[11 + balloonType]++;
                            countersA[2]++;

                            // 重置该类的出发计时器
                            posArrayA[7 + balloonType] = posArrayA[11 + balloonType];
                            posArrayA[posBase + 2] = posArrayA[posBase + 0];   // 起点 X
                            posArrayA[posBase + 3] = posArrayA[posBase + 1];   // 起点 Y
                            if (balloonType == 3)
                                countersA[cfgBase + 8] = 0;
                            popResult = 2;
                        }
                        break;

                    case 1:
                        // --- 状态 1: 摆动下落 ---
                        {
                            int flightTime = 48 * balloonTimer;   // 已下落距离
                            short initSwayAngle = posArrayA[posBase + 4];      // 摆动幅度
                            // posArrayA[posBase + 5] must be nonzero here. Table indexes are kept
                            // in 0..511 by & 0x1FF, and the +128 starts the wave a quarter of that
                            // cycle in.
                            int period  = flightTime * 256 / posArrayA[posBase + 5] + 128 & 0x1FF; // 正弦表索引

                            // X = 起点 X + 正弦摆动
                            posArrayA[posBase + 0] = (short)(posArrayA[posBase + 2] - initSwayAngle
                                    + (initSwayAngle * ResourceLoader.sinTable[period] >> 16));
                            // Y = 起点 Y + 下落距离
                            posArrayA[posBase + 1] = (short)(posArrayA[posBase + 3] + flightTime);

                            int sign = 1;
                            if (initSwayAngle < 0) sign = -1;
                            // & 0x7F keeps the value in 0..127 before the byte cast.
                            countersA[cfgBase + 4] = (byte)(64 - sign
                                    * (16 * ResourceLoader.sinTable[period + 128 & 0x1FF] >> 16) & 0x7F);

                            // 第 10/15/30 帧投下一个落下物
                            if (balloonTimer == 10 || balloonTimer == 15 || balloonTimer == 30)
                                addPoint(posArrayA[posBase + 0], posArrayA[posBase + 1]);
                        }
                        break;

                    case 2:
                        // --- 状态 2: 翻转离队 ---
                        {
                            // 20 frames cover 256 index steps, half of the 512-step cycle.
                            int spinAngle = 256 * balloonTimer / 20;
                            int spinOffset = (256 * ResourceLoader.sinTable[spinAngle + 128 & 0x1FF] >> 16) - 256;

                            posArrayA[posBase + 0] = (short)(posArrayA[posBase + 2] - countersA[cfgBase + 7] * spinOffset);
                            posArrayA[posBase + 1] = (short)(posArrayA[posBase + 3] - (256 * ResourceLoader.sinTable[spinAngle] >> 16));
                            countersA[cfgBase + 4] = (byte)(128 + countersA[cfgBase + 7] * 64 * balloonTimer / 20 & 0x7F);

                            if (balloonType == 2)
                                popResult = attachToTrack(cfgBase, posBase, balloonCol, balloonRow, balloonState, 1);

                            // 20 帧后转入状态 1
                            if (popResult == -1)
                                if (balloonTimer >= 20) {
                                popResult = 1;
                                // 摆动幅度取决于与玩家的水平距离
                                posArrayA[posBase + 4] = (short)((posArrayA[posBase + 0] - posArrayA[18]) / 2);
                                if (posArrayA[posBase + 4] < -938)
                                    posArrayA[posBase + 4] = -938;
                                else if (posArrayA[posBase + 4] > 938) posArrayA[posBase + 4] = 938;
                                posArrayA[posBase + 2] = posArrayA[posBase + 0];
                                posArrayA[posBase + 3] = posArrayA[posBase + 1];
                                // 到 Y=2590 的距离决定摆动周期
                                posArrayA[posBase + 5] = (short)(2590 - posArrayA[posBase + 3]);
                                if (balloonType == 1)
                                    posArrayA[posBase + 5] /= 2;
                                else if (balloonType == 3 || balloonType == 2)
                                    posArrayA[posBase + 5] = (short)(3 * posArrayA[posBase + 5] / 4);
                                }

                        }
                        break;

                    case 3:
                        // --- 状态 3: 从顶部回到队列位置 ---
                        {
                            int newX = posArrayA[15] + balloonCol * 224 + 88;
                            int effectY = posArrayA[16] + balloonRow * 176 + 64;
                            int effectFrame;  // 距队列位置的剩余距离
                            byte effectOut;

                            // Above 288 the value is 64. From 288 down to 48 it ramps toward 128,
                            // e.g. a distance of 168 gives 96. & 0x7F turns 128 into 0, and below
                            // 48 it is 0.
                            if ((effectFrame = effectY - posArrayA[posBase + 1]) > 288) {
                                effectOut = 64;
                            }
                            else if (effectFrame >= 48) {
                                effectOut = (byte)(64 + 64 * (288 - effectFrame) / 240 & 0x7F);
                            }
                            else
                                effectOut = 0;

                            posArrayA[posBase + 0] = (short) newX;
                            posArrayA[posBase + 1] += 48;
                            countersA[cfgBase + 4] = effectOut;

                            // Less than one 48-unit step remains, so Y snaps exactly onto the
                            // slot.
                            if (effectFrame < 48) {
                                // 回到队列: 出队数--, 类别计数--
                                countersA[2]--;
                                countersA[11 + balloonType]--;
                                posArrayA[posBase + 1] = (short) effectY;
                                popResult = 0;
                            }
                        }
                        break;

                    // For its first 10 frames a state-5 balloon skips collision and the state
                    // switch entirely.
                    case 5:
                        // --- 状态 5: 刚被打中, 10 帧后转入状态 6 ---
                        if (balloonTimer >= 10)
                            popResult = 6;
                        else
                            continue;
                        break;

                    case 6:
                        // 状态 6: 已消失, 不参与碰撞
                        continue;
                }

                // 气球范围
                int bl = posArrayA[posBase + 0] - 80;
                int br = posArrayA[posBase + 0] + 80;
                int bt = posArrayA[posBase + 1] - 56;
                int bb = posArrayA[posBase + 1] + 56;

                // 飞镖打中气球
                if (countersA[30] == 1
                        && balloonState != 5
                        && sceneOffsetX < br && sceneOffsetXR > bl
                        && playerPageBase < bb && playerOnPage > bt) {
                    popVanished = 1;
                    // Clearing the flag here means later balloons in this frame cannot be hit by
                    // the same dart.
                    countersA[30] = 0;     // 飞镖消失
                }

                // 气球撞到玩家
                if ((currentState & 0x4) != 0 && balloonState != 5
                        && playerOnPageX < br && playerOnPageRX > bl
                        && 2502 < bb && 2678 > bt) {
                    playerHit = 1;
                    popVanished = 1;
                }

                if (popVanished != 0) {
                    popResult = 5;
                    // Only balloons out of formation are counted in countersA[2] and countersA[11
                    // + type].
                    if (balloonState != 0) {
                        countersA[2]--;
                        countersA[11 + balloonType]--;
                    }
                    countersA[1]--;

                    // countersA[6] holds one bit per collectible type, 1 << type.
                    if ((countersA[6] & 1 << balloonType) != 0) {
                        // 可收集的类别
                        countersA[7]--;
                        countersA[16 + balloonType]--;
                        if (balloonType == 3) countersA[29]--;

                        stateTable[8] += posArrayA[22 + balloonType];
                    } else {
                        missed = 1;
                    }
                    // 更新队列中最左与最右的非空列
                    countersA[35 + balloonCol]--;
                    // Columns countersA[33] up to, but not including, countersA[34] bound the
                    // non-empty columns. Both loops stop with at least one column left. For
                    // example, counts [0,2,0,1,0] with bounds 0 and 5 shrink to 1 and 4.
                    while (countersA[35 + countersA[33]] == 0 && countersA[33] < countersA[34] - 1)
                        countersA[33]++;
                    while (countersA[35 + countersA[34] - 1] == 0 && countersA[33] < countersA[34] - 1)
                        countersA[34]--;

                }


                // 气球离开场地: 从顶部重新进入

                if (popVanished == 0 && (posArrayA[posBase + 0] < 0 || posArrayA[posBase + 0] > 2816 || posArrayA[posBase + 1] > 2816)) {

                    if (posArrayA[posBase + 1] > 2816 && countersA[4] != 0)
                        missed = 1;

                    popResult = 3;
                    int respawnCol = countersA[cfgBase + 2] % 10;
                    posArrayA[posBase + 0] = (short)(posArrayA[15] + respawnCol * 224 + 88);
                    posArrayA[posBase + 1] = 0;     // 从屏幕顶部
                    countersA[cfgBase + 4] = 6;
                }

                // 切换到新状态
                if (popResult != -1) {
                    // Every state change resets the timer to 0. It also keeps the old state in
                    // slot +6, which attachToTrack compares against.
                    countersA[cfgBase + 6] = countersA[cfgBase + 1];  // 记录上一状态
                    countersA[cfgBase + 1] = popResult;
                    posArrayA[posBase + 6] = 0;
                    posArrayA[posBase + 7] = posArrayA[posBase + 8];
                }
            }

            // 飞镖上移, 超出顶部后消失
            if (countersA[30] != 0) {
                // The dart's Y is written only after the balloon loop, so every balloon was tested
                // against the full swept range.
                posArrayA[20] = sceneY;
                if (posArrayA[20] < 0)
                    countersA[30] = 0;
            }

            // 落下物
            for (byte bi = 0; bi < posArrayA[0]; bi++) {
                int bulletBase = 298 + bi * 2;
                short bulletBgY = posArrayA[bulletBase + 1];  // 移动前的 Y

                // Drops fall 80 per frame. The player test spans the old and new Y, as the dart
                // test does.
                posArrayA[bulletBase + 1] += 80;

                // 落下物 vs 玩家
                if ((currentState & 0x4) != 0 && playerOnPageX < posArrayA[bulletBase] + 8
                        && playerOnPageRX > posArrayA[bulletBase] - 8
                        && 2502 < posArrayA[bulletBase + 1] && 2678 > bulletBgY)
                    playerHit = 1;

                // 移除 (与末尾交换)
                if (playerHit != 0 || posArrayA[bulletBase + 1] > 2816) {
                    if (bi != posArrayA[0] - 1) {
                        posArrayA[bulletBase] = posArrayA[298 + (posArrayA[0] - 1) * 2];
                        posArrayA[bulletBase + 1] = posArrayA[298 + (posArrayA[0] - 1) * 2 + 1];
                    }
                    posArrayA[0]--;
                }
            }

            // 结果判定

            if (missed != 0) {
                // A miss takes priority over a hit on the player. A hit wins (64) only when
                // countersA[9] is set and stateTable[8] has reached posArrayA[5]; otherwise it
                // leads to state 16.
                exitReason = 128;
            } else {
                if (playerHit != 0) {
                    if (countersA[9] != 0 && stateTable[8] >= posArrayA[5])
                        exitReason = 64;
                    else
                        exitReason = 16;
                }
            }

            if ((currentState & 0x4) != 0) {
                // 可收集的气球已全部收集
                if (countersA[7] <= 0 && countersA[6] != 0 && (exitReason & 0x90) == 0)
                    exitReason = 64;
                else if (countersA[15] != 0
                        && ((countersA[15] & 1) == 0 || countersA[16] == 0)
                        && ((countersA[15] & 2) == 0 || countersA[17] == 0)
                        && ((countersA[15] & 4) == 0 || countersA[18] == 0)
                        && ((countersA[15] & 8) == 0 || countersA[19] == 0)
                        && (exitReason & 0x90) == 0)
                    exitReason = 64;

                // 时间耗尽
                if (countersA[8] != 0 && posArrayA[3] >= posArrayA[4]) {
                    // The time limit runs after the goal checks and overrides any earlier result,
                    // including 16.
                    if (countersA[9] != 0) {
                        if (stateTable[8] >= posArrayA[5])
                            exitReason = 64;
                        else
                            exitReason = 128;
                    }
                    else if (countersA[15] == 0) {
                        exitReason = 64;
                    } else {
                        exitReason = 128;
                    }
                }

                // 飞镖用尽
                if (countersA[5] != 0 && posArrayA[6] <= 0 && countersA[30] == 0
                        && exitReason != 64)
                    exitReason = 128;
            } else if ((currentState & 0x10) != 0) {
                // State 0x10 fails after 10 frames. State 2 moves to 4 after 20 frames. State 8
                // moves to 4 after 30 frames once every balloon is back in formation.
                if (posArrayA[1] >= 10)
                    exitReason = 128;
            } else if ((currentState & 2) != 0) {
                if (posArrayA[1] > 20) {
                    countersA[31]--;
                    exitReason = 4;
                }
            } else if ((currentState & 8) != 0 && posArrayA[1] > 30 && countersA[2] <= 0) {
                countersA[31]--;
                exitReason = 4;
            }
        } else {

            // 0x80000000 is Integer.MIN_VALUE, the state setupStage(2) sets.
            if ((currentState & 0x80000000) != 0) {
                GameData.processInput(pressedKeys);
                pressedKeys = 0;
                if (GameData.flags[210] != 0)
                    exitReason = 2;
            }
        }

        // ==================== 状态切换 ====================


        if (exitReason != 0) {
            // 清除输入
            pressedKeys = 0;
            // Clearing keys stops a held key from acting in the next state.
            heldKeys = 0;

            // 64 and 128 leave currentState unchanged here, and the result of applyEvent is
            // returned to the caller.
            if (exitReason == 64) {
                stateTable[7] = 1;
                return applyEvent(536870912);
            }

            if (exitReason == 128) {
                stateTable[7] = 0;
                return applyEvent(536870912);
            }
            // Any other result becomes the new state directly, and the frame counter restarts at
            // 0.
            currentState = exitReason;
            posArrayA[1] = 0;
        }

        return 0;
    }

    /** 气球跟随所指的另一个气球，沿用其运动参数 */
    private static byte attachToTrack(int cfgBase, int posBase, int newX, int newY, int newState, int type) {
        byte trackedIdx = countersA[cfgBase + 3];  // 被跟随气球的索引
        int tBase = 169 + trackedIdx * 9;
        int tPosBase = 28 + trackedIdx * 9;

        // This succeeds only when the tracked balloon's previous state equals the caller's state
        // and its current state equals the requested one, i.e. it has just made that same move.
        if (trackedIdx < 0 || countersA[tBase + 6] != newState || countersA[tBase + 1] != type)
            return -1;

        // 状态 2: 最多跟随 2 个气球
        if (type == 2 && countersA[tBase + 8] >= 2) return -1;

        countersA[tBase + 8]++;  // 跟随数+1
        int baseCol = countersA[tBase + 2] % 10;
        int baseRow = countersA[tBase + 2] / 10;

        // 起点按行列差偏移
        posArrayA[posBase + 2] = (short)(posArrayA[tPosBase + 2]
                + (newX - baseCol) * 224);
        posArrayA[posBase + 3] = (short)(posArrayA[tPosBase + 3]
                + (newY - baseRow) * 176);
        // 方向继承
        countersA[cfgBase + 7] = countersA[tBase + 7];
        // 摆动参数继承
        posArrayA[posBase + 4] = posArrayA[tPosBase + 4];
        posArrayA[posBase + 5] = posArrayA[tPosBase + 5];

        return countersA[tBase + 1];  // 返回被跟随气球的状态
    }

    /** 添加落下物 */
    private static void addPoint(int x, int y) {
        // Drops are stored as (x, y) pairs from posArrayA[298], and the count is kept in
        // posArrayA[0].
        int idx = 298 + posArrayA[0] * 2;
        posArrayA[idx + 0] = (short) x;
        posArrayA[idx + 1] = (short) y;
        posArrayA[0]++;
    }

    /** 设置阶段 */
    private static void setupStage(int stage) {
        switch (stage) {
            case 0:
                // posArrayC[41] is the next free 13-slot block. Blocks start at 197 and are handed
                // out in step 1.
                posArrayC = new int[332];
                posArrayC[41] = 197;
                configTable[4] = 0;
                posArrayC[43] = -1;
                break;

            case 1: {
                // 读取关卡数据
                byte[] data = ResourceLoader.loadCachedBytes("/pm.cat", 0);
                int levelIndex = stateTable[10];   // 关卡编号
                int pos = 2; // data 游标
                int i;
                posArrayC[13] = 0;
                posArrayC[14] = 1;
                posArrayC[15] = 0;
                posArrayC[16] = -1;
                posArrayC[17] = 0;
                posArrayC[18] = 1;
                posArrayC[19] = 2;
                posArrayC[20] = 4;
                posArrayC[21] = 8;

                posArrayC[128] = 0;
                posArrayC[159] = 0;

                // 14 个 32 位小端整数
                for (i = 2; i >> 4 == 0; i++, pos += 4)
                {
                    posArrayC[128 + i] = data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
                }

                // 144 gets 143 and 157 gets 130. With the end copies and the zeros at 128 and 159,
                // slots 128..159 read the same from either end.
                for (i = 0; i < 14; i++) {
                    // 镜像到后半部分
                    posArrayC[144 + i] = posArrayC[143 - i];
                }
                posArrayC[129] = posArrayC[130];
                posArrayC[158] = posArrayC[130];

                // 7 bytes, each times 15, go to [24..30]; then 8 raw bytes go to [31..38].
                for (i = 0; i < 7; i++, pos++) {
                    posArrayC[24 + i] = (data[pos] & 0xFF) * 15;
                }
                for (i = 0; i >> 3 == 0; i++, pos++) {
                    posArrayC[31 + i] = data[pos] & 0xFF;
                }

                // 关卡偏移表
                int off = data[pos + 2 * levelIndex] & 0xFF | (data[pos + 2 * levelIndex + 1] & 0xFF) << 8;
                pos = off;

                int flags = data[pos] & 0xFF;
                pos++;

                posArrayC[39] = flags;

                if ((flags >> 0 & 1) != 0) {
                    configTable[3] = 15 * (data[pos] & 0xFF);
                    pos++;
                    if ((flags >> 7 & 1) != 0)
                        stateTable[32] |= 2;
                }

                if ((posArrayC[39] & 8) != 0) {
                    int v = posArrayC[41];
                    posArrayC[43] = v;
                    posArrayC[v + 0] = 4096;
                    posArrayC[v + 1] = 4480;
                    posArrayC[v + 2] = 150;
                    posArrayC[v + 11] = 2;
                    posArrayC[v + 12] = 0;

                    posArrayC[41] += 13;
                }

                posArrayC[45] = data[pos] & 0xFF;
                pos++;

                posArrayC[44] = data[pos] & 0xFF;
                pos++;

                posArrayC[46] = data[pos] & 0xFF;
                pos++;

                posArrayC[47] = data[pos] & 0xFF;
                pos++;

                posArrayC[48] = data[pos] & 0xFF;
                pos++;

                // 16 位: 低 5 位 X 格, 5-9 位 Y 格, 10-11 位方向
                int word = data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8;
                pos += 2;
                posArrayC[51] = ((word & 0x1F) + 2 << 8) + 128;
                posArrayC[52] = ((word >> 5 & 0x1F) + 0 << 8) + 128;
                if ((word & 0x1F) == 13 && (word >> 5 & 0x1F) == 23)
                    posArrayC[51] += 128;

                posArrayC[56] = word >> 10 & 3;
                posArrayC[57] = posArrayC[56];

                posArrayC[58] = 128;
                posArrayC[59] = 128;
                posArrayC[61] = 1;

                posArrayC[160] = 0;
                posArrayC[161] = 0;
                posArrayC[190] = 0;
                posArrayC[191] = 0;
                // 28 words go to [162..189], with 160, 161, 190 and 191 zeroed, giving 32 words.
                for (i = 2; i < 30; i++, pos += 4)
                    posArrayC[160 + i] = data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;

                // 条目数
                posArrayC[12] = data[pos] & 0xFF;
                pos++;

                // 每个条目 2 字节, 占 16 个槽
                int addr = 64;
                for (int n = 0; n < posArrayC[12]; n++)
                {
                    int entry = data[pos] & 0xFF | (data[pos + 1] & 0xFF) << 8;
                    posArrayC[addr + 0] = ((entry & 0x1F) + 2 << 8) + 128;
                    posArrayC[addr + 1] = ((entry >> 5 & 0x1F) + 0 << 8) + 128;
                    posArrayC[addr + 5] = entry >> 10 & 3;
                    posArrayC[addr + 11] = entry >> 12 & 3;

                    // Value 3 sets neither [9] nor [12].
                    switch (entry >> 14 & 3)
                    {
                        case 0:
                            posArrayC[addr + 9] = 2;
                            posArrayC[addr + 12] = posArrayC[addr + 11];
                            break;
                        case 1:
                            posArrayC[addr + 9] = 256;
                            posArrayC[addr + 12] = posArrayC[addr + 11];
                            break;
                        case 2:
                            posArrayC[addr + 9] = 512;
                            posArrayC[addr + 12] = 5;
                            posArrayC[addr + 15] = 150;
                            posArrayC[addr + 7] = 80;
                            posArrayC[addr + 8] = 80;
                            break;
                    }
                    posArrayC[addr + 7] = 120;
                    posArrayC[addr + 8] = 64;

                    switch (posArrayC[addr + 11])
                    {
                        case 0:
                            posArrayC[addr + 13] = 28;
                            posArrayC[addr + 14] = 1;
                            break;
                        case 1:
                            posArrayC[addr + 13] = 3;
                            posArrayC[addr + 14] = 1;
                            break;
                        case 2:
                            posArrayC[addr + 13] = 28;
                            posArrayC[addr + 14] = 29;
                            break;
                        case 3:
                            posArrayC[addr + 13] = 3;
                            posArrayC[addr + 14] = 29;
                            break;
                    }

                    pos += 2;
                    addr += 16;
                }
            }
            break;
            case 2:
                int i = 0;

                // 统计 32 个字中置位的总数
                posArrayC[22] = 0;
                for (; i < 32; i++)
                {
                    // bits &= bits - 1 clears the lowest set bit, so each round counts one bit
                    // across the 32 words 160..191.
                    for (int bits = posArrayC[160 + i]; bits != 0; bits &= bits - 1)
                        posArrayC[22]++;
                }
                // This counts bits 3 and 23 of words 163 and 188, giving 0..4.
                posArrayC[42] = (posArrayC[163] >> 3 & 1) + (posArrayC[163] >> 23 & 1) + (posArrayC[188] >> 3 & 1) + (posArrayC[188] >> 23 & 1);

                currentState = Integer.MIN_VALUE;
                break;
        }
    }

    /** 清除阶段 */
    private static void releaseStage() {
        // setupStage(0) must run again before stages 1 or 2 use posArrayC.
        posArrayC = null;
    }

}
