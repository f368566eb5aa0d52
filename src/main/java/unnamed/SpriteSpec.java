/*
 * The name, frame, id and pixel position a new sprite gets; Display.addSprite copies the id,
 * position and frame.
 */
package unnamed;

/** What op 38 asks the map view to add. */
public final class SpriteSpec {
    public String name;
    public int frame;
    public int id;
    public int x;
    public int y;
    public ResourcePath resource;

    public SpriteSpec(String name, int frame, int id) {
        this.name = name;
        this.frame = frame;
        this.id = id;
        // Reads the named resource from the classpath root at once, so isReady is known before the
        // sprite is added.
        this.resource = new ResourcePath("/" + name);
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
