/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws
 * nothing and keeps only what the game reads back.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    /**
     * These setters keep nothing, unlike M3G's.
     */
    public void setTranslation(float x, float y, float z) {
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void setTransform(Transform transform) {
    }
}
