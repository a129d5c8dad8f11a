import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

public final class CourseCanvas extends Canvas implements Runnable {

    public static String assetPath;
    public static byte[] bitmapData;
    private static byte[] levelData;
    private static int mapWidth;
    private static short[] tileFlags;
    private static int flagBits;
    private static short[][] ballFrames;
    private static int ballState;
    private static int[][] courseMeshes2;
    private static int ballPhase;
    private static int[] edgePoints;
    private static short slotCount;
    private static short bounceCount;
    private static short[] bonusItems;
    private static short bonusItemCount;
    private static short[] chevronTable;
    private static short chevronTableLength;
    private static int cursorX;
    private static int cursorY;
    private static int ballX;
    private static int bounceDepth;
    private static int ballY;
    private static int cameraMode;
    private static int cameraMode2;
    private static float[] cameraVector;
    private static float[] cameraMatrix;
    private static float[] matrixC;
    private static float angle;
    private static float cameraPitch;
    private static float cameraDistance;
    private static float[] cameraPos;
    private static float[][][] cameraKeyframes;
    private static int cameraStep;
    private static int cameraSet;
    private static float[][] courseBounds;
    private static float[] lightDir;
    private static float[] courseOrigin;
    private static float[][] drawList;
    private static int cameraX;
    private static int cameraY;
    private static float[] cameraRotation;
    private static int[] keyCodesB;
    private static int animEnd;
    private static int animStart;
    private static Graphics3D graphics3D;
    private static Background background;
    private static PolygonMode fillMode;
    private static PolygonMode polygonModeLine;
    private static CompositingMode alphaBlend;
    private static Camera mainCamera;
    private static Transform cameraTransform;
    private static Transform cameraTransform2;
    private static Mesh ballMesh;
    private static Mesh[] clubMeshes;
    private static SkinnedMesh[] characterMeshes;
    private static Mesh[] carMeshesA;
    private static Mesh[] bunkerMeshes;
    private static Mesh[] carMeshesC;
    private static Mesh greenMesh;
    private static Mesh cupMesh;
    private static Mesh machineMeshY;
    private static SkinnedMesh characterSkin;
    private static Mesh currentCourseMesh;
    private static Mesh[] hazardMeshes;
    private static Mesh backdropMesh;
    private static Mesh cloudMesh;
    private static Mesh gateMesh;
    private static Mesh ballMesh2;
    private static Mesh cloudMesh2;
    private static Mesh tileMeshC;
    private static Mesh fenceMesh;
    private static Mesh blockMeshA;
    private static Mesh blockMeshB;
    private static Mesh benchMesh;
    private static Mesh benchBackMesh;
    private static Mesh bannerMesh;
    private static Mesh bushMesh;
    private static Mesh[] flowerMeshes;
    private static Mesh[] barrierMeshes;
    private static Mesh activeCarA;
    private static Mesh activeCarB;
    private static Mesh activeCarC;
    private static World mainWorld;
    private static Camera mainWorldCamera;
    private static Mesh[] cloudMeshes;
    private static Mesh[] cabinetMeshes;
    private static Mesh[] birdMeshes;
    private static Mesh[] lanternMeshes;
    private static Mesh[] lampMeshes;
    private static float[][] markerPositions;
    private static int markerTotal;
    private static Mesh[] blockMeshes;
    private static Mesh[] blockMarkerMeshes;
    private static float[][] blockScreenPos;
    private static int blockTotal;
    private static Mesh[] fenceMeshes;
    private static Mesh[] doorSegments;
    private static World overlayWorld;
    private static Background overlayBackground;
    private static Camera camera;
    private static CompositingMode depthOffBlend;
    private static Texture2D roomTexture;
    private static Texture2D amusementTexture;
    private static Texture2D cabinetTexture;
    private static Texture2D fontTexture;

