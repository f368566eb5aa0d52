/*
 * Writes small scripts with Scripts.write, loads and runs them through ScriptRunner, then steps
 * GameScreen frames and checks globals, flags, tasks, sprites, the map and screen state. Each test
 * starts from a screen returned by Scripts.newGame. Each op is written as a row: the opcode, then
 * its strings, then its ints, in the counts ScriptConstants gives. Every script ends with two op
 * 52 rows.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.EmptyStackException;
import org.junit.Before;
import org.junit.Test;

public class ScriptRunnerTest {
    private GameScreen screen;

    @Before
    public void setUp() throws Exception {
        this.screen = Scripts.newGame();
    }

    /**
     * Writes the ops under the name, loads the script with no owner sprite and starts it. Tests
     * that pass instant true check their results with no frame in between.
     */
    private static ScriptState run(String name, boolean instant, Object[][] ops) throws Exception {
        Scripts.write(name, ops);
        ScriptState state = ScriptRunner.loadScript(name, null, instant);
        ScriptRunner.runScript(state);
        return state;
    }

    /**
     * Each frame steps the scripts, then the sprites, then eases the saved view bounds, so the
     * frame counts in the assertions are exact.
     */
    private void frames(int count) {
        for (int i = 0; i < count; ++i) {
            this.screen.frame();
        }
    }

    /** The script holds at pc until the key is pressed, then runs that op. */
    private void waitForKey(ScriptState state, int pc) {
        // Two frames show that the script does not move past the open text.
        frames(2);
        assertEquals(pc, state.pc);
        this.screen.key();
        frames(1);
    }

    /**
     * null means no global of that name exists, which tells an unset name apart from one set to 0.
     */
    private static Integer global(String name) {
        Variable variable = ScriptUtil.findGlobal(name);
        return variable == null ? null : variable.value();
    }

    @Test
    public void loadsCompiledScripts() throws Exception {
        // g already exists as 1; the script's global table is expected to replace it with 7.
        GameState.variables.put("g", new Variable("g", 1));
        // After the ops come the symbols (name, kind, position), then the script's globals, then
        // its locals.
        Scripts.write("load", new Object[][] {{0, "x", 5}, {4, "x", "x", "1", "+"}, {52}},
                new Object[][] {{"start", 2, 1}}, new Object[][] {{"g", 7}}, new Object[][] {{"l", 3}});
        ScriptState state = ScriptRunner.loadScript("load", null, false);
        assertEquals(3, state.opCount);
        assertEquals(4, state.opcodes[1]);
        assertArrayEquals(new String[] {"x", "x", "1", "+"}, state.strings[1]);
        assertEquals(5, state.operands[0][0]);
        ScriptSymbol symbol = (ScriptSymbol) state.symbols.get("start");
        assertEquals(2, symbol.kind);
        assertEquals(1, symbol.position);
        assertEquals(Integer.valueOf(7), global("g"));
        assertEquals(3, state.findVar("l").value());
        // The name with the .sc suffix is expected to return the same cached state.
        assertSame(state, ScriptRunner.loadScript("load.sc", null, false));

        // A script with no file loads with no ops and is not cached, so each load gives a new
        // state.
        ScriptState missing = ScriptRunner.loadScript("missing", null, false);
        assertEquals(0, missing.opCount);
        assertNotSame(missing, ScriptRunner.loadScript("missing", null, false));
        // After clearCache the same name loads a fresh state.
        ScriptRunner.clearCache();
        assertNotSame(state, ScriptRunner.loadScript("load", null, false));
    }

    @Test
    public void runsScriptsFrameByFrame() throws Exception {
        // The test expects op 13 with 400 to hold main for six frames, so a becomes 2 only on the
        // seventh.
        ScriptState main = run("main", false, new Object[][] {{0, "a", 1}, {13, 400}, {0, "a", 2}, {14, 5}, {0, "a", 99}, {52}, {52}});
        ScriptState tail = run("tail", false, new Object[][] {{0, "b", 1}, {0, "b", 2}});
        assertEquals(Integer.valueOf(1), global("a"));
        frames(6);
        assertEquals(Integer.valueOf(1), global("a"));
        frames(1);
        assertEquals(Integer.valueOf(2), global("a"));
        // After op 14 with 5, a stays 2 and main stops without reaching the row that would set 99.
        frames(2);
        assertEquals(Integer.valueOf(2), global("a"));
        assertFalse(main.running);
        // tail sets b to 1 but never to 2, and it has already left the list.
        assertEquals(Integer.valueOf(1), global("b"));
        assertFalse(ScriptRunner.scripts.contains(tail));
        frames(1);
        // With both scripts finished, the runner's list is empty one frame later.
        assertTrue(ScriptRunner.scripts.isEmpty());

        // Op 49 runs op after op past the open message; only the timer holds it.
        run("quick", false, new Object[][] {{49, 1}, {11, "", "Hi"}, {0, "c", 1}, {13, 100}, {0, "c", 2}, {52}, {52}});
        assertTrue(GameState.messageOpen);
        // c is already 1 before any frame, so run itself executed every op up to the timer.
        assertEquals(Integer.valueOf(1), global("c"));
        frames(1);
        assertEquals(Integer.valueOf(2), global("c"));
    }

    @Test
    public void setsVariables() throws Exception {
        ScriptState state = run("vars", true, new Object[][] {
            {0, "g", 5}, {60, "loc", 1}, {0, "loc", 4},
            {4, "g", "g", "loc", "+", "3", "*", "1", "-", "2", "/"},
            {30, "r", 4, 4},
            {61, "11"}, {61, "loc"}, {62, "p"}, {4, "q", "p", "1", "+"}, {63}, {0, "skipped", 1},
            {60, "m", 1}, {66}, {0, "m", 2},
            {0, "z", 1}, {67, "z"}, {52}, {52}});
        // Op 4 evaluates postfix: g plus loc is 5 + 4 = 9, times 3 is 27, minus 1 is 26, divided
        // by 2 is 13.
        assertEquals(Integer.valueOf(13), global("g"));
        // loc, declared by op 60, never becomes a global.
        assertNull(global("loc"));
        assertEquals(Integer.valueOf(4), global("r"));
        // Op 61 pushes 11 and then loc's 4. Op 62 pops the last pushed value, 4, into p, so q is 4
        // + 1 = 5.
        assertEquals(Integer.valueOf(5), global("q"));
        // Op 63 returns past the row that sets skipped, and p goes out of scope with the frame.
        assertNull(global("skipped"));
        assertNull(state.findVar("p"));
        assertEquals(Integer.valueOf(2), global("m"));
        // Op 67 is expected to remove the global z again.
        assertNull(global("z"));

        ScriptUtil.findGlobal("gold").setValue(5);
        GameState.variables.remove("music");
        // initVariables is expected to keep gold's existing 5 and to put back the removed music as
        // 0.
        ScriptRunner.initVariables();
        assertEquals(Integer.valueOf(5), global("gold"));
        assertEquals(Integer.valueOf(0), global("music"));
    }

    @Test
    public void branchesOnVariablesFlagsAndTasks() throws Exception {
        GameState.variables.put("v", new Variable("v", 5));
        GameState.variables.put("both", new Variable("both", 0));
        // Each case is an opcode, a name, a value and whether the branch should jump. The jump
        // target 2i+2 is the next case, so a taken branch skips the row that sets hit i.
        Object[][] cases = {
            {1, "v", 5, false}, {1, "door", 0, true}, {2, "v", 5, true}, {2, "door", 0, false},
            {3, "Rescue", 1, false}, {3, "v", 5, true}, {73, "Rescue", 0, true}, {73, "nowhere", 1, true},
            {1, "nowhere", 0, true}, {73, "both", 0, true}};
        Object[][] ops = new Object[cases.length * 2 + 2][];
        for (int i = 0; i < cases.length; ++i) {
            ops[2 * i] = new Object[] {cases[i][0], cases[i][1], cases[i][2], 2 * i + 2};
            ops[2 * i + 1] = new Object[] {0, "hit" + i, 1};
        }

        ops[ops.length - 2] = ops[ops.length - 1] = new Object[] {52};
        run("branch", true, ops);
        for (int i = 0; i < cases.length; ++i) {
            // A missing hit i means the branch jumped.
            assertEquals("case " + i, cases[i][3], global("hit" + i) == null);
        }
    }

    @Test
    public void takesCompletesAndGivesUpTasks() throws Exception {
        run("tasks", true, new Object[][] {{20, 1}, {20, 2}, {21, 1}, {20, 1}, {47, 2}, {47, 1}, {52}, {52}});
        // Both tasks end in state 3, given up.
        assertEquals(3, ScriptUtil.findTask(1).state);
        assertEquals(3, ScriptUtil.findTask(2).state);
        // Only three notices are queued, all naming Rescue; the second matches the text
        // Task.complete queues.
        assertEquals(3, GameState.messageQueue.size());
        assertEquals("领取任务：Rescue", ((Message) GameState.messageQueue.elementAt(0)).title);
        assertEquals("完成任务：Rescue", ((Message) GameState.messageQueue.elementAt(1)).title);
        assertEquals("放弃任务：Rescue", ((Message) GameState.messageQueue.elementAt(2)).title);
    }

    @Test
    public void showsTextAndWaitsForTheKey() throws Exception {
        Scripts.text("note.txt", "First line\nSecond line\n");
        ScriptState state = run("talk", false, new Object[][] {
            {9, "Hello", 0, 0}, {11, "", "A panel of twenty-five ch"}, {15, "Pick one", "Yes", "No"},
            {51, "note.txt"}, {17, "Sign", "Guard", "Halt"}, {71, "Title", "Body", 2}, {52}, {52}});
        // Op 9 with speaker 0 puts the speaker's name in front of the text on the panel.
        assertArrayEquals(new String[] {"Elder：Hello"}, GameState.panelLines);
        this.waitForKey(state, 1);
        // showMessage lays text out over 240 - 2 * 4 = 232 pixels, and 232 / 12 gives 19
        // characters a line, so the 25 characters split into 19 and 6.
        assertArrayEquals(new String[] {"A panel of twenty-f", "ive ch"}, GameState.panelLines);
        this.waitForKey(state, 2);
        assertArrayEquals(new String[] {"Pick one"}, GameState.panelLines);
        // Op 15's string list puts its first string on the panel and the rest in the dialog lines.
        assertArrayEquals(new String[] {"Yes", "No"}, GameState.dialogLines);
        this.waitForKey(state, 3);
        // Op 51 loads note.txt into the message box and shows it; the key hides it again.
        assertTrue(this.screen.dialog.visible);
        assertEquals("Second line", this.screen.dialog.lines.elementAt(1));
        this.waitForKey(state, 4);
        // One more frame lets the speech from op 17 and the prompt from op 71 open.
        frames(1);
        assertEquals("Guard", GameState.speakerName);
        assertEquals("Halt", GameState.speechText);
        assertTrue(this.screen.prompt.promptOpen);
        assertEquals("Body", this.screen.prompt.promptBody);
        assertEquals(10, this.screen.mode);

        // Ops 12, 16 and 18 follow the message, dialog and speech ops; the test expects none of
        // the three flags to be left set.
        run("close", true, new Object[][] {{49, 1}, {11, "", "x"}, {12}, {15, "y", "z"}, {16}, {17, "t", "s", "u"}, {18}, {52}, {52}});
        assertFalse(GameState.messageOpen || GameState.dialogOpen || GameState.speechOpen);
    }

    @Test
    public void collectsGold() throws Exception {
        run("gold", false, new Object[][] {{19}, {19, 50, 100}, {52}, {52}});
        frames(1);
        assertTrue(GameState.gainingGold);
        // pendingGold is the amount the player gives; Main fills it from a line of input.
        GameState.pendingGold = 30;
        frames(1);
        assertEquals(Integer.valueOf(30), global("gold"));
        // The amount is used up, so pendingGold goes back to 0.
        assertEquals(0, GameState.pendingGold);
        GameState.pendingGold = 70;
        // 70 leaves gold at 30 for two frames; 100 then brings it to 100 and gainingGold ends.
        frames(2);
        assertEquals(Integer.valueOf(30), global("gold"));
        GameState.pendingGold = 100;
        frames(1);
        assertEquals(Integer.valueOf(100), global("gold"));
        assertFalse(GameState.gainingGold);
    }

    @Test
    public void addsAndMovesSprites() throws Exception {
        // hero.png exists, so the hero's resource is ready; ghost has no file.
        Scripts.text("hero.png", "image");
        GameState.focusId = 0;
        ScriptState state = run("sprites", false, new Object[][] {
            {38, "hero.png", 1, 10, 20, 2, 3, 1}, {5, 1, 0, 0}, {6, 1, 8, 0}, {8, 1, 12, 0}, {46, 1, 0, 4},
            {38, "ghost", 2, 0, 0, 0, 0, 0}, {7, 1, 3}, {28, 1, 5}, {53, 2, 6}, {42, 2, 0},
            {44, 1, 2}, {44, 2, -1}, {43, 2}, {52}, {52}});
        Sprite hero = this.screen.map.view.sprites.find(1);
        assertEquals(3, hero.frame);
        frames(3);
        assertEquals(3, state.pc);
        // 128 is 8 cells of Display.CELL pixels.
        assertEquals(128, hero.posX);
        frames(3);
        assertEquals(5, state.pc);
        assertTrue(hero.isMoving());
        // Sprites move at most speed pixels a frame, so the walk needs these fifteen frames to
        // finish.
        frames(15);
        assertEquals(120, hero.posX);
        assertEquals(164, hero.posY);
        assertEquals(3, hero.direction);
        assertEquals(5, hero.frame);
        assertEquals(2, hero.speed);
        assertTrue(hero.active);
        Sprite ghost = this.screen.map.view.sprites.find(2);
        assertEquals(6, ghost.frame);
        assertFalse(ghost.enabled);
        // ghost keeps the default speed 4 after op 44 with -1.
        assertEquals(4, ghost.speed);
        assertFalse(ghost.active);
        assertEquals(2, GameState.focusId);
        assertNull(this.screen.map.view.sprites.find(3));

        // This is the same missing ghost image, but the last operand is 1. The test expects the
        // script not to reach the row that sets after within three frames.
        run("hold", false, new Object[][] {{38, "ghost", 3, 0, 0, 0, 0, 1}, {0, "after", 1}, {52}, {52}});
        frames(3);
        assertNull(global("after"));
    }

    @Test
    public void loadsAndChangesTheMap() throws Exception {
        // Three cells wide, so 3 * 16 = 48 pixels.
        Scripts.text("map7.map", "000\n");
        // Twenty cells wide, giving 320 pixels. The sprites sit at cells 0, 1 and 2, so the object
        // is at 2 * 16 = 32.
        Scripts.text("test.map", "11111111111111111111\n11111111111111111101\nnpc 1 0 0\ndoor 2 1 0\nobject 3 2 0\n");
        GameState.slots[0].value = 7;
        GameState.slots[1].value = 3;
        GameState.mapFlags[3] = 1;
        Display view = this.screen.map.view;
        ScriptState state = run("map", false, new Object[][] {
            {48, 7}, {71, "nomap", "", 0}, {71, "test.map", "", 0}, {24, "imp", 5, -1, 0, 2, 0, 0, 0, 0},
            {23, 0, 1, 0}, {50, 3, 1, 9}, {39, 1, 0, 0}, {31, 2}, {32, 3}, {70, 1}, {26, 340, 320},
            {72, 25, 0, 75, 100}, {27, "map7.map", 4, 5}, {0, "after", 1}, {52}, {52}});
        // Op 48 with 7 is expected to load map7.map at once.
        assertEquals(48, view.mapWidth);
        frames(2);
        // The missing nomap leaves the map as it was, and then test.map replaces it.
        assertEquals(320, view.mapWidth);
        assertEquals(32, view.objects[0].posX);
        frames(8);
        Sprite imp = view.sprites.find(5);
        assertEquals(288, imp.posX);
        assertEquals(16, imp.posY);
        // ScriptUtil.setTile writes mapFlags[y][x], so op 23's x 0 and y 1 clear row 1, column 0.
        assertEquals(0, view.mapFlags[1][0]);
        // tiles is also indexed by row first, so 3, 1, 9 lands in tiles[1][3].
        assertEquals(9, this.screen.map.tiles[1][3]);
        assertFalse(view.doors[0].enabled);
        assertTrue(view.npcs[0].enabled);
        assertEquals(1, GameState.mapFlags[2]);
        assertEquals(3, GameState.slots[2].value);
        assertEquals(0, GameState.mapFlags[3]);
        assertTrue(view.lockScroll);
        frames(10);
        assertEquals(80, view.scrollX);
        assertEquals(0, view.scrollY);
        assertEquals(11, state.pc);
        frames(1);
        assertEquals(12, state.pc);
        frames(5);
        // The script holds at op 27 for these five frames.
        assertEquals(12, state.pc);
        // savedLeft moves at most 10 pixels a frame toward viewLeft, so this value depends on the
        // exact frame count.
        assertEquals(60, this.screen.savedLeft);
        frames(1);
        assertFalse(ScriptRunner.scripts.contains(state));
        assertNull(global("after"));
        // showMap reloads map7.map and sets scrollX to the op's 4, and the script leaves without
        // setting after.
        assertEquals(48, view.mapWidth);
        assertEquals(4, view.scrollX);
    }

    @Test
    public void changesTheScreen() throws Exception {
        run("screen", false, new Object[][] {
            {22, 3}, {58, 1}, {33}, {45, 4}, {34, 6}, {68, 2, 300}, {69, "ff", "0", 7}, {36}, {54}, {56},
            {37, 1, 4, 9}, {37, 0, 1}, {52}, {52}});
        // Op 22 sets the mode during run itself, before any frame.
        assertEquals(3, this.screen.mode);
        frames(1);
        assertTrue(this.screen.blocked);
        frames(1);
        assertEquals(2, this.screen.mode);
        frames(1);
        assertEquals(4, this.screen.scene);
        assertTrue(this.screen.map.view.redraw);
        frames(1);
        assertEquals(6, this.screen.scene);
        assertEquals(0, this.screen.mode);
        frames(1);
        assertEquals(2, GameScreen.fadeLevel);
        assertEquals(44, GameScreen.fadeSpeed);
        frames(1);
        // 7 goes to tintRed, and "ff", read as hex 255, goes to tintGreen.
        assertEquals(7, GameScreen.tintRed);
        assertEquals(255, GameScreen.tintGreen);
        frames(1);
        // Op 36 is expected to zero the fade and tint, as GameScreen.resetAll does.
        assertEquals(0, GameScreen.fadeLevel + GameScreen.tintRed + GameScreen.tintGreen);
        frames(1);
        // Config.fontSize is static, so this 16 stays in place for later panel layouts in the same
        // JVM until something sets it back.
        assertEquals(16, Config.fontSize);
        assertEquals(1, this.screen.mode);
        frames(1);
        assertEquals(0, this.screen.mode);
        assertFalse(this.screen.blocked);
        frames(1);
        assertEquals(5, this.screen.mode);
        // Op 37 with 1, 4, 9 lists detail tiles 4 and 9 with alignment 2; with 0, 1 it lists base
        // tile 1 with alignment 1.
        assertArrayEquals(new Object[] {GameState.tilesDetail[4], GameState.tilesDetail[9]}, this.screen.menu.items.toArray());
        assertEquals(2, this.screen.menu.alignment);
        frames(1);
        assertArrayEquals(new Object[] {GameState.tilesBase[1]}, this.screen.menu.items.toArray());
        assertEquals(1, this.screen.menu.alignment);
    }

    @Test
    public void startsAndStopsEffects() throws Exception {
        // spark.png exists, so only the first entry has a ready resource.
        Scripts.text("spark.png", "image");
        run("effects", false, new Object[][] {
            {59, "spark.png", "fx", 1, 10, 20, 0, 1}, {59, "none", "fx", 2, 0, 0, 0, 0}, {59, "none", "other", 3, 0, 0, 0, 0},
            {74, "fx"}, {59, "none", "wait", 4, 0, 0, 0, 1}, {0, "after", 1}, {52}, {52}});
        frames(2);
        MapEntry first = (MapEntry) GameState.effects.elementAt(0);
        MapEntry second = (MapEntry) GameState.effects.elementAt(1);
        assertEquals(10, first.x);
        // Op 74 with fx stops both fx entries and removes them, leaving only other.
        frames(1);
        assertEquals(1, GameState.effects.size());
        assertEquals("other", ((Effect) GameState.effects.elementAt(0)).label);
        assertFalse(first.playing || second.playing);
        // The wait entry has no resource and a last operand of 1, so the script holds: after stays
        // unset while effects holds two entries.
        frames(3);
        assertEquals(2, GameState.effects.size());
        assertNull(global("after"));
    }

    @Test
    public void playsMusic() throws Exception {
        run("music", false, new Object[][] {{41}, {40, "intro", 0}, {35, "theme", 1}, {40, "battle", 0}, {41}, {52}, {52}});
        frames(1);
        // The first op 41 has no loader to stop; intro then becomes the loader.
        assertEquals("intro", GameScreen.loader.name);
        frames(1);
        Loader theme = GameScreen.loader;
        assertEquals("theme", theme.name);
        assertTrue(theme.playing);
        frames(1);
        // playMusic stops and releases the old loader before it starts battle.
        assertFalse(theme.playing);
        assertTrue(theme.released);
        assertEquals("battle", GameScreen.loader.name);
        assertTrue(GameScreen.loader.playing);
        frames(1);
        assertFalse(GameScreen.loader.playing);
    }

    @Test
    public void evaluatesExpressions() throws Exception {
        run("expr", true, new Object[][] {{4, "x", "door", "-3", "+", "2", "*"}, {4, "door", "5"}, {52}, {52}});
        // Working back from -4: door's flag is 1 here, 1 + -3 = -2, and -2 times 2 = -4.
        assertEquals(Integer.valueOf(-4), global("x"));
        // resolveResult finds no variable named door, so op 4 writes the flag.
        assertEquals(5, ScriptUtil.findFlag("door").value);
        try {
            run("zero", true, new Object[][] {{4, "y", "1", "0", "/"}, {52}, {52}});
            fail();
        } catch (ArithmeticException e) {
            // y exists as 0 because resolveResult creates a missing destination before the
            // division throws.
            assertEquals(Integer.valueOf(0), global("y"));
        }
    }

    @Test
    public void handlesAnEmptyValueStack() throws Exception {
        // Op 63 with no call ends the script at once, so a is never set.
        ScriptState state = run("ret", false, new Object[][] {{63}, {0, "a", 1}, {52}, {52}});
        assertFalse(state.running);
        frames(1);
        assertNull(global("a"));
        try {
            // Op 62 with nothing pushed throws EmptyStackException out of the run call.
            run("pop", false, new Object[][] {{62, "p"}, {52}, {52}});
            fail();
        } catch (EmptyStackException e) {
            // op 62 with nothing pushed
        }
    }
}
