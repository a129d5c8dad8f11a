/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws
 * nothing and keeps only what the game reads back.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
    private Appearance[] appearances = new Appearance[1];

    /**
     * Null buffers are accepted here; M3G throws NullPointerException.
     */
    public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
        appearances[0] = appearance;
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public Object3D duplicate() {
        Mesh copy = (Mesh) super.duplicate();
        copy.appearances = (Appearance[]) appearances.clone();
        return copy;
    }
}
