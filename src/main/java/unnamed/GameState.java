package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/** What the game holds between frames, and its content read from the data file. */
public final class GameState {
    /** Globals by name. */
    public static Hashtable variables;
    /** Flags by name. */
    public static Hashtable flags;
    public static Vector tasks;
    /** Speakers, indexed by op 9. */
    public static Message[] messages;
    /** Notices for the screen to show. */
    public static Vector messageQueue;
    public static Vector effects;
    public static boolean scriptsIdle;
    public static boolean inputLocked;
    public static boolean dialogOpen;
    public static boolean messageOpen;
    public static boolean speechOpen;
    public static String speakerName;
    public static String speechText;
    /** The panel's text as showPanel laid it out. */
    public static String[] panelLines;
    public static String[] dialogLines;
    public static int dialogTimer;
    public static int dialogY;
    public static int pendingMoveX;
    public static int pendingMoveY;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int focusId;
    public static int[] mapFlags;
    public static Slot[] slots;
    public static Tile[] tilesBase;
    public static Tile[] tilesDetail;
    public static Tile[] tilesWall;
    public static Tile[] tilesRoof;
    public static MenuStyles menuStyles;
    public static boolean gainingGold;
    public static int pendingGold;

    /**
     * Reads the game's content, one entry a line, its fields split by spaces: "task id name reward",
     * "flag name value", "speaker name", "tiles base detail wall roof" (how many tiles each table
     * has) and "styles base detail wall" (the alignment of each table's tile menu).
     */
    public static void load(String path) throws IOException {
        Vector lines = FileUtil.readLines(path);
        Vector speakers = new Vector();
        flags = new Hashtable();
        tasks = new Vector();
        for (int i = 0; i < lines.size(); ++i) {
            String[] fields = ((String) lines.elementAt(i)).split(" +");
            if (fields[0].equals("task")) {
                tasks.addElement(new Task(Integer.parseInt(fields[1]), fields[2], Integer.parseInt(fields[3])));
            } else if (fields[0].equals("flag")) {
                flags.put(fields[1], new GlobalFlag(fields[1], Integer.parseInt(fields[2])));
            } else if (fields[0].equals("speaker")) {
                speakers.addElement(new Message(fields[1]));
            } else if (fields[0].equals("tiles")) {
                tilesBase = tiles(fields[1]);
                tilesDetail = tiles(fields[2]);
                tilesWall = tiles(fields[3]);
                tilesRoof = tiles(fields[4]);
            } else if (fields[0].equals("styles")) {
                menuStyles.baseStyle = Integer.parseInt(fields[1]);
                menuStyles.detailStyle = Integer.parseInt(fields[2]);
                menuStyles.wallStyle = Integer.parseInt(fields[3]);
            }
        }

        messages = new Message[speakers.size()];
        speakers.copyInto(messages);
    }

    private static Tile[] tiles(String count) {
        Tile[] tiles = new Tile[Integer.parseInt(count)];
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i] = new Tile();
        }

        return tiles;
    }

    static {
        variables = new Hashtable();
        flags = new Hashtable();
        tasks = new Vector();
        messages = new Message[0];
        messageQueue = new Vector();
        effects = new Vector();
        mapFlags = new int[16];
        slots = new Slot[16];
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = new Slot();
        }

        tilesBase = tilesDetail = tilesWall = tilesRoof = new Tile[0];
        menuStyles = new MenuStyles();
    }
}
