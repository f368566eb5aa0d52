package unnamed;

/** A tile's art: a blank placeholder, since nothing here draws it. */
public final class Tile {
}
