package unnamed;

/** Lookups and screen calls the script ops share. */
public final class ScriptUtil {
    public static Variable findGlobal(String name) {
        return (Variable) GameState.variables.get(name);
    }

    /** The script's own variable, else the global. */
    public static Variable findVariable(ScriptState state, String name) {
        Variable variable = state.findVar(name);
        return variable != null ? variable : findGlobal(name);
    }

    public static GlobalFlag findFlag(String name) {
        return (GlobalFlag) GameState.flags.get(name);
    }

    public static Task findTask(int id) {
        for (int i = 0; i < GameState.tasks.size(); ++i) {
            Task task = (Task) GameState.tasks.elementAt(i);
            if (task.id == id) {
                return task;
            }
        }

        return null;
    }

    public static Task findTaskByName(String name) {
        for (int i = 0; i < GameState.tasks.size(); ++i) {
            Task task = (Task) GameState.tasks.elementAt(i);
            if (task.name.equals(name)) {
                return task;
            }
        }

        return null;
    }

    /** Op 4's destination: the variable, else the flag, else a new global. */
    public static ValueHolder resolveResult(ScriptState state, String name) {
        Variable variable = findVariable(state, name);
        if (variable != null) {
            return variable;
        }

        GlobalFlag flag = findFlag(name);
        if (flag != null) {
            return flag;
        }

        variable = new Variable(name, 0);
        GameState.variables.put(name, variable);
        return variable;
    }

    public static void playMusic(String name, boolean loop) {
        if (GameScreen.loader != null) {
            GameScreen.loader.stop();
            GameScreen.loader.release();
        }

        GameScreen.loader = new Loader(name, loop ? 1 : 0);
        GameScreen.loader.start();
    }

    /**
     * Lays the text out in lines of width / Config.fontSize characters into GameState.panelLines.
     * A leading marker from Separators is not shown.
     */
    public static void showPanel(ScriptState state, String text, int width) {
        for (int i = 0; i < Separators.separators.length; ++i) {
            if (text.indexOf(Separators.separators[i]) == 0) {
                text = text.substring(1);
                break;
            }
        }

        int perLine = width / Config.fontSize;
        String[] lines = new String[(text.length() + perLine - 1) / perLine];
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = text.substring(i * perLine, Math.min(text.length(), (i + 1) * perLine));
        }

        GameState.panelLines = lines;
    }

    /** Shows the text as op 11 shows a message: scripts wait until it is closed. */
    public static void showMessage(ScriptState state, int speaker, int side, String text) {
        showPanel(state, text, GameState.screenWidth - (GameScreen.padding << 1));
        GameState.messageOpen = true;
        GameState.dialogTimer = 20;
        GameState.dialogY = GameState.screenHeight;
    }

    /** Op 23: the flag of a map cell. */
    public static void setTile(GameMap map, int x, int y, int flag) {
        map.view.mapFlags[y][x] = flag;
    }

    /** A new sprite at the cell, its image named by name. */
    public static void spawnEntity(Display view, int x, int y, int direction, int kind, int id, boolean firstSwitch, String name, int amount, boolean secondSwitch) {
        SpriteSpec spec = new SpriteSpec(name, 0, id);
        spec.setPosition(x * Display.CELL, y * Display.CELL);
        view.addSprite(spec, 0).setDirection(direction);
    }

    public static void showMap(GameScreen screen, String name, int x, int y) {
        screen.map.loadMapFile(name);
        screen.map.view.scrollX = x;
        screen.map.view.scrollY = y;
    }

    public static void showMenu(GameScreen screen, int selection) {
        screen.setMode(2, selection);
    }

    public static void enterScene(GameScreen screen, int scene) {
        screen.changeScene(scene);
        screen.setMode(0, -1);
    }

    public static void resetScreen(GameScreen screen) {
        screen.setMode(0, -1);
        screen.setBlocked(false);
        screen.refresh();
    }
}
