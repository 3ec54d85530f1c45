package unnamed;

import java.util.Vector;

/**
 * How the route highlight of one leg is drawn. Kind 0 moves edge slot of the leg's box by delta;
 * other kinds replace the box by the boxes in points, four values each.
 */
public final class Node {
    public final byte kind;
    public int slot;
    public int delta;
    public final Vector points = new Vector();

    public Node(byte type) {
        kind = type;
    }

    public void add(short value) {
        points.addElement(new Integer(value));
    }
}
