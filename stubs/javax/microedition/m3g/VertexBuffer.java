/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws
 * nothing and keeps only what the game reads back.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int unit, VertexArray coords, float scale, float[] bias) {
    }
}
