/*
 * Loads compiled script files into cached ScriptState objects and interprets them one opcode at a
 * time for each active script. loadScript reads a binary op table, a symbol table and two variable
 * lists. runScript adds a state to the shared scripts list and runs its first step at once; update
 * then steps every listed script once per call. Before each op, step holds the script while a
 * timer, an open panel, a visible dialog, a changed view rectangle, an unready resource, a moving
 * target sprite or an unfinished scroll is pending. A ScriptRunner must be constructed before
 * runScript is called, because runScript steps through the static instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * ScriptConstants supplies the stringCounts and intCounts tables, indexed by opcode, that
 * loadScript uses for each op's operand counts.
 */
public final class ScriptRunner implements ScriptConstants {
    /**
     * Set by the constructor and used by runScript; a later construction replaces it, while the
     * static scripts list and cache stay as they are.
     */
    private static ScriptRunner instance;
    private GameScreen screen;
    /**
     * The active scripts, shared by all code through this static field: runScript appends,
     * stopScript removes, and update walks it in order.
     */
    public static Vector scripts;
    /**
     * Last sprite picked by a sprite op; every non-suspended script waits while it has a nonzero
     * delta or is moving, so one script's move holds them all.
     */
    private Sprite target;
    /**
     * Integers pushed by op 61 and popped by ops 62 and 63, shared by every script this runner
     * steps.
     */
    private Stack valueStack;
    /**
     * Maps a path that already ends in ".sc" to its state. Each load of that path gets the same
     * object, so pc, running and the variable lists are shared between all loads.
     */
    private static Hashtable cache;
    /**
     * Resource that non-suspended steps wait on until isReady returns true; ops 38 and 59 set it
     * when asked to wait.
     */
    private ResourcePath pendingResource;
    /**
     * Dialog that non-suspended steps wait on while it is visible; op 51 sets it.
     */
    private MessageBox dialog;

    /**
     * Registers the global defaults, then becomes the instance that runScript steps through.
     */
    public ScriptRunner(GameScreen screen) {
        this.valueStack = new Stack();
        this.screen = screen;
        initVariables();
        instance = this;
    }

    /**
     * Gives each name in InitNames and ConfigNames a global Variable with value 0 unless
     * findGlobal already finds one, so values that already exist survive repeated calls.
     */
    public static void initVariables() {
        for (int i = 0; i < InitNames.names.length; ++i) {
            if (ScriptUtil.findGlobal(InitNames.names[i]) == null) {
                GameState.variables.put(InitNames.names[i], new Variable(InitNames.names[i], 0));
            }
        }

        for (int i = 0; i < ConfigNames.names.length; ++i) {
            if (ScriptUtil.findGlobal(ConfigNames.names[i]) == null) {
                GameState.variables.put(ConfigNames.names[i], new Variable(ConfigNames.names[i], 0));
            }
        }

    }

    /**
     * A state already in the list is left alone, so a second call does not restart it. Otherwise
     * it is reset, marked running and stepped at once rather than on the next update; scriptsIdle
     * then tells whether that step left it still running.
     */
    public static void runScript(ScriptState scriptState) {
        if (!scripts.contains(scriptState)) {
            scriptState.running = true;
            scriptState.reset();
            scripts.addElement(scriptState);
            instance.step(scriptState);
            GameState.scriptsIdle = !scriptState.running;
        }
    }

    /**
     * Only removes the state and empties scriptVars, leaving GameState.variables as it was.
     * Because loadScript hands back the cached object, a later load of the same path sees the
     * emptied list.
     */
    private static void stopScript(ScriptState scriptState) {
        scripts.removeElement(scriptState);
        scriptState.scriptVars.removeAllElements();
    }

    /**
     * The next loadScript of any path reads its file again and builds a new state object.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * On a cache hit the stored state is returned unchanged, so owner and instant apply only to
     * the load that read the file.
     */
    public static ScriptState loadScript(String path, Sprite owner, boolean instant) {
        ScriptState state = null;
        DataInputStream in = null;
        // "intro" becomes "intro.sc"; the cache key uses the extended path, so both spellings
        // share one entry.
        if (!path.endsWith(".sc")) {
            path = path + ".sc";
        }

        if (cache.containsKey(path)) {
            return (ScriptState) cache.get(path);
        } else {
            try {
                // The state exists before the file is opened, so an IOException below returns this
                // partly filled object rather than null.
                state = new ScriptState(owner);
                state.instant = instant;
                in = FileUtil.open(path);
                short opCount = in.readShort();
                state.opCount = opCount;
                state.opcodes = new short[opCount];
                state.operands = new int[opCount][];
                state.strings = new String[opCount][];

                for (int op = 0; op < opCount; ++op) {
                    short opcode = in.readShort();
                    state.opcodes[op] = opcode;
                    // A table entry of -1 means the count is in the stream: after the short opcode
                    // come an int string count, then an int int count, each present only when its
                    // entry is -1, and then the operands themselves.
                    int stringCount = ScriptConstants.stringCounts[opcode];
                    int intCount = ScriptConstants.intCounts[opcode];
                    if (stringCount == -1) {
                        stringCount = in.readInt();
                    }

                    state.strings[op] = new String[stringCount];
                    if (intCount == -1) {
                        intCount = in.readInt();
                    }

                    state.operands[op] = new int[intCount];
                    readOperands(state, op, in);
                }

                // Each symbol is a UTF name, a kind byte and a short position, keyed by name, so a
                // repeated name keeps the last entry.
                short symbolCount = in.readShort();

                for (int i = 0; i < symbolCount; ++i) {
                    String name = in.readUTF();
                    byte kind = in.readByte();
                    short position = in.readShort();
                    state.symbols.put(name, new ScriptSymbol(name, kind, position));
                }

                // Globals go both into GameState.variables, replacing any variable of the same
                // name, and into this script's scriptVars.
                short globalCount = in.readShort();

                for (int i = 0; i < globalCount; ++i) {
                    String name = in.readUTF();
                    int value = in.readInt();
                    Variable variable = new Variable(name, value);
                    GameState.variables.put(name, variable);
                    state.scriptVars.addElement(variable);
                }

                // Locals go only into scriptVars and are not visible through GameState.variables.
                short localCount = in.readShort();

                for (int i = 0; i < localCount; ++i) {
                    // Java evaluates arguments left to right, so the name is read before its
                    // value, matching the stream order.
                    state.scriptVars.addElement(new Variable(in.readUTF(), in.readInt()));
                }

                // Only a file read to its end is cached; a failed read is tried again on the next
                // load.
                in.close();
                cache.put(path, state);
                return state;
            } catch (IOException e) {
                // The stream is closed whether the failure came from opening or from reading, and
                // the partial state is returned uncached.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                return state;
            }
        }
    }

