/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws
 * nothing and keeps only what the game reads back.
 */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    int userID;

    public int getUserID() {
        return userID;
    }

    public Object3D find(int id) {
        return userID == id ? this : null;
    }

    /** A copy of this object with no parent. */
    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            if (copy instanceof Node) {
                ((Node) copy).parent = null;
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Applies no animation and always returns 0.
     */
    public int animate(int time) {
        return 0;
    }
}
