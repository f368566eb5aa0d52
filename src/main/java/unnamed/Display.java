package unnamed;

/** The map's view. */
public final class Display {
    /** Pixels a map cell is wide and high; the grid counts half cells. */
    public static final int CELL = 16;
    public int scrollX;
    public int scrollY;
    public int mapWidth;
    public int mapHeight;
    public int gridWidth;
    public int gridHeight;
    /** Cell flags by row, 0 when the cell is free. */
    public int[][] mapFlags = new int[0][0];
    public SpriteList sprites = new SpriteList();
    public Sprite[] npcs = new Sprite[0];
    public Sprite[] doors = new Sprite[0];
    public Sprite[] objects = new Sprite[0];
    public boolean redraw;
    public boolean dirty;
    public boolean centered;
    public boolean focusSet;
    public boolean lockScroll;

    public static int width() {
        return GameState.screenWidth;
    }

    public static int height() {
        return GameState.screenHeight;
    }

    public Sprite addSprite(SpriteSpec spec, int layer) {
        Sprite sprite = new Sprite(spec.id, spec.x, spec.y);
        sprite.frame = spec.frame;
        sprite.layer = layer;
        this.sprites.addElement(sprite);
        return sprite;
    }
}
