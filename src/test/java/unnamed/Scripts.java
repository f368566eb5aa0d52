/*
 * Builds binary script files and text files in the test classpath root, then resets the static
 * game state before each game. The write methods emit, in order, the op list, a symbol table, and
 * global and local variable sections. newGame clears static fields in GameState, GameScreen,
 * Config and ScriptRunner, then writes and loads a fixed game description.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

/** Writes scripts in the .sc layout and text files into the test classpath, and starts a game anew. */
final class Scripts {
    /** Each op is its opcode followed by its strings and ints; the ops' order is kept. */
    static void write(String name, Object[][] ops) throws Exception {
        // The three tables are empty, but each still writes a zero count.
        write(name, ops, new Object[0][], new Object[0][], new Object[0][]);
    }

    static void write(String name, Object[][] ops, Object[][] symbols, Object[][] globals, Object[][] locals) throws Exception {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file(name + ".sc")));
        out.writeShort(ops.length);
        for (Object[] op : ops) {
            // op[0] must be an Integer; later Strings go to strings, and any other value is cast
            // to Integer when written.
            int opcode = (Integer) op[0];
            Vector strings = new Vector();
            Vector ints = new Vector();
            for (int i = 1; i < op.length; ++i) {
                (op[i] instanceof String ? strings : ints).addElement(op[i]);
            }

            out.writeShort(opcode);
            // A count is written only for variable-length slots marked -1; otherwise the reader is
            // expected to know the count from the table.
            if (ScriptConstants.stringCounts[opcode] == -1) {
                out.writeInt(strings.size());
            }

            if (ScriptConstants.intCounts[opcode] == -1) {
                out.writeInt(ints.size());
            }

            // All strings come before all ints, whatever their order in op.
            for (Object s : strings) {
                out.writeUTF((String) s);
            }

            for (Object i : ints) {
                out.writeInt((Integer) i);
            }
        }

        out.writeShort(symbols.length);
        for (Object[] symbol : symbols) {
            out.writeUTF((String) symbol[0]);
            // writeByte keeps only the low 8 bits of the value.
            out.writeByte((Integer) symbol[1]);
            out.writeShort((Integer) symbol[2]);
        }

        // Globals and then locals, each as a short count followed by name and int pairs.
        for (Object[][] section : new Object[][][] {globals, locals}) {
            out.writeShort(section.length);
            for (Object[] variable : section) {
                out.writeUTF((String) variable[0]);
                out.writeInt((Integer) variable[1]);
            }
        }

        out.close();
    }

    static void text(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file(name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Clears what the last game left, reads the test game's content and makes its screen. */
    static GameScreen newGame() throws Exception {
        GameState.variables.clear();
        GameState.messageQueue.removeAllElements();
        GameState.effects.removeAllElements();
        GameState.messageOpen = GameState.dialogOpen = GameState.speechOpen = GameState.gainingGold = false;
        GameState.pendingGold = GameState.pendingMoveX = GameState.pendingMoveY = 0;
        GameState.panelLines = GameState.dialogLines = null;
        GameScreen.loader = null;
        Config.fontSize = 12;
        ScriptRunner.scripts.removeAllElements();
        ScriptRunner.clearCache();
        // The file must exist before GameState.load reads it, so the text is written first.
        text("test-game.txt", "task 1 Rescue 100\ntask 2 Errand 0\nflag door 1\nflag both 1\nspeaker Elder\ntiles 2 10 3 1\nstyles 1 2 3\n");
        GameState.load("test-game.txt");
        return new GameScreen();
    }

    private static File file(String name) throws Exception {
        // Resolves the classpath root as a directory, so the written files sit beside the test
        // classes.
        return new File(new File(Scripts.class.getResource("/").toURI()), name);
    }
}