    private static void loadSkybox(int skyboxIndex) {
        try {
            // Load the paletted room image and its palette
            byte[] roomBytes = ResourceLoader.readBytes("/room.png", 4986);

            byte[] paletteBytes = ResourceLoader.readBytes("/roompal.bin", 2324);

            // Each pass builds its own texture from palette variant i. roomTexture ends holding
            // only the last one, while each pass's appearance keeps its own.
            for (int i = 0; i < 3; ++i) {
                Image spriteImage =
                    ResourceLoader.createImage(
                        roomBytes, paletteBytes, 4986, i);
                // Format 99 is Image2D.RGB, so any alpha in the source image is dropped from the
                // texture.
                Image2D spriteImage2d = new Image2D(99, spriteImage);
                // m3g texture built from the room image in image2d format
                roomTexture = new Texture2D(spriteImage2d);

                // Garbage collector
                System.gc();

                Appearance appearance;
                appearance = new Appearance();
                appearance.setPolygonMode(fillMode);
                appearance.setCompositingMode(depthOffBlend);
                appearance.setTexture(0, roomTexture);
                // With no Material, M3G disables lighting and the texture colours are drawn as
                // they are.
                appearance.setMaterial(null);
                String file;
                file = ("/room.d3g");
                // Meshes 40, 41 and 42 from room.d3g fill slot i of the three arrays.
                carMeshesA[i] =
                    buildMeshFromResource(file, appearance, 40, 1545);
                bunkerMeshes[i] =
                    buildMeshFromResource(file, appearance, 41, 1545);
                carMeshesC[i] =
                    buildMeshFromResource(file, appearance, 42, 1545);
            }

            return;
        } catch (Exception exception) {
            // A failure part way through leaves the remaining slots of all three arrays unfilled.
            System.out.println(
                new StringBuffer()
                    .append("failed in loadSkybox ")
                    .append(exception)
                    .toString());
        }
    }

    private static void loadCabinets() {
        try {
            // Load the cabinets.png texture image
            Image spriteImage = null;
            spriteImage = Image.createImage("/cabinets.png");

            Image2D spriteImage2d = new Image2D(99, spriteImage);
            // m3g texture built from the image in image2d format
            cabinetTexture = new Texture2D(spriteImage2d);

            // Garbage collector
            System.gc();

            Appearance appearance;
            appearance = new Appearance();
            appearance.setPolygonMode(polygonModeLine);
            appearance.setCompositingMode(alphaBlend);
            appearance.setTexture(0, cabinetTexture);
            String file;
            file = ("/cabinets.d3g");
            // Each slot is found from the same ID that is passed to the builder. initWorld looks
            // cabinets up by these IDs, so these meshes must be loaded before it runs.
            hazardMeshes[indexOfValue(47)] =
                buildMeshFromResource(file, appearance, 47, 3384);
            hazardMeshes[indexOfValue(49)] =
                buildMeshFromResource(file, appearance, 49, 3384);
            hazardMeshes[indexOfValue(48)] =
                buildMeshFromResource(file, appearance, 48, 3384);
            hazardMeshes[indexOfValue(50)] =
                buildMeshFromResource(file, appearance, 50, 3384);

        } catch (Exception exception) {
            System.out.println(
                new StringBuffer()
                    .append("failed loadCabinets ")
                    .append(exception)
                    .toString());
        }

    }

    private static void loadAmusements() {
        try {
            // Load the amusements.png texture image
            Image spriteImage = null;
            spriteImage = Image.createImage("/amusements.png");

            Image2D spriteImage2d = new Image2D(99, spriteImage);
            // m3g texture built from the image in image2d format
            amusementTexture = new Texture2D(spriteImage2d);

            // Garbage collector
            System.gc();

            Appearance appearance;
            appearance = new Appearance();
            appearance.setPolygonMode(polygonModeLine);
            appearance.setCompositingMode(alphaBlend);
            appearance.setTexture(0, amusementTexture);
            String file;
            file = ("/machines.d3g");
            // IDs 55 and 56 go into hazardMeshes. IDs 60–62 go to dedicated fields instead.
            hazardMeshes[indexOfValue(55)] =
                buildMeshFromResource(file, appearance, 55, 7267);
            hazardMeshes[indexOfValue(56)] =
                buildMeshFromResource(file, appearance, 56, 7267);
            greenMesh =
                buildMeshFromResource(file, appearance, 62, 7267);
            machineMeshY =
                buildMeshFromResource(file, appearance, 61, 7267);
            cupMesh =
                buildMeshFromResource(file, appearance, 60, 7267);

        } catch (Exception exception) {
            System.out.println(
                new StringBuffer()
                    .append("failed loadCabinets ")
                    .append(exception)
                    .toString());
        }
    }

