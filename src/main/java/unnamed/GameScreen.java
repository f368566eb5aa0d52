package unnamed;

/** The game's screen: the map, its menus and boxes, and the scripts that drive them. */
public final class GameScreen {
    public static int padding = 4;
    public static int fadeLevel;
    public static byte fadeSpeed;
    public static int tintRed;
    public static int tintGreen;
    public static int textOffset;
    public static Loader loader;
    public GameMap map;
    public Menu menu;
    public Prompt prompt;
    public MessageBox dialog;
    public ResourcePath dialogPending;
    public ScriptRunner runner;
    public int mode;
    public int selection;
    public int scene;
    public boolean blocked;
    public int viewLeft;
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    public int savedLeft;
    public int savedTop;
    public int savedRight;
    public int savedBottom;

    public GameScreen() {
        this.map = new GameMap();
        this.menu = new Menu();
        this.prompt = new Prompt();
        this.dialog = new MessageBox();
        this.viewRight = this.savedRight = GameState.screenWidth;
        this.viewBottom = this.savedBottom = GameState.screenHeight;
        this.runner = new ScriptRunner(this);
    }

    public static void resetAll() {
        fadeLevel = 0;
        fadeSpeed = 0;
        tintRed = 0;
        tintGreen = 0;
        textOffset = 0;
    }

    /** Each mode starts with a fresh menu. */
    public void setMode(int mode, int selection) {
        this.mode = mode;
        this.selection = selection;
        this.menu = new Menu();
    }

    public void changeScene(int scene) {
        this.scene = scene;
    }

    public void refresh() {
        this.map.view.redraw = true;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * One frame: the scripts step, the sprites move, and the saved view bounds come up to 10
     * pixels closer to the view bounds.
     */
    public void frame() {
        this.runner.update();
        for (int i = 0; i < this.map.view.sprites.size(); ++i) {
            ((Sprite) this.map.view.sprites.elementAt(i)).update();
        }

        this.savedLeft = approach(this.savedLeft, this.viewLeft);
        this.savedTop = approach(this.savedTop, this.viewTop);
        this.savedRight = approach(this.savedRight, this.viewRight);
        this.savedBottom = approach(this.savedBottom, this.viewBottom);
    }

    /** The player's key closes what holds the scripts. */
    public void key() {
        GameState.messageOpen = false;
        GameState.dialogOpen = false;
        this.dialog.visible = false;
        this.prompt.promptOpen = false;
    }

    private static int approach(int from, int to) {
        return from + Math.max(-10, Math.min(10, to - from));
    }
}
