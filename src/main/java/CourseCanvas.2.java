import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class CourseCanvas extends Canvas implements Runnable
{
    public static NamcoGolf game; 
    public static Thread gameThread;

   
    public static int lastEvent = -1; 
 
    public static int cursorX2;
    public static int cursorX2_3;
    public static int cursorY2;

    private static int cursorIndex;
    public static int currentCommand = -1;
    
    public static int mode;
    private static int subMode; 
    private static int returnMode;
    
    public static String assetPath; 
    public static int hasUrl; 
    public static String[] assetNames; 
    public static byte[] bitmapData; 

    private static Image spriteSheet; 
    private static int spriteY;


    private static byte[] levelData2; 
    private static int particleCount;

    private static int[] particleData; 
    private static int aimPower;

 
    public static int[] gameState; 
    public static int[][] cells;
    public static int[] counters;


    private static int requestFlags; 
   
    public static int colorRed = 0xF800; 
    public static int colorGreen = 0x1400; 
    public static int colorBlue = 110; 

   
    private static byte[] levelData; 
    private static int inputBits;
    private static int loadStep;
    private static int stateFlag;
    private static int pauseCount;
    private static boolean paused; 
    public static boolean busy;
    private static int[] keyComboActive = new int[9];
    private static int[] keyArgs = new int[9];

    private static int stepCounter;
    private static Image[] images; 
    private static byte[][] collisionMap;

    private static short[] spriteFrames;

    public static int frameTime2;
    private static int cameraX; 
    private static int ballAngle; 
    public static int currentPlayer; 
    private static int[] ballState2; 
    private static int mapWidth; 
    private static int mapHeight; 
    public static int frameCount2;
    
    public static int frameCounter;

    private static void updateState2()
    {
        busy = false;
        
        stepCounter++;
        // Runs on the call that brings stepCounter to 0. Request flag 8 keeps what is already
        // loaded.
        if ( stepCounter == 0 && (requestFlags & 8) == 0 )
        {
            try {
                currentPlayer = 0;
                releaseStageImages();
                resetAll();
                resetState();
                freeImages();
                GameData.release();
                SoundPlayer.release();
            } catch ( Exception | OutOfMemoryError e){

            } catch(Error e ){ 
                
            }
            System.gc();
        }
        // A non-zero currentPlayer here means a load step threw. Setting -2 lets one call pass
        // idle at -1, and the call after that, at 0, releases everything and restarts the load.
        if (currentPlayer != 0)
        {
            stepCounter = -2;
            currentPlayer = 0;
            return;
        }
        // Steps 20 and 21 do nothing, so the sequence ends two calls after the last load group.
        if (stepCounter == 22)
        {
            if ((requestFlags&0x10) != 0 ){
                setScreen(2);
                return;
            }
            GameData.finishLoading();
            lastEvent = -1;
            // The request flags are cleared only on completion, so a retry repeats the same
            // groups.
            requestFlags = 0;
            setMode(returnMode);
            return;
        }

        // loading runs in groups of four sub-steps, one group per kind of data
        if ( stepCounter >= 0 && stepCounter < 20 )
        {
            try {
                switch (stepCounter >> 2)
                {
                    case 0:
                        if ((requestFlags & 4) != 0)
                        {
                            SoundPlayer.load(stepCounter & 3);
                            return;
                        }
                        // With the group's flag clear, setting the low two bits makes the next
                        // increment jump to the next group: 4 becomes 7, and the next call starts
                        // at 8.
                        stepCounter |= 3;
                        return;

                    case 1:
                        if((requestFlags &  1) != 0) {
                                loadImages(stepCounter & 3 , subMode);
                                GameData.load(subMode, stepCounter & 3,  lastEvent);
                                // For subModes 3 and 4 the last sub-step resets stateIndex; the
                                // break leaves the switch and the method ends just as it would on
                                // return.
                                if ( (stepCounter & 3) == 3 ){
                                    if ( subMode == 3){
                                        GameData.stateIndex = 0;
                                        break;
                                    }
                                    else if ( subMode == 4 ){
                                        GameData.stateIndex = 0;
                                        break; 
                                    }   
                                }                   
                                return;
                        }
                        else 
                        {
                            stepCounter |= 3;
                            return;
                        }

                    case 2:
                        if((requestFlags & 2) != 0){
                            handleInput(stepCounter & 3);
                            return; 
                        }
                        else{
                            stepCounter |= 3;
                            return;
                        }
                    case 3:
                        if ((requestFlags & 2) != 0)
                        {
                            updateScene(stepCounter & 3);
                            return;
                        }
                        else
                        {
                            stepCounter |= 3;
                            return;
                        }
                    case 4:
                        if ((requestFlags & 2) != 0)
                        {
                            loadStageImages(stepCounter & 3);
                            return;
                        }
                        else
                        {
                            stepCounter |= 3;
                            return;
                        }
                    
                    default:
                        return;
            }
            } 
            catch (Exception e){
                // Any failure, including OutOfMemoryError, is reported through currentPlayer and
                // handled on the next call.
                currentPlayer = -1;
                return;


            } catch (java.lang.OutOfMemoryError o){
                currentPlayer = -1;
                return; 
            }
            catch (java.lang.Error e){
                currentPlayer = -1;
                return; 
            }

    
            
        }
    }

    public static void openUrl(){
        try{
            // A failed request is ignored, and screen 6 is set either way.
            game.platformRequest(assetPath);
        } catch(Exception e){


        }
        setScreen(6);
    }
    public static void initFrameTable() {
        GameData.images[0] = -1;
        GameData.images[50] = 1081076;
        GameData.images[51] = 29050;
        GameData.images[52] = 2122552;
        GameData.images[53] = 3169628;
        GameData.images[54] = 2118452;
        GameData.images[55] = 2116852;
        GameData.images[56] = 1064626;
        GameData.images[57] = 0x35E8;
        GameData.images[58] = 11650;
        GameData.images[59] = 0x1029CC;
        
        GameData.images[2] = 1;
        // A value of 5 opens slots 0 and 1 of the row, and 141..144 = 2 counts them.
        GameData.images[97] = 5;
        GameData.images[141] = 2;

        GameData.images[98] = 5; 
        GameData.images[142] = 2;

        GameData.images[99] = 5;
        GameData.images[143] = 2;

        GameData.images[100] = 5;
        GameData.images[144] = 2;

        // Entries 101..140 form four rows of ten, read by applyEvent as 101 + 10 * modeIndex +
        // slot; index ends at 140.
        int index = 101;
        GameData.images[index++] = 12;
        GameData.images[index++] = 12;
        GameData.images[index++] = 13;
        GameData.images[index++] = 42;
        GameData.images[index++] = 24;
        GameData.images[index++] = 25;
        GameData.images[index++] = 35;
        GameData.images[index++] = 36;
        GameData.images[index++] = 48;
        GameData.images[index++] = 49;

        index = 111;
        GameData.images[index++] = 30;
        GameData.images[index++] = 31;
        GameData.images[index++] = 32;
        GameData.images[index++] = 33;
        GameData.images[index++] = 34;
        GameData.images[index++] = 35;
        GameData.images[index++] = 36;
        GameData.images[index++] = 37;
        GameData.images[index++] = 38;
        GameData.images[index++] = 39;
        GameData.images[index++] = 40;
        GameData.images[index++] = 41;
        GameData.images[index++] = 42;
        GameData.images[index++] = 43;
        GameData.images[index++] = 44;
        GameData.images[index++] = 54;
        GameData.images[index++] = 64;
        GameData.images[index++] = 74;
        GameData.images[index++] = 84;
        GameData.images[index++] = 94;

        GameData.images[index++] = 12;
        GameData.images[index++] = 23;
        GameData.images[index++] = 35;
        GameData.images[index++] = 36;
        GameData.images[index++] = 48;
        GameData.images[index++] = 49;
        GameData.images[index++] = 73;

        GameData.images[index++] = 25;
        GameData.images[index++] = 15;
        GameData.images[index] = 26;

        GameData.images[96] = 0;

        GameData.images[60] = 8100;
        GameData.images[61] = 860;
        GameData.images[62] = 1020;
        GameData.images[63] = 980;
        GameData.images[64] = 990;
        GameData.images[65] = 1000;
        GameData.images[66] = 930;
        GameData.images[67] = 1050;
        GameData.images[68] = 1000;

        GameData.images[69] = 1000;
        GameData.images[70] = 9000;
        GameData.images[71] = 1000;
        GameData.images[72] = 1000;
        GameData.images[73] = 1000;
        GameData.images[74] = 1000;
        GameData.images[75] = 1000;
        GameData.images[76] = 1000;
        GameData.images[77] = 1000;
        GameData.images[78] = 1000;
        GameData.images[79] = 1000;
        GameData.images[80] = 9500;
        GameData.images[81] = 1000;
        GameData.images[82] = 1000;
        GameData.images[83] = 1000;
        GameData.images[84] = 1000;
        GameData.images[85] = 1000;
        GameData.images[86] = 1000;
        GameData.images[87] = 1000;
        GameData.images[88] = 1000;
        GameData.images[89] = 1000;     
    }

    private static void loadResources() {
        ResourceLoader.option = GameData.images[4];
        gameState = new int[35];
        cells = new int[4][15];

        counters = new int[5];
        counters[0] = 0;
        counters[1] = 64;

        gameState[28] = 2;
        gameState[29] = 4;
        gameState[30] = 8;
        gameState[31] = 16;
        GameData.images[171] = -1;

        try{
            spriteSheet = Image.createImage("/mpac.png");
            levelData2 = ResourceLoader.loadBytes("/mpac.bin", 72);
        } catch(Exception e){

        }
        
        spriteFrames = new short[9];
        spriteFrames[6] = 0;
        spriteFrames[0] = 191;
        spriteFrames[2] = 221;
        spriteFrames[4] = 231;
    
    }

    private static void handleInput(int step)
    {
        if (mode == 1)
        {
            loadStage(step);
            return;
        }

        // 0x1e matches the single-bit modes 2, 4, 8 and 16.
        if ((mode & 0x1e) != 0)
        {
            if (step == 0)
            {
                gameState[32] = 1;
            }

            if (mode == 4)
            {
                setupStage(step);
                return;
            }

            if (mode == 2)
            {
                setStage(step);
                return;
            }

            if (mode == 8)
            {
                initLevel(step);
                return;
            }

            if (mode == 16)
            {
                loadLevel(step);
                return;
            }
        }
        return;
    }

    /**
     * Each release group is followed by System.gc() so the collector can run between groups.
     */
    private static void resetState(){
        releaseSection();
        System.gc();
        clearArrays();
        releaseStage();
        System.gc();
        releaseData();
        clearLevelData();
        System.gc();
    }
    private static void loadImages(int index, int subMode) throws IOException{

        // Only sub-step 2 of subMode 1 loads anything.
        if ( subMode == 1 &&  index == 2 ){

            images = new Image[5];
            collisionMap = new byte[5][];
            
            images[0] = Image.createImage("/gfch1w.png");
            collisionMap[0] = ResourceLoader.loadBytes("/gfch1w.bin", 24);
            images[1] = Image.createImage("/gfch2w.png");
            collisionMap[1] = ResourceLoader.loadBytes("/gfch2w.bin", 24);
            images[2] = Image.createImage("/gfch3w.png");
            collisionMap[2] = ResourceLoader.loadBytes("/gfch3w.bin", 24);
            images[3] = Image.createImage("/gfch4w.png");
            collisionMap[3] = ResourceLoader.loadBytes("/gfch4w.bin", 24);
            // images[151] selects the fifth image and map; a value outside 0..3 leaves entry 4
            // null.
            if ( GameData.images[151] == 0){
                images[4] = Image.createImage("/gfch1l.png");
                collisionMap[4] = ResourceLoader.loadBytes("/gfch1l.bin", 24);
            }
            else if ( GameData.images[151] == 1 ){
                images[4] = Image.createImage("/gfch2l.png");
                collisionMap[4] = ResourceLoader.loadBytes("/gfch2l.bin", 24);
            }
            else if ( GameData.images[151] == 2 ){
                images[4] = Image.createImage("/gfch3l.png");
                collisionMap[4] = ResourceLoader.loadBytes("/gfch3l.bin", 24);
            }
            else if ( GameData.images[151] == 3 ){
                images[4] = Image.createImage("/gfch4l.png");
                collisionMap[4] = ResourceLoader.loadBytes("/gfch4l.bin", 24);
            }

            particleCount = 0;
            // 350 ints hold at most 50 particles of seven ints each.
            particleData = new int[350];
        }
    }

    private static void freeImages(){
        particleData = null;
        images = null;
        collisionMap = null;
    }
    private static void resetMode(){
        if ((mode & 0x1e) != 0)
        {
            applyEvent(Integer.MIN_VALUE);
        }
        return;
    }

    private static void updateLogic(){
        int result = 0;
        cursorX2++;
        cursorY2++;
        if (mode == 1 )
        {
            result = updateGame();
        }
        else if ( (mode & 0x1e) != 0 )
        {
            int prev = cursorX2_3;

            // A pending combo 2 forces a finish with gameState[7] = 1 and gameState[8] = 150, then
            // records it as event 0x20000000.
            if (keyComboActive[2] != 0)
            {
                keyComboActive[2] = 0;
                gameState[7] = 1;
                gameState[8] = 150;
                result = applyEvent(0x20000000);
            }

            // 0xa0000000 matches a last event of Integer.MIN_VALUE or 0x20000000. cursorY2 counts
            // calls since the last event, so input is dropped for the first 15 calls after it, and
            // only bit 0x20 carries into the next call.
            if ((cursorX2_3 & 0xa0000000) != 0)
            {
                if (cursorY2 <= 15)
                {
                    inputBits = 0;
                }
                GameData.handleInput(inputBits);
                inputBits &= 0x20;
                
                // After a MIN_VALUE event this moves on to 0x8000000; after 0x20000000 it returns
                // 32 for setScreen2.
                if (GameData.images[210] != 0)
                {
                    if (cursorX2_3 == Integer.MIN_VALUE)
                    {
                        result = applyEvent(0x8000000);
                    }
                    else 
                    {
                        result = 32;
                    }
                }
            }
            else if (mode == 4)
            {
                // Event 0x8000000 turns into 0x4000000 after 60 calls; until then, and after it,
                // the mode's own update runs.
                if (cursorX2_3 == 0x8000000 && cursorY2 >= 60)
                {
                    result = applyEvent(0x4000000);
                }
                else 
                {
                    result = updateState();
                }
            }
            else if (mode == 2)
            {
                if (cursorX2_3 == 0x8000000 && cursorY2 >= 60)
                {
                    result = applyEvent(0x4000000);
                }
                else 
                {
                    result = updateFrame2();
                }
            }
            else if (mode == 8)
            {    
                if (cursorX2_3 == 0x8000000 && cursorY2 >= 60)
                {
                    result = applyEvent(0x4000000);
                }
                else 
                {
                    result = updateSprites();
                }
            }
            else if (mode == 16)
            {
                if (cursorX2_3 == 0x8000000 && cursorY2 >= 60)
                {
                    result = applyEvent(0x4000000);
                }
                else 
                {
                    result = updatePhysics();
                }
            }

        if (cursorX2_3 != prev)
        {
            cursorY2 = 0;
        }
        }
        // 0x40 restarts in mode 4 without the release setScreen2 performs; any other non-zero
        // result goes to setScreen2.
        if (result == 0x40)
        {
            cursorX2 = 0;
            setMode(4);
            return;    
        }
        else if ( result != 0 )
        {
            setScreen2(result);
            cursorX2 = 0;
        }
        
        return;
    
    }

    public static void setScreen2(int screen)
    {
        // 32 and 0x80 route by gameState[9]; any other value is stored as the mode before
        // setMode(6).
        if (screen == 32)
        {
            resetState();
            if (gameState[9] == 1)
            {
                mode = 1;
                setMode(6);
            }
            else 
            {
                lastEvent = 9;
                setMode(4);
            }
        }
        else if (screen == 0x80)
        {
            if ((mode & 0x1e) != 0)
            {
               if (gameState[9] == 0)
               {
                   lastEvent = 9;
                   setMode(4);
               }
               else{
                   gameState[9] = 0;
                   lastEvent = 2;
                   setMode(4);
               }
            }
            else 
            {
                lastEvent = 2;
                setMode(4);
            }
        }
        else {
            resetState();
            mode = screen;
            setMode(6);
        }
        cursorX2 = 0;
    }
    /**
     * Every event is stored in cursorX2_3 with cursorY2 reset, which updateLogic uses to time the
     * next step. Other event values are only stored, and the result is always 0.
     */
    private static int applyEvent(int event)
    {
        int modeIndex = 0;
        if (event == Integer.MIN_VALUE)
        {
            gameState[8] = 0;
            gameState[7] = 0;
            if (mode == 2)
            {
                GameData.images[214] = 0xa;
            }
            else if (mode == 4)
            {
                GameData.images[214] = 0xb;
            }
            else if (mode == 8)
            {
                GameData.images[214] = 0xd;
            }
            else if (mode == 16)
            {
                GameData.images[214] = 0xf;
            }
            GameData.setState(3);
        }
        else if (event == 0x20000000)
        {

    
            modeIndex = mapModeIndex(mode);
            int slot = gameState[10];
            int shift = slot << 1;

            // Best values sit at 101 + 10 * modeIndex + slot, four rows of ten. Mode must be 2, 4,
            // 8 or 16 here, since a modeIndex of -1 would index below that table. images[187]
            // keeps the old best and 188 flags a new one.
            GameData.images[187] = GameData.images[101 + 10 * modeIndex + slot];
            GameData.images[188] = 0;


            // Only a strictly higher value replaces the stored best; a tie leaves 188 at 0.
            if (gameState[8] > GameData.images[187])
            {
                GameData.images[101 + 10 * modeIndex + slot] = gameState[8];
                GameData.images[188] = 1;
            }

            // Each of entries 97..100 packs ten 2-bit slot states, with slot n at bits 2n..2n+1;
            // state 1 is open and 2 is cleared. Clearing an open slot while gameState[9] is 0
            // marks it 2 and opens the next slot, whose index is the row's count in 141..144. No
            // slot opens once the count reaches ten.
            if (gameState[9] == 0 && gameState[7] == 1 && (GameData.images[97 + modeIndex] >> shift & 3) == 1)
            {

                GameData.images[97 + modeIndex ] &= ~(3 << shift);
                GameData.images[97 + modeIndex ] |= 2 << shift;

                if (GameData.images[141 + modeIndex] < 10)
                {
                    // Example: a row value of 5 (slots 0 and 1 open) with count 2. Clearing slot 0
                    // gives 6, opening slot 2 sets bit 4 for 22, and the count becomes 3.
                    int r = GameData.images[141 + modeIndex] << 1;
                    GameData.images[97 + modeIndex ] |= 1 << r;
                    GameData.images[141 + modeIndex ]++;
                }

            }

            GameData.save();
            ResourceLoader.delay(1000);

            if (gameState[9] == 0)
            {
                GameData.setState(5);
            }
            else 
            {
                GameData.setState(4);
            }
        }

        else if (event == 0x8000000)
        {

            gameState[32] |= 1;
        
            if (mode == 4)
            {
                SoundPlayer.play(4, false, false);
            }
            else if (mode == 2)
            {
                SoundPlayer.play(3, false, false);
            }
            else if (mode == 8)
            {
                SoundPlayer.play(5, false, false);
            }
            else if (mode == 16)
            {
                SoundPlayer.play(6, false, false);
            }
        }
        cursorY2 = 0;
        cursorX2_3 = event;
        return 0;
    }

    private static int mapModeIndex(int mode)
    {
        if (mode == 2)
        {
            return 0;
        }
        if (mode == 4)
        {
            return 1;
        }
        if (mode == 8)
        {
            return 2;
        }
        if (mode == 16)
        {
            return 3;
        }
        // Any other mode returns -1.
        return -1;
    }

    private static void handleSelection()
    {
        if (keyComboActive[1] != 0)
        {
            if (keyArgs[1] >= 1 && keyArgs[1] <= 27)
            {
                GameData.images[8] = 1;
                resetPlayerState();
                // keyArgs[1] from 1 to 27 gives gameState[3] 0..2 and gameState[4] 0..8; 11 gives
                // 1 and 1. Out-of-range values are dropped, but the combo is still cleared.
                gameState[3] = (keyArgs[1] - 1) / 9;
                gameState[4] = (keyArgs[1] - 1) % 9;
                setScreen2(1);
                setMode(6);
            }
            keyComboActive[1] = 0;
            keyArgs[1] = 0;
        }

        if (keyComboActive[4] != 0)
        {
            keyComboActive[4] = 0;
            // 0x55555 sets all ten 2-bit slots to 1, and counts of 10 stop further slots from
            // opening.
            GameData.images[97] = 0x55555;
            GameData.images[141] = 10;
            GameData.images[98] = 0x55555;
            GameData.images[142] = 10;
            GameData.images[99] = 0x55555;
            GameData.images[143] = 10;
            GameData.images[100] = 0x55555;
            GameData.images[144] = 10;
            GameData.images[42] = 0x5555;
            GameData.images[41] = 8;
            GameData.images[96] = 3;
        }
    }

    private static boolean updateSensors(int kind, int phase)
    {
            
        boolean changed = false;
       
        if (kind == 1 && (phase == 5 || phase == 15))
        {
            int elapsed = frameTime2 - GameData.animValues[209];
            GameData.animValues[209] = frameTime2;
            // animValues[210] is a 12-bit phase, 4096 being one turn, that cycles once per 800
            // units of frameTime2. The shift overflows once elapsed exceeds about 524,000.
            GameData.animValues[210] += (elapsed << 12) / 800;
            GameData.animValues[210] &= 4095;
            if (phase == 15)
            {
                GameData.animValues[208] += elapsed;
                // Every 100 units of accumulated time emit two particles with mirrored x offset
                // and velocity, so a long frame emits several pairs in one call.
                while (GameData.animValues[208] > 100)
                {
                    GameData.animValues[208] -= 100;
                    spawnParticles(1, -0x10000, 0, 0, 15000, 0, 131000, 3750, 0, 8733);
                    spawnParticles(1, 0x10000, 0, 0, -15000, 0, 131000, 3750, 0, 8733);
                }
                // dt is elapsed rescaled so 1000 units become 4096; elapsed 250 gives 1024.
                applyGravity((elapsed << 12) / 1000);
            }
        }
        if (kind == 2 || kind == 1)
        {
            int elapsed = frameTime2 - GameData.animValues[239];
            GameData.animValues[237] = elapsed;

            // animValues[240] ramps 0..4096 over the first 1000 units and sets 244 at the top.
            // Past halfway, 242 ramps over units 500..1500 and sets 245. Once 242 reaches 4096,
            // neither updates again.
            if (GameData.animValues[242] < 4096)
            {
                GameData.animValues[240] = elapsed * 4096 / 1000;
                if (GameData.animValues[240] >= 4096)
                {
                    GameData.animValues[240] = 4096;
                    GameData.animValues[244] = 1;
                }
                if (GameData.animValues[240] > 2048)
                {
                    GameData.animValues[242] = (elapsed - 500) * 4096 / 1000;
                    
                    if (GameData.animValues[242] >= 4096)
                    {
                       GameData.animValues[242] = 4096;
                       GameData.animValues[245] = 1;
                    }
                }
            }

            // A 3000-unit cycle, wrapped to 12 bits.
            GameData.animValues[236] = GameData.animValues[237] * 4096 / 3000;
            GameData.animValues[236] &= 4095;
            changed = true;
        }
        if (kind == 1 && phase != 5 || kind == 2)
        {
            
            spriteFrames[7] = (short) (4095 & GameData.animValues[237] * 4096 / 660);
            // The 660-unit phase maps to frames 0..2; a phase of 2048 gives 1. The frame fields
            // are rewritten, and a change reported, only when the frame index moves.
            int frame = 3 * spriteFrames[ 7] >> 12;
            if (GameData.animValues[100] != 17 + frame)
            {
                GameData.animValues[100] = 17 + frame;
                GameData.animValues[101] = 29 + frame;
                changed = true;
            }
        }
     
        return changed;
    }

    // particles take 7 ints each; one that falls below zero is replaced by the last one
    private static void applyGravity(int dt)
    {
        int index = 0;
    

        while (index < particleCount)
        {
            // Offsets 3 and 5 are velocities for positions 0 and 2, scaled by dt/4096. Offset 5
            // also loses 8192 * dt / 256 each call, and the height update already includes that
            // change.
            particleData[index + 0] += particleData[index + 3] * dt >> 12;
            particleData[index + 2] += (particleData[index + 5] * dt >> 12) + ((-8192 * dt >> 8) * dt >> 12);
            particleData[index + 5] += -8192 * dt >> 8;
            
            // Removal copies the last particle into this slot and does not advance index, so the
            // moved particle is still processed in this pass. Removing the last one just shrinks
            // the count.
            if (particleData[index + 2] < 0)
            {
              
                if (index < particleCount - 7)
                {
                    int k = 0;
                    while (k < 7)
                    {
                        particleData[index +  k] = particleData[particleCount - 7 +  k];
                        k++;
                    }
                }
                particleCount -= 7;
                
            }
            else 
            {
                index += 7;
            }
        }

    }

    public static void readUrlSetting(){
        hasUrl = 0;
        assetPath = ResourceLoader.readProperty("NAMCO-AD-URL");
        // hasUrl is 1 only when the property exists.
        if ( assetPath != null){
            hasUrl = 1;
        }
    }

    public static void resetPlayerState()
    {
        GameData.images[185] = 0;
        GameData.images[186] = 0;
        
        switch (GameData.images[8])
        {
            case 1:
            {
      
                GameData.images[10] = 0;
                GameData.images[11] = 0;
                GameData.images[12] = 0;
                // Scales the low 16 random bits to 0..5; for example 0x8000 gives 3.
                int pick = 6 * (0xffff & ResourceLoader.random()) >> 16;
                GameData.images[45] = pick;
                int i = 0;
                while (i < 4)
                {
                    GameData.images[13 + i] = i;
                    GameData.images[17 + i] = 0;
                    i++;
                }
                break;
            }
            case 2:
            {

                GameData.images[21] = 0;
                GameData.images[22] = 0;
                GameData.images[23] = 0;
                int i = 0;
                while (i < 4)
                {
                    GameData.images[26 + i] = i;
                    GameData.images[30 + i] = 0;
                    i++;
                }
                break;
            }
            default:
                break;
        }
    }

    public static void refreshCounters()
    {
        switch (GameData.images[8])
        {
            case 1:
            {
           

                int i = 1;
                while (i < 4)
                {
                 
                    // Rows 1..3 get their own index, except the row equal to images[13], which
                    // gets 0.
                    if ( i == GameData.images[13] )
                    {
                        GameData.images[13 + i] = 0;
                    }
                    else 
                    {
                        GameData.images[13 + i] = i;
                    }
                    i++;
                }
                break;
            }
            case 2:
            {

                if (GameData.images[34] == 0)
                {
                    GameData.images[23] = 0;
                }
                else 
                {
                   GameData.images[23] = GameData.images[34] - 1;
                }
                break;
            }
            default:
                break;
        }
        aimPower = 16384;
    }

    private static void saveState()
    {
        switch (gameState[0])
        {
            case 1:
            {
               // gameState[6] == 4 only clears the resume flag and leaves the stored fields as
               // they were.
               if ( gameState[6]  == 4){
                   GameData.images[10] = 0;
               }
               else {
                    GameData.images[10] = 1;
                    GameData.images[11] = gameState[3];
                    GameData.images[12] = gameState[4];
                    GameData.images[44] = cells[0][7];
    
                    int i = 0;
                    while (i < 4)
                    {
                        GameData.images[13 + i] = cells[i][0];
                        GameData.images[17 + i] = cells[i][1];
                        i++;
                    }
               }
                
                break;
            }
            case 2:
            {
              
               
                if (gameState[6] == 4)
                {
                    GameData.images[21] = 0;
                    
                }
                else 
                {
                    
                    GameData.images[21] = 1;
                    GameData.images[22] = gameState[3];
                    GameData.images[23] = gameState[4];
                    GameData.images[24] = gameState[1];
                    GameData.images[25] = gameState[2];
    
                    int i = 0;
                    // gameState[1] must stay within 0..4: cells has four rows, and 26..29 and
                    // 30..33 hold four slots each.
                    while (i < gameState[1])
                    {
                        GameData.images[26 + i] = cells[i][0];
                        GameData.images[30 + i] = cells[i][1];
                        i++;
                    }
                }
                break;
            }
            default:
                break;
        }
        GameData.save();
        return;
    }

    public static void loadState()
    {
       
        gameState[5] = 0;
        
            if (gameState[0] == 1)
            {
                gameState[1] = 4;
                gameState[3] = GameData.images[11];
                gameState[4] = GameData.images[12];
                int i = 0;
                while (i < 4)
                {
                    cells[i][0] = GameData.images[13 + i];
                    cells[i][1] = GameData.images[17 + i];
                    i++;
                }
                int first = GameData.images[45] >> 1;
                int stride = (GameData.images[45] & 1) + 1;
                // images[45] holds 0..5, giving first 0..2 and stride 1 or 2. Stepping by 1 or 2
                // modulo 3 visits all three rows, so rows 1..3 get the three value pairs in one of
                // six orders. Example: 3 gives first 1, stride 2, second 0, third 2.
                cells[first + 1][10] = 100;
                cells[first + 1][11] = 100;
                int second = (first + stride) % 3;
                cells[second + 1][10] = 75;
                cells[second + 1][11] = 60;
                int third = (second + stride) % 3;
                cells[third + 1][10] = 50;
                cells[third + 1][11] = 30;
            }
            else if (gameState[0] == 2)
            {
                
                gameState[3] = GameData.images[22];
                gameState[4] = GameData.images[23];
                gameState[1] = GameData.images[24];
                gameState[2] = GameData.images[25];

                // A 0 in images[34] stands for 9.
                if (GameData.images[34] == 0)
                {
                    gameState[18] = 9;
                }
                else 
                {
                   gameState[18] = GameData.images[34];
                }
                int i = 0;
                while (i < gameState[1])
                {
                    
                    cells[i][0] = GameData.images[26 + i];
                    cells[i][1] = GameData.images[30 + i];
                    i++;
                }
            }
      
        return;
    }

  

    private static void initSettingKeys(){
        assetNames = new String[13];
        bitmapData = new byte[13];
        int index = 0;
        // Each name pairs with the bitmapData value at the same index.
        assetNames[index] = "theme" ;
        bitmapData[index++] = 2;
        assetNames[index] = "gf_hit" ;
        bitmapData[index++] = 1;
        assetNames[index] = "gf_hole" ;
        bitmapData[index++] = 1;
        assetNames[index] = "gx_theme" ;
        bitmapData[index++] = 2;
        assetNames[index] = "pm_theme" ;
        bitmapData[index++] = 2;
        assetNames[index] = "dd_theme" ;
        bitmapData[index++] = 2;
        assetNames[index] = "cl_theme" ;
        bitmapData[index++] = 2;
    }


}
