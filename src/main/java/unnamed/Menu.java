/*
 * The current mode's menu entries, with how they are aligned.
 */
package unnamed;

import java.util.Vector;

public final class Menu {
    public Vector items = new Vector();
    public int alignment;
}
