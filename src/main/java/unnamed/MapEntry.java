/*
 * Holds the resource, position, layer and id that op 59 gives; its label and stop come from
 * Effect.
 */
package unnamed;

/** An effect op 59 places on the map. */
public final class MapEntry extends Effect {
    public ResourcePath resource;
    public int x;
    public int y;
    public int layer;
    public int id;

    public MapEntry(ResourcePath resource, int x, int y, int layer, int id) {
        this.resource = resource;
        this.x = x;
        this.y = y;
        this.layer = layer;
        this.id = id;
    }
}
