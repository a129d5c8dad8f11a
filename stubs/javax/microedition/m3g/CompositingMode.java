/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws
 * nothing and keeps only what the game reads back.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public void setBlending(int mode) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }
}