    /**
     * Reads every string of the op before any int; the counts come from the array lengths
     * loadScript already set.
     */
    private static void readOperands(ScriptState scriptState, int op, DataInputStream in) throws IOException {
        for (int i = 0; i < scriptState.strings[op].length; ++i) {
            scriptState.strings[op][i] = in.readUTF();
        }

        for (int i = 0; i < scriptState.operands[op].length; ++i) {
            scriptState.operands[op][i] = in.readInt();
        }

    }

    public final void update() {
        // Starts idle; step clears the flag for any script still running, so after the loop it is
        // true only if none were running.
        GameState.scriptsIdle = true;

        for (int i = 0; i < scripts.size(); ++i) {
            ScriptState scriptState = (ScriptState) scripts.elementAt(i);
            step(scriptState);
            // A script that stopScript removed leaves its index to the next one.
            if (!scripts.contains(scriptState)) {
                --i;
            }
        }

    }

    /**
     * Runs at most one op per call unless the state is instant, in which case it recurses until a
     * wait holds or the script ends. A state that is not running is removed here.
     */
    private void step(ScriptState scriptState) {
        if (scriptState.running) {
            GameState.scriptsIdle = false;
            // Reaching index opCount - 1 ends the script without running that op; with opCount 5,
            // ops 0 to 3 run and the next step removes the script.
            if (scriptState.pc >= scriptState.opCount - 1) {
                scriptState.running = false;
                return;
            }
            scriptState.running = true;
            // Each step takes 80 off the timer: with a delay of 200 it reads 120, then 40, then
            // -40, so the script waits two steps and runs its next op during the third.
            if (scriptState.timed) {
                scriptState.timer = scriptState.timer - 80L;
                if (scriptState.timer >= 0L) {
                    return;
                }

                scriptState.timed = false;
            }

            // Op 49 sets suspended. When it is set, every wait below is skipped and the op runs at
            // once; the timer above still applies.
            if (!scriptState.suspended) {
                if (GameState.inputLocked || GameState.dialogOpen || GameState.messageOpen) {
                    return;
                }

                if (dialog != null) {
                    if (dialog.visible) {
                        return;
                    }

                    dialog = null;
                }

                // Op 72 changes the view rectangle; the script waits until the view values match
                // the saved ones again.
                if (this.screen.viewLeft != this.screen.savedLeft || this.screen.viewTop != this.screen.savedTop || this.screen.viewRight != this.screen.savedRight || this.screen.viewBottom != this.screen.savedBottom) {
                    return;
                }

                if (pendingResource != null) {
                    if (!pendingResource.isReady()) {
                        return;
                    }

                    pendingResource = null;
                }

                if (this.target != null && (this.target.deltaX != 0 || this.target.deltaY != 0 || this.target.isMoving())) {
                    return;
                }

                if (GameState.pendingMoveX != 0 || GameState.pendingMoveY != 0) {
                    // scroll the view up to 10 pixels per step toward the pending offset
                    Display view = this.screen.map.view;

                    // Pending offsets move toward zero even when the scroll is clamped at a map
                    // edge, so an offset of 25 always clears in three steps of 10, 10 and 5.
                    for (int i = 0; i < 10; ++i) {
                        if (GameState.pendingMoveX > 0) {
                            --GameState.pendingMoveX;
                            if (view.scrollX < view.mapWidth - GameState.screenWidth) {
                                ++view.scrollX;
                            }
                        } else if (GameState.pendingMoveX < 0) {
                            ++GameState.pendingMoveX;
                            if (view.scrollX > 0) {
                                --view.scrollX;
                            }
                        }

                        if (GameState.pendingMoveY > 0) {
                            --GameState.pendingMoveY;
                            if (view.scrollY < view.mapHeight - GameState.screenHeight) {
                                ++view.scrollY;
                            }
                        } else if (GameState.pendingMoveY < 0) {
                            ++GameState.pendingMoveY;
                            if (view.scrollY > 0) {
                                --view.scrollY;
                            }
                        }
                    }

                    // Returns without running an op; the op runs on the first step after both
                    // offsets reach zero.
                    view.redraw = true;
                    view.dirty = false;
                    return;
                }
            }

            // Jump ops store target - 1 because pc is incremented after the switch; a jump to 7
            // sets pc to 6, and the next op run is 7.
            switch (scriptState.opcodes[scriptState.pc]) {
                case 0: {
                    String name = scriptState.stringArg(0);
                    int value = scriptState.intArg(0);
                    Variable variable;
                    // A name that no variable matches becomes a new global rather than a script
                    // variable.
                    if ((variable = ScriptUtil.findVariable(scriptState, name)) == null) {
                        GameState.variables.put(name, new Variable(name, value));
                        break;
                    }
                    variable.setValue(value);
                    break;
                }
                // Falls through only when the value equals expected, and otherwise jumps. The
                // lookup tries a variable, then a global flag, then a task's state; a name none of
                // them finds always jumps.
                case 1: {
                    String name = scriptState.stringArg(0);
                    int expected = scriptState.intArg(0);
                    int jump = scriptState.intArg(1);
                    Variable variable;
                    if ((variable = ScriptUtil.findVariable(scriptState, name)) != null) {
                        if (variable.value() != expected) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    GlobalFlag flag;
                    if ((flag = ScriptUtil.findFlag(name)) != null) {
                        if (flag.value != expected) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    Task task = ScriptUtil.findTaskByName(name);
                    if (task != null) {
                        if (task.state != expected) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    scriptState.pc = jump - 1;
                    break;
                }
                // Falls through only when the value is above limit; it jumps when the value is at
                // or below limit or when the name is not found.
                case 2: {
                    String name = scriptState.stringArg(0);
                    int limit = scriptState.intArg(0);
                    int jump = scriptState.intArg(1);
                    Variable variable;
                    if ((variable = ScriptUtil.findVariable(scriptState, name)) != null) {
                        if (variable.value() <= limit) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    GlobalFlag flag;
                    if ((flag = ScriptUtil.findFlag(name)) != null) {
                        if (flag.value <= limit) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    Task task = ScriptUtil.findTaskByName(name);
                    if (task != null) {
                        if (task.state <= limit) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    scriptState.pc = jump - 1;
                    break;
                }
                // Falls through only when the value is below limit; it jumps when the value is at
                // or above limit or when the name is not found.
                case 3: {
                    String name = scriptState.stringArg(0);
                    int limit = scriptState.intArg(0);
                    int jump = scriptState.intArg(1);
                    Variable variable;
                    if ((variable = ScriptUtil.findVariable(scriptState, name)) != null) {
                        if (variable.value() >= limit) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    GlobalFlag flag;
                    if ((flag = ScriptUtil.findFlag(name)) != null) {
                        if (flag.value >= limit) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    Task task = ScriptUtil.findTaskByName(name);
                    if (task != null) {
                        if (task.state >= limit) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    scriptState.pc = jump - 1;
                    break;
                }
                case 4: {
                    // evaluates a postfix expression and stores the result in the target named by the first token
                    String[] tokens = scriptState.strings[scriptState.pc];
                    Stack stack = new Stack();
                    ValueHolder result = ScriptUtil.resolveResult(scriptState, tokens[0]);
                    for (int i = 1; i < tokens.length; ++i) {
                        String token = tokens[i];
                        // With tokens x, a, 3, +, 2, * and a = 4, the plus pushes "7" and the
                        // times pushes "14", and x becomes 14.
                        if (token.equals("+") || token.equals("-") || token.equals("*") || token.equals("/")) {
                            // The right operand is on top, so it is popped first; "7 2 -" gives 5,
                            // not -5.
                            int right = evalValue(scriptState, (String) stack.pop());
                            int left = evalValue(scriptState, (String) stack.pop());
                            // Division truncates toward zero, so 7 / 2 is 3 and -7 / 2 is -3; a
                            // zero divisor throws ArithmeticException.
                            int value = token.equals("+") ? left + right
                                    : token.equals("-") ? left - right : token.equals("*") ? left * right : left / right;
                            // Results go back on the stack as strings; evalValue reads a negative
                            // result such as "-3" as a literal because it tests the character
                            // after the minus sign.
                            stack.push(Integer.toString(value));
                        } else {
                            stack.push(token);
                        }
                    }
                    result.setValue(evalValue(scriptState, (String) stack.pop()));
                    break;
                }
                // Sets an absolute position offset by half the display size: x 10 on a 240-wide
                // display gives posX 130. The sprite becomes target, so later steps wait on its
                // movement.
                case 5: {
                    int id = scriptState.intArg(0);
                    this.target = this.screen.map.view.sprites.find(id);
                    this.target.posX = scriptState.intArg(1) + (Display.width() >> 1);
                    this.target.posY = scriptState.intArg(2) + (Display.height() >> 1);
                    this.screen.map.view.centered = true;
                    if (GameState.focusId == this.target.id) {
                        this.screen.map.view.focusSet = true;
                    }
                    break;
                }
                // Sets a relative move; the sprite becomes target, so steps wait until its deltas
                // return to 0.
                case 6: {
                    int id = scriptState.intArg(0);
                    this.target = this.screen.map.view.sprites.find(id);
                    this.target.deltaX = scriptState.intArg(1);
                    this.target.deltaY = scriptState.intArg(2);
                    break;
                }
                case 7: {
                    int id = scriptState.intArg(0);
                    this.target = this.screen.map.view.sprites.find(id);
                    this.target.setDirection(scriptState.intArg(1));
                    break;
                }
                // Turns an absolute destination into a relative delta: x 100 on a 240-wide display
                // gives destX 220, and with posX 200 deltaX is 20.
                case 8: {
                    int id = scriptState.intArg(0);
                    this.target = this.screen.map.view.sprites.find(id);
                    int destX = scriptState.intArg(1) + (Display.width() >> 1);
                    int destY = scriptState.intArg(2) + (Display.height() >> 1);
                    this.target.deltaX = destX - this.target.posX;
                    this.target.deltaY = destY - this.target.posY;
                    break;
                }
                case 9: {
                    String text = scriptState.stringArg(0);
                    int index = scriptState.intArg(0);
                    // The text shown is "D", then the title of messages[index], then a full-width
                    // colon, then the op's string.
                    ScriptUtil.showMessage(scriptState, index, scriptState.intArg(1), "D" + GameState.messages[index].title + "：" + text);
                    break;
                }
                case 10:
                    GameState.inputLocked = false;
                    break;
                case 11: {
                    // An empty resource string opens the panel without setting dialogPending.
                    // Setting messageOpen makes non-suspended steps wait until it is cleared.
                    String resource = scriptState.stringArg(0);
                    if (!resource.equals("")) {
                        this.screen.dialogPending = new ResourcePath("/" + resource);
                    }

                    ScriptUtil.showPanel(scriptState, scriptState.stringArg(1), GameState.screenWidth - (GameScreen.padding << 1));
                    GameState.messageOpen = true;
                    GameState.dialogTimer = 20;
                    GameState.dialogY = GameState.screenHeight;
                    break;
                }
                case 12:
                    GameState.messageOpen = false;
                    break;
                case 13: {
                    // Arms the timer checked at the top of step, which takes 80 off per step.
                    int delay = scriptState.intArg(0);
                    scriptState.timed = true;
                    scriptState.timer = delay;
                    break;
                }
                case 14: {
                    int jump = scriptState.intArg(0);
                    scriptState.pc = jump - 1;
                    break;
                }
                case 15:
                    showDialog(scriptState);
                    break;
                case 16:
                    GameState.dialogOpen = false;
                    break;
                case 17: {
                    // The first string fills the panel; the second and third become the speaker
                    // name and speech, and textOffset starts again at 0.
                    String text = scriptState.stringArg(0);
                    String speaker = scriptState.stringArg(1);
                    String speech = scriptState.stringArg(2);
                    ScriptUtil.showPanel(scriptState, text, GameState.screenWidth - (GameScreen.padding << 1));
                    GameState.speakerName = speaker;
                    GameState.speechText = speech;
                    GameState.speechOpen = true;
                    GameScreen.textOffset = 0;
                    break;
                }
                case 18:
                    GameState.speechOpen = false;
                    break;
                case 19:
                    collectGold(scriptState);
                    break;
                case 20: {
                    // Only a task in state 0 moves to state 1, and a notice is queued only when
                    // its reward is nonzero.
                    Task task = ScriptUtil.findTask(scriptState.intArg(0));
                    if (task.state == 0) {
                        task.state = 1;
                        if (task.reward != 0) {
                            GameState.messageQueue.addElement(new Message("领取任务：" + task.name));
                        }
                    }
                    break;
                }
                case 21: {
                    Task task;
                    if ((task = ScriptUtil.findTask(scriptState.intArg(0))) != null) {
                        task.complete();
                    }
                    break;
                }
                case 22: {
                    int mode = scriptState.intArg(0);
                    this.screen.setMode(mode, -1);
                    break;
                }
                case 23: {
                    // Reads the operand array directly and sets the tile through ScriptUtil, while
                    // op 50 calls the map's own setTile.
                    int x = scriptState.operands[scriptState.pc][0];
                    int y = scriptState.operands[scriptState.pc][1];
                    int flag = scriptState.operands[scriptState.pc][2];
                    ScriptUtil.setTile(this.screen.map, x, y, flag);
                    break;
                }
                case 24:
                    spawnRandom(scriptState);
                    break;
                case 26: {
                    int x = scriptState.intArg(0);
                    int y = scriptState.intArg(1);
                    // The + binds tighter than >>, so this is (screenWidth + width) / 2: x 500
                    // with both widths 240 and scrollX 100 gives 500 - 240 - 100 = 160, which the
                    // wait code scrolls off over 16 steps.
                    GameState.pendingMoveX = x - (GameState.screenWidth + Display.width() >> 1) - this.screen.map.view.scrollX;
                    GameState.pendingMoveY = y - (GameState.screenHeight + Display.height() >> 1) - this.screen.map.view.scrollY;
                    break;
                }
                case 27: {
                    String name = scriptState.stringArg(0);
                    int x = scriptState.intArg(0);
                    int y = scriptState.intArg(1);
                    ScriptUtil.showMap(this.screen, name, x, y);
                    // Takes the state out of the active list and empties its script variables
                    // after the map is shown.
                    stopScript(scriptState);
                    break;
                }
                case 28: {
                    int id = scriptState.intArg(0);
                    this.target = this.screen.map.view.sprites.find(id);
                    this.target.frame = scriptState.intArg(1);
                    break;
                }
                case 30: {
                    String name = scriptState.stringArg(0);
                    int min = scriptState.intArg(0);
                    int max = scriptState.intArg(1);
                    Variable variable;
                    if ((variable = ScriptUtil.findVariable(scriptState, name)) == null) {
                        variable = new Variable(name, 0);
                        GameState.variables.put(name, variable);
                    }

                    variable.setValue(FileUtil.randomBetween(min, max));
                    break;
                }
                case 31: {
                    int index = scriptState.intArg(0);
                    GameState.mapFlags[index] = 1;
                    // Stores the smaller of the first two slot values, e.g. 30 when they hold 50
                    // and 30.
                    GameState.slots[index].set(index, GameState.slots[0].value > GameState.slots[1].value ? GameState.slots[1].value : GameState.slots[0].value);
                    break;
                }
                case 32: {
                    int index = scriptState.intArg(0);
                    GameState.mapFlags[index] = 0;
                    break;
                }
                case 33:
                    ScriptUtil.showMenu(this.screen, -1);
                    break;
                case 34: {
                    int scene = scriptState.intArg(0);
                    ScriptUtil.enterScene(this.screen, scene);
                    break;
                }
                case 35:
                    // A nonzero int operand is passed as true.
                    ScriptUtil.playMusic(scriptState.stringArg(0), scriptState.intArg(0) != 0);
                    break;
                case 36:
                    GameScreen.resetAll();
                    break;
                case 37:
                    applyTileSet(scriptState);
                    break;
                case 38: {
                    String name = scriptState.stringArg(0);
                    int id = scriptState.intArg(0);
                    int x = scriptState.intArg(1);
                    int y = scriptState.intArg(2);
                    int layer = scriptState.intArg(3);
                    int frame = scriptState.intArg(4);
                    boolean wait = scriptState.intArg(5) != 0;
                    SpriteSpec spec = new SpriteSpec(name, frame, id);
                    spec.setPosition(x, y);
                    this.screen.map.view.addSprite(spec, layer);
                    // A nonzero wait flag makes non-suspended steps wait until the new sprite's
                    // resource is ready.
                    if (wait) {
                        this.pendingResource = spec.resource;
                    }
                    break;
                }
                case 39: {
                    int group = scriptState.intArg(0);
                    int index = scriptState.intArg(1);
                    boolean enabled = scriptState.intArg(2) != 0;
                    // Group 0 addresses npcs, 1 doors and 2 objects; any other group changes
                    // nothing.
                    switch (group) {
                        case 0:
                            this.screen.map.view.npcs[index].enabled = enabled;
                            break;
                        case 1:
                            this.screen.map.view.doors[index].enabled = enabled;
                            break;
                        case 2:
                            this.screen.map.view.objects[index].enabled = enabled;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 40: {
                    String name = scriptState.stringArg(0);
                    int mode = scriptState.intArg(0);
                    // A loader that is playing is stopped and released before being replaced.
                    if (GameScreen.loader != null) {
                        GameScreen.loader.stop();
                        GameScreen.loader.release();
                        GameScreen.loader = null;
                    }
                    // The new loader starts at once and stays in GameScreen.loader, where op 41
                    // can stop it.
                    GameScreen.loader = new Loader(name, mode);
                    GameScreen.loader.start();
                    break;
                }
                case 41:
                    // Stops playback but keeps the loader, so a later op 40 still stops and
                    // releases it.
                    if (GameScreen.loader != null) {
                        GameScreen.loader.stop();
                    }
                    break;
                case 42: {
                    int id = scriptState.intArg(0);
                    boolean enabled = scriptState.intArg(1) != 0;
                    Sprite sprite;
                    if ((sprite = this.screen.map.view.sprites.find(id)) != null) {
                        sprite.enabled = enabled;
                    }
                    break;
                }
                case 43: {
                    GameState.focusId = scriptState.intArg(0);
                    this.screen.map.view.dirty = true;
                    this.screen.map.view.focusSet = true;
                    break;
                }
                case 44: {
                    int id = scriptState.intArg(0);
                    int speed = scriptState.intArg(1);
                    Sprite sprite;
                    // A negative speed or an unknown id leaves the sprite untouched.
                    if (speed > -1 && (sprite = this.screen.map.view.sprites.find(id)) != null) {
                        sprite.active = true;
                        sprite.speed = speed;
                    }
                    break;
                }
                case 45: {
                    int scene = scriptState.intArg(0);
                    this.screen.changeScene(scene);
                    this.screen.refresh();
                    break;
                }
                case 46: {
                    int id = scriptState.intArg(0);
                    this.target = this.screen.map.view.sprites.find(id);
                    int x = scriptState.intArg(1) + (Display.width() >> 1);
                    int y = scriptState.intArg(2) + (Display.height() >> 1);
                    this.target.moveTo(x, y);
                    break;
                }
                case 47: {
                    Task task;
                    if ((task = ScriptUtil.findTask(scriptState.intArg(0))) != null) {
                        task.state = 3;
                        if (task.reward != 0) {
                            GameState.messageQueue.addElement(new Message("放弃任务：" + task.name));
                        }
                    }
                    break;
                }
                case 48: {
                    int mapId = scriptState.intArg(0);
                    this.screen.map.loadMap(mapId);
                    break;
                }
                case 49: {
                    // One flag drives both fields: nonzero runs ops back to back in one call and
                    // skips the waits, zero returns to one op per step with waits.
                    boolean instant = scriptState.intArg(0) != 0;
                    scriptState.instant = instant;
                    scriptState.suspended = instant;
                    break;
                }
                case 50: {
                    int x = scriptState.intArg(0);
                    int y = scriptState.intArg(1);
                    int tile = scriptState.intArg(2);
                    this.screen.map.setTile(x, y, tile);
                    break;
                }
                case 51: {
                    String filename = scriptState.stringArg(0);
                    this.screen.dialog.load(filename);
                    this.screen.dialog.reset();
                    // Stored so that steps wait while this dialog is visible.
                    this.dialog = this.screen.dialog;
                    break;
                }
                case 52:
                    // Returns before the increment, so pc stays here and the next step removes the
                    // script.
                    scriptState.running = false;
                    return;
                case 53: {
                    int id = scriptState.intArg(0);
                    int frame = scriptState.intArg(1);
                    this.screen.map.view.sprites.find(id).setFrame(frame);
                    break;
                }
                case 54:
                    Config.fontSize = 16;
                    this.screen.setMode(1, -1);
                    break;
                case 56:
                    ScriptUtil.resetScreen(this.screen);
                    break;
                case 57: {
                    scriptState.intArg(0);
                    scriptState.intArg(1);
                    scriptState.intArg(2);
                    scriptState.intArg(3);
                    scriptState.intArg(4);
                    scriptState.intArg(5);
                    scriptState.intArg(6);
                    scriptState.intArg(7);
                    scriptState.intArg(8);
                    scriptState.intArg(9);
                    scriptState.intArg(10);
                    String resource = scriptState.stringArg(0);
                    new ResourcePath("/" + resource);
                    break;
                }
                case 58: {
                    boolean blocked = scriptState.intArg(0) != 0;
                    this.screen.setBlocked(blocked);
                    break;
                }
                case 59: {
                    String resource = scriptState.stringArg(0);
                    String label = scriptState.stringArg(1);
                    int id = scriptState.intArg(0);
                    int x = scriptState.intArg(1);
                    int y = scriptState.intArg(2);
                    int layer = scriptState.intArg(3);
                    boolean wait = scriptState.intArg(4) != 0;
                    ResourcePath path = new ResourcePath("/" + resource);
                    MapEntry entry = new MapEntry(path, x, y, layer, id);
                    entry.label = label;
                    GameState.effects.addElement(entry);
                    if (wait) {
                        this.pendingResource = entry.resource;
                    }
                    break;
                }
                case 60: {
                    // Looks only in this script's own variables; a missing name is added to
                    // localVars and does not reach GameState.variables.
                    String name = scriptState.stringArg(0);
                    int value = scriptState.intArg(0);
                    Variable variable;
                    if ((variable = scriptState.findVar(name)) == null) {
                        scriptState.localVars.addElement(new Variable(name, value));
                        break;
                    }
                    variable.setValue(value);
                    break;
                }
                case 61: {
                    String name = scriptState.stringArg(0);
                    int value;
                    // A decimal literal is pushed as is; anything else is taken as a variable
                    // name, and a name no variable matches throws NullPointerException from the
                    // catch block.
                    try {
                        value = Integer.parseInt(name);
                    } catch (Exception e) {
                        value = ScriptUtil.findVariable(scriptState, name).value();
                    }

                    this.valueStack.push(Integer.valueOf(value));
                    break;
                }
                case 62: {
                    String name = scriptState.stringArg(0);
                    // An empty valueStack throws EmptyStackException; the new variable goes into
                    // both localVars and scriptVars.
                    int value = (Integer) this.valueStack.pop();
                    Variable variable = new Variable(name, value);
                    scriptState.localVars.addElement(variable);
                    scriptState.scriptVars.addElement(variable);
                    break;
                }
                case 63: {
                    // An empty stack ends the script. Otherwise the Integer on top becomes the pc
                    // to resume at, less one for the increment, so that value must be on top when
                    // this op runs.
                    if (valueStack.isEmpty()) {
                        scriptState.running = false;
                        break;
                    }

                    scriptState.returnFrame();
                    int returnPc = (Integer) valueStack.pop();
                    scriptState.pc = returnPc - 1;
                    break;
                }
                case 65:
                    scriptState.intArg(0);
                    break;
                case 66:
                    scriptState.clearLocals();
                    break;
                case 67:
                    GameState.variables.remove(scriptState.stringArg(0));
                    break;
                case 68: {
                    int level = scriptState.intArg(0);
                    int speed = scriptState.intArg(1);
                    GameScreen.fadeLevel = level;
                    // Narrowed to a byte, so 200 becomes -56.
                    GameScreen.fadeSpeed = (byte) speed;
                    break;
                }
                case 69: {
                    int value = scriptState.intArg(0);
                    // The first string is read as hex, so "ff" gives 255. The second string must
                    // also parse as hex, or NumberFormatException is thrown.
                    int color = Integer.parseInt(scriptState.stringArg(0), 16);
                    Integer.parseInt(scriptState.stringArg(1), 16);
                    GameScreen.tintRed = value;
                    GameScreen.tintGreen = color;
                    break;
                }
                case 70: {
                    boolean locked = scriptState.boolArg(0);
                    this.screen.map.view.lockScroll = locked;
                    break;
                }
                case 71: {
                    // Sub-op 0 loads a map file, and 2 opens a prompt and switches to mode 10; any
                    // other value does nothing.
                    switch (scriptState.intArg(0)) {
                        case 0:
                            this.screen.map.loadMapFile(scriptState.stringArg(0));
                            break;
                        case 2:
                            this.screen.prompt.promptTitle = scriptState.stringArg(0);
                            this.screen.prompt.promptBody = scriptState.stringArg(1);
                            this.screen.prompt.promptOpen = true;
                            this.screen.setMode(10, -1);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 72: {
                    int left = scriptState.intArg(0);
                    int top = scriptState.intArg(1);
                    int right = scriptState.intArg(2);
                    int bottom = scriptState.intArg(3);
                    // Arguments are percentages: 25 with screenWidth 240 gives 60, because
                    // multiplying first avoids 25 / 100 being 0. The wait in step holds until
                    // these match the saved values again.
                    this.screen.viewLeft = left * GameState.screenWidth / 100;
                    this.screen.viewTop = top * GameState.screenHeight / 100;
                    this.screen.viewRight = right * GameState.screenWidth / 100;
                    this.screen.viewBottom = bottom * GameState.screenHeight / 100;
                    break;
                }
                // Jumps when the value equals expected and falls through when it differs; a name
                // that is not found jumps.
                case 73: {
                    String name = scriptState.stringArg(0);
                    int expected = scriptState.intArg(0);
                    int jump = scriptState.intArg(1);
                    Variable variable;
                    if ((variable = ScriptUtil.findVariable(scriptState, name)) != null) {
                        if (variable.value() == expected) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    GlobalFlag flag;
                    if ((flag = ScriptUtil.findFlag(name)) != null) {
                        if (flag.value == expected) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    Task task = ScriptUtil.findTaskByName(name);
                    if (task != null) {
                        if (task.state == expected) {
                            scriptState.pc = jump - 1;
                        }
                        break;
                    }
                    scriptState.pc = jump - 1;
                    break;
                }
                case 74:
                    stopEffectByName(scriptState);
                    break;
                // Unlisted opcodes, such as 25, 29 and 55, only advance pc.
                default:
                    break;
            }

            // With instant set, the next op runs in this same call through recursion, so a long
            // run of ops deepens the call stack by one frame per op.
            ++scriptState.pc;
            if (scriptState.instant) {
                this.step(scriptState);
            }
            return;
        }
        // A state that is not running is removed the next time it is stepped.
        stopScript(scriptState);
    }

    /**
     * Stops and removes every effect whose label equals the op's first string, which is the kind
     * of label op 59 assigns. The i-- after a removal keeps the element that shifts into slot i
     * from being skipped.
     */
    private static void stopEffectByName(ScriptState scriptState) {
        String label = scriptState.stringArg(0);
        for (int i = 0; i < GameState.effects.size(); ++i) {
            Effect effect = (Effect) GameState.effects.elementAt(i);
            if (label.equals(effect.label)) {
                effect.stop();
                GameState.effects.removeElementAt(i--);
            }
        }

    }

    /**
     * The first int picks a table (0 base, 1 detail, 2 wall, 3 roof) and the rest index into it:
     * ints 2, 4, 7 add tilesWall[4] and tilesWall[7] to the menu.
     */
    private void applyTileSet(ScriptState scriptState) {
        int type = scriptState.intArg(0);
        int[] ids = new int[scriptState.operands[scriptState.pc].length - 1];

        for (int i = 0; i < ids.length; ++i) {
            ids[i] = scriptState.intArg(i + 1);
        }

        Tile[] tiles = new Tile[ids.length];
        switch (type) {
            case 0:
                for (int i = 0; i < ids.length; ++i) {
                    tiles[i] = GameState.tilesBase[ids[i]];
                }
                break;
            case 1:
                for (int i = 0; i < ids.length; ++i) {
                    tiles[i] = GameState.tilesDetail[ids[i]];
                }
                break;
            case 2:
                for (int i = 0; i < ids.length; ++i) {
                    tiles[i] = GameState.tilesWall[ids[i]];
                }
                break;
            case 3:
                for (int i = 0; i < ids.length; ++i) {
                    tiles[i] = GameState.tilesRoof[ids[i]];
                }
                break;
            default:
                break;
        }

        // Mode 5 is set before the tiles are appended to menu.items.
        this.screen.setMode(5, -1);
        Menu menu = this.screen.menu;

        for (int i = 0; i < tiles.length; ++i) {
            menu.items.addElement(tiles[i]);
        }

        // Type 3 sets no alignment, so the menu keeps the one it already had.
        if (type == 0) {
            menu.alignment = GameState.menuStyles.baseStyle;
        } else if (type == 1) {
            menu.alignment = GameState.menuStyles.detailStyle;
        } else if (type == 2) {
            menu.alignment = GameState.menuStyles.wallStyle;
        }

    }

    /**
     * A token starting with a digit, or with a minus and a digit, is a literal. Otherwise it is a
     * variable, then a flag, and 0 when neither exists. An empty token throws.
     */
    private static int evalValue(ScriptState scriptState, String token) {
        Variable variable;
        GlobalFlag flag;
        return Character.isDigit(token.charAt(token.startsWith("-") ? 1 : 0)) ? Integer.parseInt(token) : ((variable = ScriptUtil.findVariable(scriptState, token)) != null ? variable.value() : ((flag = ScriptUtil.findFlag(token)) != null ? flag.value : 0));
    }

    /**
     * Int operands are id, x, y, direction, a second id, a first switch, an amount and a second
     * switch; string 0 is the name. Note that spawnEntity takes the second id before the first.
     */
    private void spawnRandom(ScriptState scriptState) {
        int id = scriptState.intArg(0);
        int x = scriptState.intArg(1);
        int y = scriptState.intArg(2);
        int direction = scriptState.intArg(3);
        int id2 = scriptState.intArg(4);
        // If either coordinate is -1, both are drawn again until the cell's mapFlags entry is 0,
        // each draw limited to half the grid size.
        if (x == -1 || y == -1) {
            // pick a random free cell
            do {
                x = FileUtil.random() % (this.screen.map.view.gridWidth >> 1);
                y = FileUtil.random() % (this.screen.map.view.gridHeight >> 1);
            } while (this.screen.map.view.mapFlags[y][x] != 0);
        }

        String name = scriptState.stringArg(0);
        boolean firstSwitch = scriptState.intArg(5) != 0;
        int amount = scriptState.intArg(6);
        boolean secondSwitch = scriptState.intArg(7) != 0;
        ScriptUtil.spawnEntity(this.screen.map.view, x, y, direction, id2, id, firstSwitch, name, amount, secondSwitch);
    }

    /**
     * Int operands list the amounts to accept. With none, any nonzero pendingGold is taken;
     * otherwise it must equal one of them, so 50 and 100 accept 100 but not 75. The amount
     * replaces the value of the variable named InitNames.names[0], which is also put into
     * GameState.variables.
     */
    private static void collectGold(ScriptState scriptState) {
        int count = scriptState.operands[scriptState.pc].length;
        GameState.gainingGold = true;
        if (count == 0) {
            if (GameState.pendingGold != 0) {
                int gold = GameState.pendingGold;
                Variable variable;
                if ((variable = ScriptUtil.findVariable(scriptState, InitNames.names[0])) == null) {
                    variable = new Variable(InitNames.names[0], gold);
                } else {
                    variable.setValue(gold);
                }

                GameState.variables.put(InitNames.names[0], variable);
                GameState.gainingGold = false;
                GameState.pendingGold = 0;
                return;
            }

            // The decrement cancels step's increment, so this op runs again while gainingGold
            // stays true.
            scriptState.pc--;
            return;
        }

        int[] accepted = new int[count];

        for (int i = 0; i < accepted.length; ++i) {
            accepted[i] = scriptState.intArg(i);
        }

        boolean found = false;

        for (int i = 0; i < accepted.length; ++i) {
            if (GameState.pendingGold == accepted[i]) {
                found = true;
            }
        }

        if (!found) {
            scriptState.pc--;
            return;
        }

        int gold = GameState.pendingGold;
        Variable variable;
        if ((variable = ScriptUtil.findVariable(scriptState, InitNames.names[0])) == null) {
            variable = new Variable(InitNames.names[0], gold);
        } else {
            variable.setValue(gold);
        }

        GameState.variables.put(InitNames.names[0], variable);
        GameState.gainingGold = false;
        GameState.pendingGold = 0;
    }

    /**
     * String 0 is the panel text and the rest become dialogLines, so a single string gives zero
     * lines; empty text throws StringIndexOutOfBoundsException at charAt(0).
     */
    private static void showDialog(ScriptState scriptState) {
        String text = scriptState.stringArg(0);
        String[] lines = new String[scriptState.strings[scriptState.pc].length - 1];

        for (int i = 0; i < lines.length; ++i) {
            lines[i] = scriptState.stringArg(i + 1);
        }

        boolean needsPrefix = true;

        for (int i = 0; i < Separators.separators.length; ++i) {
            if (text.charAt(0) == Separators.separators[i]) {
                needsPrefix = false;
                break;
            }
        }

        // Text that already starts with a separator character is left as is; any other text gets
        // "D" in front.
        if (needsPrefix) {
            text = "D" + text;
        }

        // The width is three quarters of the screen less two paddings: screenWidth 240 and padding
        // 8 give 180 - 16 = 164.
        ScriptUtil.showPanel(scriptState, text, (GameState.screenWidth >> 2) * 3 - (GameScreen.padding << 1));
        GameState.dialogLines = lines;
        // Makes non-suspended steps wait until op 16 or other code clears it.
        GameState.dialogOpen = true;
    }

    static {
        // Created when the class loads, so loadScript and clearCache can be used before any
        // instance exists.
        scripts = new Vector();
        cache = new Hashtable();
    }
}