    private static void loadThingsOnSticks() {
        try {
            // Load the thingsonsticks.png texture image
            Image spriteImage = null;
            spriteImage = Image.createImage("/thingsonsticks.png");

            Image2D spriteImage2d = new Image2D(99, spriteImage);
            // m3g texture built from the image in image2d format
            fontTexture = new Texture2D(spriteImage2d);

            // Garbage collector
            System.gc();

            Appearance appearance;
            appearance = new Appearance();
            appearance.setPolygonMode(polygonModeLine);
            appearance.setCompositingMode(alphaBlend);
            appearance.setTexture(0, fontTexture);
            String file;
            file = ("/thingsonsticks.d3g");
            hazardMeshes[indexOfValue(51)] =
                buildMeshFromResource(file, appearance, 51, 9450);
            hazardMeshes[indexOfValue(52)] =
                buildMeshFromResource(file, appearance, 52, 9450);
            hazardMeshes[indexOfValue(53)] =
                buildMeshFromResource(file, appearance, 53, 9450);
            hazardMeshes[indexOfValue(54)] =
                buildMeshFromResource(file, appearance, 54, 9450);

        } catch (Exception exception) {
            System.out.println(
                new StringBuffer()
                    .append("failed loadCabinets ")
                    .append(exception)
                    .toString());
        }
    }

    private static void renderFrame(Graphics graphics) {
        computeCameraTransform();
        try {
            updateScene();

            // Bind the render target to be used for rendering operations
            graphics3D.bindTarget(graphics, true, 0);
            // With color clearing off, only the depth buffer is reset, and whatever was drawn to
            // graphics before this call shows through.
            background.setColorClearEnable(false);
            background.setDepthClearEnable(true);
            graphics3D.clear(background);

            // overlay world
            graphics3D.setCamera(mainCamera, cameraTransform);
            ((Transformable)camera).setTransform(
                cameraTransform);
            ((Node)camera).setRenderingEnable(true);
            // render(World) clears with that world's own background, and both backgrounds here
            // clear depth only. So the main world, drawn second, always lands on top of the
            // overlay, while the 2D content already in graphics stays behind both.
            graphics3D.render(overlayWorld);

            // main world
            ((Transformable)mainWorldCamera).setTransform(
                cameraTransform);
            ((Node)mainWorldCamera).setRenderingEnable(true);
            graphics3D.render(mainWorld);
        } catch (Exception exception) {
            System.out.println("xxxxxxxxxxx");
        }
        // Released outside the try, so the target is freed even when updateScene or a render
        // throws.
        graphics3D.releaseTarget();
    }

    // Takes a mesh off a world whichever it finds first with a matching ID and
    // return it
    private static SkinnedMesh takeChildByUserId(World world, int userId) {
        // If no child has the ID, childCount keeps the full count and getChild is then asked for
        // an index past the end. Callers must pass a world that holds a SkinnedMesh with this ID.
        int childCount = ((Group)world).getChildCount();
        for(int i = 0; i < childCount; i++) {
            if (((Object3D)((Group)world).getChild(i)).getUserID() == userId) {
                childCount = i;
                break;
            }
        }

        // childCount now holds the index of the match. The cast requires that child to be a
        // SkinnedMesh.
        SkinnedMesh child =
            (SkinnedMesh) ((Group) world).getChild(childCount);
        ((Group)world).removeChild(child);
        return child;
    }

