package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class GameMap {
    public Display view = new Display();
    /** Tile ids by row. */
    public int[][] tiles = new int[0][0];

    public void loadMap(int id) {
        this.loadMapFile("map" + id + ".map");
    }

    /**
     * A map file holds rows of digits, a cell flag each (0 = free), and lines "npc id x y",
     * "door id x y" and "object id x y" that place a sprite at a cell. A missing file leaves the
     * map as it was.
     */
    public void loadMapFile(String name) {
        Vector lines;
        try {
            lines = FileUtil.readLines(name);
        } catch (IOException e) {
            return;
        }

        Vector rows = new Vector();
        Vector[] groups = {new Vector(), new Vector(), new Vector()};
        for (int i = 0; i < lines.size(); ++i) {
            String line = (String) lines.elementAt(i);
            if (Character.isDigit(line.charAt(0))) {
                rows.addElement(line);
            } else {
                String[] fields = line.split(" +");
                int group = fields[0].equals("npc") ? 0 : fields[0].equals("door") ? 1 : 2;
                groups[group].addElement(new Sprite(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]) * Display.CELL, Integer.parseInt(fields[3]) * Display.CELL));
            }
        }

        int width = rows.isEmpty() ? 0 : ((String) rows.elementAt(0)).length();
        this.view.mapFlags = new int[rows.size()][width];
        for (int y = 0; y < rows.size(); ++y) {
            for (int x = 0; x < width; ++x) {
                this.view.mapFlags[y][x] = ((String) rows.elementAt(y)).charAt(x) - '0';
            }
        }

        this.tiles = new int[rows.size()][width];
        this.view.gridWidth = width * 2;
        this.view.gridHeight = rows.size() * 2;
        this.view.mapWidth = width * Display.CELL;
        this.view.mapHeight = rows.size() * Display.CELL;
        this.view.npcs = toArray(groups[0]);
        this.view.doors = toArray(groups[1]);
        this.view.objects = toArray(groups[2]);
        this.view.redraw = true;
    }

    public void setTile(int x, int y, int tile) {
        this.tiles[y][x] = tile;
    }

    private static Sprite[] toArray(Vector sprites) {
        Sprite[] array = new Sprite[sprites.size()];
        sprites.copyInto(array);
        return array;
    }
}
