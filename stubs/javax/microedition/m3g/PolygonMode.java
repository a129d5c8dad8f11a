/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws
 * nothing and keeps only what the game reads back.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public void setPerspectiveCorrectionEnable(boolean enable) {
    }

    public void setWinding(int winding) {
    }

    public void setShading(int shading) {
    }
}
