/*
 * A Vector of sprites; find returns the first sprite with the id, or null when none has it.
 */
package unnamed;

import java.util.Vector;

public final class SpriteList extends Vector {
    public Sprite find(int id) {
        for (int i = 0; i < this.size(); ++i) {
            Sprite sprite = (Sprite) this.elementAt(i);
            if (sprite.id == id) {
                return sprite;
            }
        }

        return null;
    }
}
