package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The start: reads game.txt from the classpath and runs the scripts named in args frame by frame
 * until none is left, then prints every global as name=value. It stands in for the renderer and
 * the device too: each text the screen shows is printed once when it shows, and while a message,
 * dialog or message box holds the scripts, a line read from standard input is the player's key
 * (while op 19 asks for gold, the amount given). When standard input ends there, the run ends.
 */
public final class Main {
    private static PrintStream out;
    private static String[] panelLines;
    private static String[] dialogLines;
    private static boolean promptShown;
    private static boolean boxShown;

    public static void main(String[] args) throws IOException {
        out = new PrintStream(System.out, true, "UTF-8");
        GameState.load("game.txt");
        GameScreen screen = new GameScreen();
        for (int i = 0; i < args.length; ++i) {
            ScriptRunner.runScript(ScriptRunner.loadScript(args[i], null, false));
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        while (!ScriptRunner.scripts.isEmpty()) {
            show(screen);
            boolean key = GameState.messageOpen || GameState.dialogOpen || screen.dialog.visible;
            if (key || GameState.gainingGold) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }

                if (key) {
                    screen.key();
                } else {
                    GameState.pendingGold = Integer.parseInt(line.trim());
                }
            }

            screen.frame();
        }

        for (Iterator it = new TreeMap(GameState.variables).values().iterator(); it.hasNext();) {
            Variable variable = (Variable) it.next();
            out.println(variable.name + "=" + variable.value());
        }
    }

    private static void show(GameScreen screen) {
        if (GameState.panelLines != panelLines) {
            out.println(String.join("", panelLines = GameState.panelLines));
            if (GameState.speechOpen) {
                out.println(GameState.speakerName + ": " + GameState.speechText);
            }
        }

        if (GameState.dialogLines != dialogLines) {
            print(dialogLines = GameState.dialogLines);
        }

        if (screen.prompt.promptOpen && !promptShown) {
            print(new String[] {screen.prompt.promptTitle, screen.prompt.promptBody});
        }

        if (screen.dialog.visible && !boxShown) {
            print((String[]) screen.dialog.lines.toArray(new String[0]));
        }

        promptShown = screen.prompt.promptOpen;
        boxShown = screen.dialog.visible;
        while (!GameState.messageQueue.isEmpty()) {
            out.println(((Message) GameState.messageQueue.elementAt(0)).title);
            GameState.messageQueue.removeElementAt(0);
        }
    }

    private static void print(String[] lines) {
        for (int i = 0; i < lines.length; ++i) {
            out.println(lines[i]);
        }
    }
}
