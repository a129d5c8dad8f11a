/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws
 * nothing and keeps only what the game reads back.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a placeholder file in place of a real .m3g file: whitespace-separated user IDs, each of
 * which becomes a SkinnedMesh child of the one World returned.
 */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        StringBuffer text = new StringBuffer();
        for (int c = in.read(); c >= 0; c = in.read()) {
            text.append((char) c);
        }
        in.close();
        World world = new World();
        int id = -1;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                id = (id < 0 ? 0 : id * 10) + c - '0';
            } else if (id >= 0) {
                SkinnedMesh mesh = new SkinnedMesh(null, null, null, null);
                mesh.userID = id;
                world.addChild(mesh);
                id = -1;
            }
        }
        // One World of meshes, where M3G returns the file's root objects.
        return new Object3D[] {world};
    }
}