    // Transforms the cameras compound matrix by all the camera
    // tilt/roll/position data
    private static void computeCameraTransform() {
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;
        x = cameraPos[0];
        y = cameraPos[1];
        z = cameraPos[2];
        // Keyframe type 2.0 places the camera at cameraPos itself, rotating about +Z. Every other
        // type rotates about -Z and then pulls back by cameraDistance, orbiting the point. The
        // order of the calls fixes the result, so the two matrices must be built in the same
        // order.
        if (cameraKeyframes[cameraSet][cameraStep][0] == 2.0F) {
            loadIdentity(cameraVector);
            translateMatrix(x, y, z, cameraVector, cameraVector);
            buildRotation(angle, 0.0F, 0.0F, 1.0F, cameraVector, cameraVector);
            buildRotation(cameraPitch,1.0F, 0.0F, 0.0F, cameraVector, cameraVector);
            cameraTransform.set(cameraVector);
            loadIdentity(cameraMatrix);
            translateMatrix(x, y, z, cameraMatrix, cameraMatrix);
            buildRotation(angle, 0.0F, 0.0F, 1.0F, cameraMatrix, cameraMatrix);
            buildRotation(cameraPitch, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);
            // cameraMatrix repeats the view transform with an extra 180° turn about X, and its
            // inverse is what ends up in matrixC.
            buildRotation(180F, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);
        } else {
            loadIdentity(cameraVector);
            translateMatrix(x, y, z, cameraVector, cameraVector);
            buildRotation(angle, 0.0F, 0.0F, -1.0F, cameraVector, cameraVector);
            buildRotation(cameraPitch, 1.0F, 0.0F, 0.0F, cameraVector, cameraVector);
            translateMatrix(0.0F, 0.0F, cameraDistance, cameraVector, cameraVector);
            cameraTransform.set(cameraVector);
            loadIdentity(cameraMatrix);
            translateMatrix(x, y, z, cameraMatrix, cameraMatrix);
            buildRotation(angle, 0.0F, 0.0F, -1.0F, cameraMatrix, cameraMatrix);
            buildRotation(cameraPitch, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);
            translateMatrix(0.0F, 0.0F, cameraDistance, cameraMatrix, cameraMatrix);
            buildRotation(180F, 1.0F, 0.0F, 0.0F, cameraMatrix, cameraMatrix);
        }
        try {
            cameraTransform2.set(cameraMatrix);
            // invert throws on a singular matrix. When it does, matrixC keeps the previous frame's
            // values.
            cameraTransform2.invert();
            cameraTransform2.get(matrixC);
        } catch(Exception exception) {
            System.out.println("gone wrong in update camera with inversion");
        }
    }

    private static void addChild2(World world, Node node) {
        ((Group)world).addChild(node);
    }

    private static void clearWorld() {
        int childCount = ((Group)mainWorld).getChildCount();
        // The count is read once and child 0 is removed each time, because the remaining children
        // shift down after every removal.
        for(int i = 0; i < childCount; i++) {
            ((Group)mainWorld).removeChild(((Group)mainWorld).getChild(0));
        }

    }

