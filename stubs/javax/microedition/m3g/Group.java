/*
 * Stand-in for the phone's M3G (JSR 184) 3D renderer, which no registry serves: it draws
 * nothing and keeps only what the game reads back.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private Vector children = new Vector();

    public void addChild(Node child) {
        // Null gives IllegalArgumentException here, where M3G throws NullPointerException.
        if (child == null || child == this || child.parent != null) {
            throw new IllegalArgumentException();
        }
        child.parent = this;
        children.addElement(child);
    }

    /** Removing a node that is not a child does nothing. */
    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int id) {
        Object3D found = super.find(id);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = getChild(i).find(id);
        }
        return found;
    }

    public Object3D duplicate() {
        Group copy = (Group) super.duplicate();
        copy.children = new Vector();
        for (int i = 0; i < children.size(); i++) {
            copy.addChild((Node) getChild(i).duplicate());
        }
        return copy;
    }
}
