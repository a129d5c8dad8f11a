import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class CourseCanvas extends Canvas
  implements Runnable
{
  private static byte[] workBytes;
  private static int counterS;
  private static int[] scratchInts = new int[9];
  private static int counterT;
  public static int currentPlayer;
  public static int mode;
  public static int[] counters;
  public static int[] gameState;
  public static int[][] cells;
  public static String assetPath;
  private static int[] bitMasks;
  private static int ballLimit;
  private static int aimY;
  private static int aimPower;
  private static int birdGroupCount;
  private static int[][] courseMeshes2;
  private static int ballPhase;
  private static int[] edgePoints;
  private static short slotCount;
  private static short[] bonusItems;
  private static short bonusItemCount;
  private static short[] chevronTable;
  private static short chevronTableLength;
  private static int sceneState;
  private static byte[] boardBytes;
  private static int[] cameraIndices;
  private static String resourcePath = "/gx.cat";
  private static float angle;
  private static int extentU;
  private static int extentV;
  private static int extentW;
  private static int extentX;
  private static float savedYaw;
  private static boolean flipped;
  private static float[] courseOrigin;
  private static int cameraY;
  private static float[] ballRotation;
  private static float[] cameraPos2;
  private static float[] cameraRotation;
  private static int animTick;
  private static int animMask;
  private static int animEnd;
  private static int animStart;
  private static int animIndex;
  private static boolean animating;
  private static int animMode;
  private static int animFrame;
  private static float[] anchorPos;
  private static float heading;
  private static float[] savedPos;
  private static float spin;
  private static float[] bobHeight;
  private static Mesh ballMesh;
  private static Mesh[] clubMeshes;
  private static SkinnedMesh[] characterMeshes;
  private static byte[] cachedBytes;
  private static String cachedName;
  private static SkinnedMesh characterSkin;
  private static boolean gcPending;
  private static Mesh backdropMesh;
  private static Mesh cloudMesh;
  private static Mesh gateMesh;
  private static Mesh bannerMesh;
  private static Mesh bushMesh;
  private static Mesh activeCarA;
  private static Mesh activeCarB;
  private static Mesh activeCarC;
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
  private static Camera camera;
  private static Image[] clubImages;
  private static byte[][] clubFrames;

  private static void updateSceneNodes()
  {
    // All eight club meshes are hidden first; only those placed below are shown again.
    for (int i = 0; i < 8; i++) {
      ((Node)clubMeshes[i]).setRenderingEnable(false);
    }
    float off = 18.0F;
    //hareket
    if (animating) {
      // 0.01745328 is pi/180, which converts degrees to radians. The figure stands 20 units from
      // the anchor along the heading and 18 units above it.
      float deltaX = (float)Math.sin(heading * 0.01745328F) * 20.0F;
      float deltaY = (float)Math.cos(heading * 0.01745328F) * 20.0F;
      ((Transformable)characterMeshes[0]).setTranslation(anchorPos[0] + deltaX, anchorPos[1] + deltaY, anchorPos[2] + off);
      ((Transformable)characterMeshes[0]).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      ((Transformable)characterMeshes[0]).postRotate(heading, 0.0F, 0.0F, -1.0F);
      ((Node)characterMeshes[0]).setRenderingEnable(true);
      ((Transformable)characterSkin).setTranslation(anchorPos[0], anchorPos[1], anchorPos[2]);
      ((Transformable)characterSkin).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      ((Transformable)characterSkin).postRotate(heading, 0.0F, 0.0F, -1.0F);
      ((Node)characterSkin).setRenderingEnable(true);

        if (animMode == 0)
        {
          ((Object3D)characterMeshes[0]).animate(updateAnimSpeed() * 120);
          ((Object3D)characterSkin).animate(updateAnimSpeed() * 120);
        }
        else
        {
          ((Object3D)characterMeshes[0]).animate(animFrame);
          ((Node)characterSkin).setRenderingEnable(false);
          // The frame steps by 50 per call and wraps to animStart once it reaches animEnd.
          animFrame += 50;
          if (animFrame >= animEnd) {
            animFrame = animStart;
          }
        }
        gcPending = false;
      }
      else {
        switch (aimPower) {
        case 1:
        case 2:
        case 1048576:
        {
          float deltaX = (float)Math.sin(heading * 0.01745328F) * 20.0F;
          float deltaY = (float)Math.cos(heading * 0.01745328F) * 20.0F;
          ((Transformable)characterMeshes[0]).setTranslation(ballRotation[0] + deltaX, ballRotation[1] + deltaY, ballRotation[2] + off);
          ((Transformable)characterMeshes[0]).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
          ((Transformable)characterSkin).setTranslation(ballRotation[0], ballRotation[1], ballRotation[2]);
          ((Transformable)characterSkin).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
          if ((aimPower == 1048576) || (flipped)) {
            ((Transformable)characterMeshes[0]).postRotate(savedYaw - 90.0F, 0.0F, 0.0F, -1.0F);
            ((Transformable)characterSkin).postRotate(savedYaw - 90.0F, 0.0F, 0.0F, -1.0F);
          }
          else {
            ((Transformable)characterMeshes[0]).postRotate(angle - 90.0F, 0.0F, 0.0F, -1.0F);
            ((Transformable)characterSkin).postRotate(angle - 90.0F, 0.0F, 0.0F, -1.0F);
          }
          ((Node)characterMeshes[0]).setRenderingEnable(true);
          ((Node)characterSkin).setRenderingEnable(true);
          // The aim pose is applied once. The flag stays set until the animating branch clears it.
          if (!gcPending) {
            ((Object3D)characterMeshes[0]).animate(animIndex);
            ((Object3D)characterSkin).animate(animIndex);
            gcPending = true;
          }
          anchorPos[0] = ballRotation[0];
          anchorPos[1] = ballRotation[1];
          anchorPos[2] = ballRotation[2];
          heading = angle - 90.0F;
          if (aimPower != 1048576)
          {
            // club positions start at offset 16, four values per club; count is at index 48
            int temp = 16;
            float[] v = new float[3];
            // At most 8 club meshes exist, and 16 + 8 * 4 = 48, so the club slots end where the
            // count begins.
            for (int i = 0; i < bitMasks[48]; i++)
            {
              // Course coordinates are 16.16 fixed point scaled by 11, with Y inverted. For
              // example, 131072 becomes 22 units from courseOrigin.
              v[0] = (courseOrigin[0] + bitMasks[(temp + 0)] / 65536.0F * 11.0F);
              v[1] = (courseOrigin[1] - bitMasks[(temp + 1)] / 65536.0F * 11.0F);
              v[2] = (courseOrigin[2] + bitMasks[(temp + 2)] / 65536.0F * 11.0F);
              ((Transformable)clubMeshes[i]).setTranslation(v[0], v[1], v[2]);
              ((Transformable)clubMeshes[i]).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
              ((Transformable)clubMeshes[i]).postRotate(angle - 180.0F, 0.0F, 0.0F, -1.0F);
              ((Node)clubMeshes[i]).setRenderingEnable(true);
              temp += 4;
            }
          }
          break;
        }
        case 4:
        case 64:
          ((Transformable)characterMeshes[0]).setTranslation(anchorPos[0], anchorPos[1], anchorPos[2] + off);
          ((Transformable)characterMeshes[0]).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
          ((Transformable)characterMeshes[0]).postRotate(heading, 0.0F, 0.0F, -1.0F);
          ((Node)characterMeshes[0]).setRenderingEnable(true);
          break;
        default:
          break;
        }
      }
  for (int i = 0; i < birdGroupCount; i++)
  {
      // Each bird group owns three meshes. Meshes 0 and 1 alternate on the two halves of the
      // animMask cycle while the cell value is positive; mesh 2 is shown otherwise.
      if (cells[gameState[5]][2] > 0) {
    ((Node)birdMeshes[(i * 3 + 2)]).setRenderingEnable(false);
    if (animTick > animMask / 2) {
      ((Node)birdMeshes[(i * 3 + 0)]).setRenderingEnable(true);
      ((Node)birdMeshes[(i * 3 + 1)]).setRenderingEnable(false);
    } else {
      ((Node)birdMeshes[(i * 3 + 0)]).setRenderingEnable(false);
      ((Node)birdMeshes[(i * 3 + 1)]).setRenderingEnable(true);
}
} else {
  ((Node)birdMeshes[(i * 3 + 0)]).setRenderingEnable(false);
  ((Node)birdMeshes[(i * 3 + 1)]).setRenderingEnable(false);
  ((Node)birdMeshes[(i * 3 + 2)]).setRenderingEnable(true);
    }
  }
    if (aimY == 16)
      switch (aimPower) {
      case 64:
        ((Node)gateMesh).setRenderingEnable(false);
        ((Node)ballMesh).setRenderingEnable(false);
        break;
      default:
        ((Node)gateMesh).setRenderingEnable(true);
        ((Node)ballMesh).setRenderingEnable(true);
        ((Transformable)gateMesh).setTranslation(cameraPos2[0], cameraPos2[1], cameraPos2[2]);
        ((Transformable)ballMesh).setTranslation(ballRotation[0], ballRotation[1], ballRotation[2]);
        break;
      }
    float[] v = new float[3];
    int temp;
    int temp2;
    for (int i = 0; i < markerTotal; i++) {
      ((Transformable)lanternMeshes[i]).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      ((Transformable)lanternMeshes[i]).postRotate(spin, 0.0F, 0.0F, -1.0F);
      ((Node)lanternMeshes[i]).setRenderingEnable(false);
      ((Node)lampMeshes[i]).setRenderingEnable(false);
    }
    for (int d = 0; d < ballPhase; d++) {
      v[0] = (courseOrigin[0] + courseMeshes2[d][0] / 65536.0F * 11.0F);
      v[1] = (courseOrigin[1] - courseMeshes2[d][1] / 65536.0F * 11.0F);
      for (int m = 0; m < markerTotal; m++) {
        // This is an exact float comparison, so markerPositions must be built with this same
        // formula or nothing matches.
        if ((markerPositions[d][0] != v[0]) ||
            (markerPositions[d][1] != v[1])) continue;
        ((Node)lanternMeshes[d]).setRenderingEnable(true);
        ((Node)lampMeshes[d]).setRenderingEnable(true);
      }
    }

    int d = 0; temp2 = 0;
    for (int m = 0; m < blockTotal; m++) {
      ((Node)blockMeshes[m]).setRenderingEnable(false);
      ((Node)blockMarkerMeshes[m]).setRenderingEnable(false);
    }
    // Each bonus item is four shorts; only the first two, x and y, are read here.
    for (int m = 0; m < bonusItemCount; m += 4) {
      // Shifting by 16 puts the stored shorts into the same 16.16 form as the other course
      // coordinates.
      temp2 = bonusItems[(m + 0)] << 16;
      temp = bonusItems[(m + 1)] << 16;
      v[0] = (courseOrigin[0] + temp2 / 65536.0F * 11.0F);
      v[1] = (courseOrigin[1] - temp / 65536.0F * 11.0F);
      v[2] = sampleHeight(temp2, temp);
      for (int e = 0; e < blockTotal; e++) {
        if ((blockScreenPos[e][0] != v[0]) ||
            (blockScreenPos[e][1] != v[1])) continue;
        ((Transformable)blockMeshes[e]).setTranslation(v[0], v[1], v[2] + bobHeight[d]);
        ((Transformable)blockMarkerMeshes[e]).setTranslation(v[0], v[1], v[2] + 10.0F);
        ((Node)blockMeshes[e]).setRenderingEnable(true);
        ((Node)blockMarkerMeshes[e]).setRenderingEnable(true);
      }

      // d cycles from 0 to 4, so bobHeight needs five entries.
      if (++d <= 4) continue;
      d = 0;
    }

    for (int e = 0; e < blockTotal; e++) {
      ((Transformable)blockMeshes[e]).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      ((Transformable)blockMeshes[e]).postRotate(spin, 0.0F, 0.0F, -1.0F);
    }

    for (int e = 0; e < slotCount; e++) {
      temp2 = e << 2;

      ((Node)fenceMeshes[(e * 3 + 0)]).setRenderingEnable(false);
      ((Node)fenceMeshes[(e * 3 + 1)]).setRenderingEnable(false);
      ((Node)fenceMeshes[(e * 3 + 2)]).setRenderingEnable(false);
      // Bits 15 and up of each slot's fourth value choose one of three fence meshes and must be 0
      // to 2. For the slot at ballLimit with aimPower 131072, a selector of 0 shows mesh 2
      // instead.
      if ((aimPower == 131072) && (ballLimit == e) && (edgePoints[(temp2 + 3)] >> 15 == 0)) {
        ((Node)fenceMeshes[(e * 3 + 2)]).setRenderingEnable(true);
      } else {
        ((Node)fenceMeshes[(e * 3 + (edgePoints[(temp2 + 3)] >> 15))]).setRenderingEnable(true); }
    }
    int e = 0;
    // Each entry is three shorts. The third, shifted right by 11, picks one of two door segments,
    // so it must be from 0 to 4095.
    for (d = 0; d < chevronTableLength; d += 3) {
      ((Node)doorSegments[(e * 2 + 0)]).setRenderingEnable(false);
      ((Node)doorSegments[(e * 2 + 1)]).setRenderingEnable(false);

      ((Node)doorSegments[(e * 2 + (chevronTable[(d + 2)] >> 11))]).setRenderingEnable(true);
      ++e;
    }

    ((Node)bannerMesh).setRenderingEnable(false);
    ((Node)bushMesh).setRenderingEnable(false);
    if (aimPower == 8) {
      ((Transformable)bannerMesh).setTranslation(ballRotation[0], ballRotation[1], ballRotation[2]);
      ((Transformable)bannerMesh).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      ((Transformable)bannerMesh).postRotate(heading, 0.0F, 0.0F, -1.0F);
      ((Node)bannerMesh).setRenderingEnable(true);
      // The position is remembered so the bush shown at aimPower 32768 appears where the banner
      // last stood.
      savedPos[0] = ballRotation[0];
      savedPos[1] = ballRotation[1];
      savedPos[2] = ballRotation[2];
    } else if (aimPower == 32768) {
      ((Transformable)bushMesh).setTranslation(savedPos[0], savedPos[1], savedPos[2]);
      ((Transformable)bushMesh).setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      ((Transformable)bushMesh).postRotate(heading, 0.0F, 0.0F, -1.0F);
      ((Node)bushMesh).setRenderingEnable(true);
    }
    ((Transformable)backdropMesh).setTranslation(cameraRotation[0], cameraRotation[1], cameraRotation[2] + 0.0F);
    ((Transformable)cloudMesh).setTranslation(cameraRotation[0], cameraRotation[1], cameraRotation[2] + 0.0F);
    ((Transformable)cloudMesh).setTranslation(cameraRotation[0], cameraRotation[1], cameraRotation[2]);
  }

  // keeps the last loaded resource so repeated requests for the same name are not reloaded
  private static byte[] loadCachedBytes(String fileName, int flag)
  {
    // Names are compared by reference, so only the same String object hits the cache and an equal
    // string built elsewhere reloads. On a hit the flag is ignored.
    if (fileName == cachedName) {
      return cachedBytes;
    }
    // The old buffer is dropped and collected before loading, so two large buffers are not held at
    // once.
    cachedBytes = null;
    System.gc();
    cachedBytes = ResourceLoader.loadFile(fileName, flag);
    cachedName = fileName;
    return cachedBytes;
  }

  private static Mesh buildMeshFromResource(String fileName, Appearance appearance, int meshType, int subId)
  {
    byte[] data = loadCachedBytes(fileName, subId);
    int marker = 0;
    // Records are scanned in order until one has the wanted type. Each record starts with a 7-byte
    // header: little-endian type, vertex count and triangle count, then a one-byte table size.
    while ((short)(data[(marker + 0)] & 0xFF | (data[(marker + 0 + 1)] & 0xFF) << 8) != meshType) {
      int vertexCount = data[(marker + 2)] & 0xFF | (data[(marker + 2 + 1)] & 0xFF) << 8;
      // With a table, each coordinate is one byte indexing a table of little-endian shorts.
      // Without one, each vertex stores three shorts, which is 6 bytes.
      if (data[(marker + 6)] != 0)
        marker += vertexCount * 3 + (data[(marker + 6)] & 0xFF) * 2;
      else {
        marker += vertexCount * 6;
      }
      // A record's size is the 7-byte header plus its positions plus two texture bytes per vertex.
      // For example, 10 vertices without a table take 7 + 60 + 20 = 87 bytes.
      marker += 7 + vertexCount * 2;
      if (marker >= data.length) System.out.println("PROBLEM!!!");  } 
    int vCount = data[(marker + 2)] & 0xFF | (data[(marker + 2 + 1)] & 0xFF) << 8;
    int iCount = data[(marker + 4)] & 0xFF | (data[(marker + 4 + 1)] & 0xFF) << 8;
    int icnt = data[(marker + 6)] & 0xFF;
    short[] arr = new short[vCount * 3];
    marker += 7;
    int buffer2;
    int j;
    if (icnt != 0) {
      // positions are indices into a table of shorts stored after them
      short[] arr0 = new short[icnt];
      int offs = marker + vCount * 3;
      for (j = 0; j < icnt; j++) {
        arr0[j] = ((short)(data[(offs + j * 2 + 0)] & 0xFF | (data[(offs + j * 2 + 1)] & 0xFF) << 8));
      }
      for (j = 0; j < vCount * 3; j++) {
        // Index bytes are read unsigned and must be below icnt, which is itself at most 255.
        arr[j] = arr0[(data[(marker + j)] & 0xFF)];
      }
      buffer2 = marker + (vCount * 3 + icnt * 2);
    } else {
      for (j = 0; j < vCount; j++) {
        arr[(j * 3 + 0)] = ((short)(data[(marker + j * 6 + 0 + 0)] & 0xFF | (data[(marker + j * 6 + 0 + 1)] & 0xFF) << 8));
        arr[(j * 3 + 1)] = ((short)(data[(marker + j * 6 + 2 + 0)] & 0xFF | (data[(marker + j * 6 + 2 + 1)] & 0xFF) << 8));
        arr[(j * 3 + 2)] = ((short)(data[(marker + j * 6 + 4 + 0)] & 0xFF | (data[(marker + j * 6 + 4 + 1)] & 0xFF) << 8));
      }
      buffer2 = marker + vCount * 6;
    }
    short[] arr2 = new short[vCount * 2];
    for (j = 0; j < vCount; j++) {
      arr2[(j * 2 + 0)] = ((short)(data[(buffer2 + j * 2 + 0)] & 0xFF));
      arr2[(j * 2 + 1)] = ((short)(data[(buffer2 + j * 2 + 1)] & 0xFF));
    }
    // merge vertices with identical position and texture coordinates
    int[] stripLengths = new int[vCount];
    for (j = 0; j < vCount; j++) {
      stripLengths[j] = -1;
    }
    // In the first pass each vertex gets the index of the earliest vertex with equal position and
    // texture coordinates, or its own index if there is none.
    for (j = 0; j < vCount; j++) {
      if (stripLengths[j] == -1) {
        stripLengths[j] = j;
        for (int b = j + 1; b < vCount; b++) {
          if ((stripLengths[b] == -1) && (arr[(j * 3 + 0)] == arr[(b * 3 + 0)]) && (arr[(j * 3 + 1)] == arr[(b * 3 + 1)]) && (arr[(j * 3 + 2)] == arr[(b * 3 + 2)]) && (arr2[(j * 2 + 0)] == arr2[(b * 2 + 0)]) && (arr2[(j * 2 + 1)] == arr2[(b * 2 + 1)]))
          {
            stripLengths[b] = j;
          }
        }
      }
    }
    int count = 0;
    for (j = 0; j < vCount; j++) {
      if (stripLengths[j] == j) {
        arr[(count * 3 + 0)] = arr[(j * 3 + 0)];
        arr[(count * 3 + 1)] = arr[(j * 3 + 1)];
        arr[(count * 3 + 2)] = arr[(j * 3 + 2)];
        arr2[(count * 2 + 0)] = arr2[(j * 2 + 0)];
        arr2[(count * 2 + 1)] = arr2[(j * 2 + 1)];
        stripLengths[j] = count;
        count++;
      } else {
        // A duplicate always points to an earlier vertex whose entry has already been replaced by
        // its compacted index, so one lookup gives the final index.
        stripLengths[j] = stripLengths[stripLengths[j]];
      }
    }
    // count is now the number of distinct vertices. arr and arr2 hold them at the front, and
    // stripLengths maps every original vertex to one of them.
    VertexArray va = new VertexArray(count, 3, 2);
    va.set(0, count, arr);
    VertexArray va2 = new VertexArray(count, 2, 2);
    va2.set(0, count, arr2);
    // Every strip has length 3, so the mesh is iCount separate triangles using 3 * iCount entries
    // of the remapped index list. vCount must be at least that.
    int[] il = new int[iCount];
    for (j = 0; j < iCount; j++) {
      il[j] = 3;
    }
    VertexBuffer buffer = new VertexBuffer();
    buffer.setPositions(va, 1.0F, null);
    // The scale is 1/128, so a texture byte of 128 maps to 1.0 and 255 to just under 2.0.
    buffer.setTexCoords(0, va2, 0.0078125F, null);
    TriangleStripArray strips = new TriangleStripArray(stripLengths, il);
    return new Mesh(buffer, strips, appearance);
  }

  private static void detachSceneNodes()
  {
    if (overlayWorld != null) {
      clearWorld();
      ((Group)overlayWorld).removeChild(activeCarB);
      ((Group)overlayWorld).removeChild(camera);
      ((Group)overlayWorld).removeChild(activeCarA);
      ((Group)overlayWorld).removeChild(activeCarC);
      ((Group)overlayWorld).removeChild(activeCarB);
    }
    System.gc();
  }

  private static void enterStage(int stage)
  {
    try {
      cameraY = counters[2];

      loadLevelAssets(cameraY, stage);
    } catch (Exception e) {
      // Any failure while loading is reported by setting currentPlayer to -1.
      currentPlayer = -1;
    }
  }

  private static void unload3DMeshes()
  {
    int i = counters[0];
    if (gameState[9] != 0)
      i &= counters[1];
    if ((i & 0x8) != 0)
    {
      counters[0] &= ~0x8;
    }
    if ((i & 0x8) != 0)
    {
      counters[0] &= ~0x10;
    }
    try
    {
      detachSceneNodes();
    }
    catch (Exception local1) {
      System.out.println("unload3DMeshes =" + local1);
    }
  }

  private static void paintFrame(Graphics g)
  {
    // Nothing is drawn while aimY has any of these bits set.
    if ((aimY & 0x1038048) != 0) return;

    // The clip covers a 176 by 208 screen.
    g.setClip(0, 0, 176, 208);
    renderScene(g);
  }

  private static void loadAssets(int key)
    throws IOException
  {
    // Case 0 must run first, because it allocates both six-entry arrays that cases 1 and 2 fill.
    switch (key) {
    case 0:
      byte[] pal = ResourceLoader.readEntry(resourcePath, 3);
      byte[] data = ResourceLoader.readEntry(resourcePath, 2);
      clubImages = new Image[6];
      clubFrames = new byte[6][];
      clubFrames[0] = ResourceLoader.readEntry(resourcePath, 1);
      for (int i = 0; i < 3; i++) {
        clubImages[i] = ResourceLoader.createImage(data, pal, 738, i);
        // Entries 0 to 2 share one frame array, so changing it changes all three.
        clubFrames[i] = clubFrames[0];
      }
      clubImages[3] = ResourceLoader.loadImage(resourcePath, 6);
      clubFrames[3] = ResourceLoader.readEntry(resourcePath, 7);
      break;
    case 1:
      clubImages[4] = ResourceLoader.loadImage(resourcePath, 4);
      clubFrames[4] = ResourceLoader.readEntry(resourcePath, 5);
      break;
    case 2:
      clubImages[5] = Image.createImage("/gxi.png");
      clubFrames[5] = ResourceLoader.loadFile("/gxi.bin", 12);
      break;
    case 3:
      for (int i = 0; i < 10; i++)
        cameraIndices[(1 + i)] = (ResourceLoader.nextInt() & 0xFFFFFF);
      for (int i = 0; i < 100; i++) {
        // boardBytes receives 300 bytes at offsets 440 to 739, so it needs at least 740 entries.
        int offset = 440 + i * 3;
        boardBytes[(offset + 0)] = ((byte)(ResourceLoader.nextInt() & 0xFF));
        boardBytes[(offset + 1)] = ((byte)(ResourceLoader.nextInt() & 0xFF));
        boardBytes[(offset + 2)] = ((byte)(ResourceLoader.nextInt() & 0xFF));
      }
      break;
    default:
      break;
    }
  }

  private static void releaseImages()
  {
    // This may be called when the arrays were never loaded or are already released.
    if (clubImages != null) {
      for (int i = 5; i >= 0; i--) {
        clubImages[i] = null;
      }
    }
    clubImages = null;

    if (clubFrames != null) {
      for (int i = 5; i >= 0; i--) {
        clubFrames[i] = null;
      }
    }
    clubFrames = null;
  }
}