    /**
     * Every shared mesh added below (cars, course, backdrop, clouds, characters, clubs, ball,
     * gate, banner, bush) can have only one parent in M3G, and addChild throws if a node already
     * has one. So before this runs again, those nodes must be removed from the previous worlds,
     * for example with clearWorld. A throw lands in the catch below and leaves the rest of the
     * scene unbuilt.
     */
    private static void initWorld() {
        mainWorld = null;
        mainWorld = new World();
        try {

            updateObjectPositions();
            mainWorldCamera = null;
            mainWorldCamera = new Camera();
            new Transform();
            new Transform();
            addChild2(mainWorld, mainWorldCamera);
            mainWorld.setActiveCamera(mainWorldCamera);
            mainWorld.setBackground(background);
            overlayBackground = new Background();
            overlayBackground.setColor(0xaaffaa);
            overlayBackground.setColorClearEnable(false);
            overlayBackground.setDepthClearEnable(true);
            overlayWorld = null;
            overlayWorld = new World();
            camera = new Camera();
            overlayWorld.setBackground(overlayBackground);

            addChild2(overlayWorld, camera);
            overlayWorld.setActiveCamera(camera);
            // Both cameras share one projection, with a width:height of 11:13 and a near/far range
            // of 175–9500, so objects in either world project identically.
            camera.setPerspective(45F, 0.84615386F, 175F, 9500F);
            mainWorldCamera.setPerspective(45F, 0.84615386F, 175F, 9500F);

            addChild2(overlayWorld, activeCarA);
            addChild2(overlayWorld, activeCarC);
            addChild2(overlayWorld, activeCarB);
            // The three cars sit at the course position offset by lightDir, while the course mesh
            // uses the bare position. Column 0 of each courseBounds row is not read here.
            activeCarA.setTranslation(courseBounds[cameraY][1] + lightDir[0], courseBounds[cameraY][2] + lightDir[1], courseBounds[cameraY][3] + lightDir[2]);
            activeCarC.setTranslation(courseBounds[cameraY][1] + lightDir[0], courseBounds[cameraY][2] + lightDir[1], courseBounds[cameraY][3] + lightDir[2]);
            activeCarB.setTranslation(courseBounds[cameraY][1] + lightDir[0], courseBounds[cameraY][2] + lightDir[1], courseBounds[cameraY][3] + lightDir[2]);
            currentCourseMesh.setTranslation(courseBounds[cameraY][1], courseBounds[cameraY][2], courseBounds[cameraY][3]);
            addChild2(mainWorld, currentCourseMesh);


            addChild2(mainWorld, backdropMesh);
            backdropMesh.setTranslation(cameraRotation[0], cameraRotation[1], cameraRotation[2]);

            cloudMesh.setTranslation(cameraRotation[0], cameraRotation[1], cameraRotation[2]);
            addChild2(mainWorld, cloudMesh);
            addChild2(mainWorld, characterMeshes[0]);

            addChild2(mainWorld, characterSkin);

            for(int j = 0; j < 8; j++)
            {
                addChild2(mainWorld, clubMeshes[j]);
                // The clubs stay in the world but hidden, to be switched on individually later.
                // The same applies to the ball, gate and characters below.
                clubMeshes[j].setRenderingEnable(false);
            }

            int itemOffset[] = null;
            cloudMeshes = null;
            cloudMeshes = new Mesh[cameraX];
            for(int item = 0; item < cameraX; item++)
            {
                // A drawList row is x, y, z, a rotation in degrees about -Z, and an index into
                // keyCodesB. That index gives the mesh ID, which selects both the hazard mesh and
                // its x/y offset.
                itemOffset = offsetForItem(keyCodesB[(int)drawList[item][4]]);
                cloudMeshes[item] = (Mesh)hazardMeshes[indexOfValue(keyCodesB[(int)drawList[item][4]])].duplicate();
                cloudMeshes[item].setTranslation(drawList[item][0] + (float)itemOffset[0], drawList[item][1] + (float)itemOffset[1], drawList[item][2]);
                cloudMeshes[item].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                cloudMeshes[item].postRotate(drawList[item][3], 0.0F, 0.0F, -1F);
                addChild2(mainWorld, cloudMeshes[item]);
            }

            cabinetMeshes = null;
            cabinetMeshes = new Mesh[ballState];
            birdMeshes = null;
            birdMeshes = new Mesh[ballState * 3];
            for(int cabinet = 0; cabinet < ballState; cabinet++)
            {
                int tileIndex = ballFrames[cabinet][2] * mapWidth + ballFrames[cabinet][1];
                // low three bits of the tile flags give the height level
                int level = tileFlags[tileIndex] >> 0 & 7;
                float rotation = 0.0F;
                int cabinetIndex;
                // lookupSpeedClass results 0–3 map to cabinet IDs 50, 48, 47 and 49. Any other
                // result is left in cabinetIndex and used directly as the hazardMeshes index.
                switch(cabinetIndex = lookupSpeedClass(cameraY))
                {
                    case 0:
                        cabinetIndex = indexOfValue(50);
                        break;

                    case 1:
                        cabinetIndex = indexOfValue(48);
                        break;

                    case 2:
                        cabinetIndex = indexOfValue(47);
                        break;

                    case 3:
                        cabinetIndex = indexOfValue(49);
                        break;
                }
                switch(ballFrames[cabinet][0])
                {
                    case 1:
                        rotation = 180F;
                        break;

                    case 2:
                        rotation = 90F;
                        break;

                    default:
                        break;
                }
                cabinetMeshes[cabinet] = (Mesh)hazardMeshes[cabinetIndex].duplicate();
                // Tiles are 110 units apart, and the row axis runs toward negative y. Column 3,
                // row 2, level 4 gives x = origin0 + 440, y = origin1 - 330, z = 200.
                cabinetMeshes[cabinet].setTranslation(
                        courseOrigin[0] + ballFrames[cabinet][1] * 110 + 110,
                        courseOrigin[1] - ballFrames[cabinet][2] * 110 + -110,
                        level * 50);
                cabinetMeshes[cabinet].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                cabinetMeshes[cabinet].postRotate(rotation, 0.0F, 0.0F, -1F);
                addChild2(mainWorld, cabinetMeshes[cabinet]);
                // The three extra meshes for cabinet n sit in slots n*3 to n*3+2 and share the
                // cabinet's position and rotation.
                birdMeshes[cabinet * 3 + 0] = (Mesh)cloudMesh2.duplicate();
                birdMeshes[cabinet * 3 + 0].setTranslation(
                        courseOrigin[0] + ballFrames[cabinet][1] * 110 + 110,
                        courseOrigin[1] - ballFrames[cabinet][2] * 110 + -110,
                        level * 50);
                birdMeshes[cabinet * 3 + 0].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                birdMeshes[cabinet * 3 + 0].postRotate(rotation, 0.0F, 0.0F, -1F);
                addChild2(mainWorld, birdMeshes[cabinet * 3 + 0]);
                birdMeshes[cabinet * 3 + 1] = (Mesh)ballMesh2.duplicate();
                birdMeshes[cabinet * 3 + 1].setTranslation(
                        courseOrigin[0] + ballFrames[cabinet][1] * 110 + 110,
                        courseOrigin[1] - ballFrames[cabinet][2] * 110 + -110,
                        level * 50);
                birdMeshes[cabinet * 3 + 1].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                birdMeshes[cabinet * 3 + 1].postRotate(rotation, 0.0F, 0.0F, -1F);
                addChild2(mainWorld, birdMeshes[cabinet * 3 + 1]);
                birdMeshes[cabinet * 3 + 2] = (Mesh)tileMeshC.duplicate();
                birdMeshes[cabinet * 3 + 2].setTranslation(
                        courseOrigin[0] + ballFrames[cabinet][1] * 110 + 110,
                        courseOrigin[1] - ballFrames[cabinet][2] * 110 + -110,
                        level * 50);
                birdMeshes[cabinet * 3 + 2].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
                birdMeshes[cabinet * 3 + 2].postRotate(rotation, 0.0F, 0.0F, -1F);
                addChild2(mainWorld, birdMeshes[cabinet * 3 + 2]);
            }

            addChild2(mainWorld, ballMesh);
            addChild2(mainWorld, gateMesh);

            ballMesh.setRenderingEnable(false);
            gateMesh.setRenderingEnable(false);
            lanternMeshes = null;
            lampMeshes = null;
            lanternMeshes = new Mesh[ballPhase];
            lampMeshes = new Mesh[ballPhase];
            markerPositions = (float[][])null;
            markerPositions = new float[ballPhase][2];
            float position[] = new float[3];
            markerTotal = ballPhase;
            for(int marker = 0; marker < ballPhase; marker++)
            {
                // Marker coordinates are 16.16 fixed point. Each whole unit becomes 11 world
                // units, so 0x00050000 (5.0) lands at origin0 + 55. The result is lifted 25 units
                // above the sampled ground.
                position[0] = courseOrigin[0] + ((float)courseMeshes2[marker][0] / 65536.0F) * 11F;
                position[1] = courseOrigin[1] - ((float)courseMeshes2[marker][1] / 65536.0F) * 11F;
                position[2] = sampleHeight(courseMeshes2[marker][0], courseMeshes2[marker][1]);
                position[2] += 25F;
                markerPositions[marker][0] = position[0];
                markerPositions[marker][1] = position[1];
                lanternMeshes[marker] = (Mesh)fenceMesh.duplicate();
                lanternMeshes[marker].setTranslation(position[0], position[1], position[2]);
                lampMeshes[marker] = (Mesh)benchMesh.duplicate();
                lampMeshes[marker].setTranslation(position[0], position[1], position[2]);
                addChild2(mainWorld, lanternMeshes[marker]);
                addChild2(mainWorld, lampMeshes[marker]);
            }

            blockMeshes = null;
            blockMeshes = new Mesh[bonusItemCount / 4];
            blockMarkerMeshes = null;
            blockMarkerMeshes = new Mesh[bonusItemCount / 4];
            blockScreenPos = (float[][])null;
            blockScreenPos = new float[bonusItemCount / 4][2];
            blockTotal = bonusItemCount / 4;
            int blockIndex = 0;
            // Each bonus entry is four shorts: x, y, type, and a fourth that is not read here.
            // bonusItemCount must be a multiple of 4, or the last pass writes past the arrays
            // sized count / 4.
            for(int entry = 0; entry < bonusItemCount; entry += 4)
            {
                // Whole-unit shorts are shifted into 16.16 so the same conversion and sampleHeight
                // input apply as for the markers.
                int blockX = bonusItems[entry + 0] << 16;
                int blockY = bonusItems[entry + 1] << 16;
                position[0] = courseOrigin[0] + ((float)blockX / 65536.0F) * 11F;
                position[1] = courseOrigin[1] - ((float)blockY / 65536.0F) * 11F;
                position[2] = sampleHeight(blockX, blockY);
                blockScreenPos[blockIndex][0] = position[0];
                blockScreenPos[blockIndex][1] = position[1];
                // Type 0 uses blockMeshA, 1 uses blockMeshB, and any other value uses
                // benchBackMesh.
                if(bonusItems[entry + 2] == 0)
                    blockMeshes[blockIndex] = (Mesh)blockMeshA.duplicate();
                else
                if(bonusItems[entry + 2] == 1)
                    blockMeshes[blockIndex] = (Mesh)blockMeshB.duplicate();
                else
                    blockMeshes[blockIndex] = (Mesh)benchBackMesh.duplicate();
                blockMarkerMeshes[blockIndex] = (Mesh)benchMesh.duplicate();
                addChild2(mainWorld, blockMeshes[blockIndex]);
                addChild2(mainWorld, blockMarkerMeshes[blockIndex]);
                blockIndex++;
            }

            fenceMeshes = null;
            fenceMeshes = new Mesh[slotCount * 3];
            for(int slot = 0; slot < slotCount; slot++)
            {
                // edgePoints holds four ints per slot, and only the first two (x, y, already
                // 16.16) are read.
                int base = slot << 2;
                int edgeX = edgePoints[base + 0];
                int edgeY = edgePoints[base + 1];
                position[0] = courseOrigin[0] + ((float)edgeX / 65536.0F) * 11F;
                position[1] = courseOrigin[1] - ((float)edgeY / 65536.0F) * 11F;
                position[2] = sampleHeight(edgeX, edgeY);
                // Slots below bounceCount take barrier pieces 0–2. The rest take pieces 3–5.
                if(slot >= bounceCount)
                {
                    fenceMeshes[slot * 3 + 0] = (Mesh)barrierMeshes[3].duplicate();
                    fenceMeshes[slot * 3 + 1] = (Mesh)barrierMeshes[4].duplicate();
                    fenceMeshes[slot * 3 + 2] = (Mesh)barrierMeshes[5].duplicate();
                } else
                {
                    fenceMeshes[slot * 3 + 0] = (Mesh)barrierMeshes[0].duplicate();
                    fenceMeshes[slot * 3 + 1] = (Mesh)barrierMeshes[1].duplicate();
                    fenceMeshes[slot * 3 + 2] = (Mesh)barrierMeshes[2].duplicate();
                }
                fenceMeshes[slot * 3 + 0].setTranslation(position[0], position[1], position[2]);
                fenceMeshes[slot * 3 + 1].setTranslation(position[0], position[1], position[2]);
                fenceMeshes[slot * 3 + 2].setTranslation(position[0], position[1], position[2]);
                addChild2(mainWorld, fenceMeshes[slot * 3 + 0]);
                addChild2(mainWorld, fenceMeshes[slot * 3 + 1]);
                addChild2(mainWorld, fenceMeshes[slot * 3 + 2]);
            }

            doorSegments = null;
            // chevronTable holds three shorts per entry (x, y, and one unread), and each entry
            // gets two meshes. chevronTableLength must be a multiple of 3 to match this array
            // size.
            doorSegments = new Mesh[chevronTableLength / 3 * 2];
            int doorIndex = 0;
            for(int entry = 0; entry < chevronTableLength; entry += 3)
            {
                int doorX = chevronTable[entry + 0] << 16;
                int doorY = chevronTable[entry + 1] << 16;
                position[0] = courseOrigin[0] + ((float)doorX / 65536.0F) * 11F;
                position[1] = courseOrigin[1] - ((float)doorY / 65536.0F) * 11F;
                position[2] = sampleHeight(doorX, doorY);
                doorSegments[doorIndex * 2 + 0] = (Mesh)flowerMeshes[0].duplicate();
                doorSegments[doorIndex * 2 + 1] = (Mesh)flowerMeshes[1].duplicate();
                doorSegments[doorIndex * 2 + 0].setTranslation(position[0], position[1], position[2]);
                doorSegments[doorIndex * 2 + 1].setTranslation(position[0], position[1], position[2]);
                addChild2(mainWorld, doorSegments[doorIndex * 2 + 0]);
                addChild2(mainWorld, doorSegments[doorIndex * 2 + 1]);
                doorIndex++;
            }

            addChild2(mainWorld, bannerMesh);
            addChild2(mainWorld, bushMesh);
            characterMeshes[0].setRenderingEnable(false);
            characterSkin.setRenderingEnable(false);

            // These resets are skipped when anything above throws.
            animEnd = 0;
            animStart = 0;

        } catch(Exception exception) {
            System.out.println(
                new StringBuffer()
                    .append("gone wrong in initWorld ")
                    .append(exception)
                    .toString());
        }
    }
}
