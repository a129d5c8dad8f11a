/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws no
 * meshes; render(World) fills the bound Graphics's clip with one flat dark green where the scene
 * would be, and the rest keeps only what the game reads back.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = (Graphics) target;
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void render(World world) {
        // The game's own colour is put back, as a real render leaves it.
        int color = target.getColor();
        target.setColor(0x1E4620);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(),
                target.getClipHeight());
        target.setColor(color);
    }

    public void releaseTarget() {
        target = null;
    }
}
