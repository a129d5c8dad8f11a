/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws
 * nothing and keeps only what the game reads back.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(World world) {
    }

    public void releaseTarget() {
    }
}
