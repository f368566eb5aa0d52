package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** One loaded script: its ops, where it is, and its own variables. */
public final class ScriptState {
    public Sprite owner;
    public boolean running;
    public boolean instant;
    public boolean timed;
    public boolean suspended;
    public long timer;
    public int pc;
    public int opCount;
    public short[] opcodes;
    public int[][] operands;
    public String[][] strings;
    public Hashtable symbols;
    public Vector scriptVars;
    public Vector localVars;

    public ScriptState(Sprite owner) {
        this.owner = owner;
        this.symbols = new Hashtable();
        this.scriptVars = new Vector();
        this.localVars = new Vector();
    }

    public String stringArg(int i) {
        return this.strings[this.pc][i];
    }

    public int intArg(int i) {
        return this.operands[this.pc][i];
    }

    public boolean boolArg(int i) {
        return this.operands[this.pc][i] != 0;
    }

    public void reset() {
        this.pc = 0;
        this.timed = false;
        this.timer = 0L;
        this.suspended = false;
        this.clearLocals();
    }

    /** Locals first, then script variables; null when the script has no such variable. */
    public Variable findVar(String name) {
        int locals = this.localVars.size();
        for (int i = 0; i < locals + this.scriptVars.size(); ++i) {
            Variable variable = (Variable) (i < locals ? this.localVars.elementAt(i) : this.scriptVars.elementAt(i - locals));
            if (variable.name.equals(name)) {
                return variable;
            }
        }

        return null;
    }

    /** Op 63: the call's locals, those popped by op 62 included, go out of scope. */
    public void returnFrame() {
        for (int i = 0; i < this.localVars.size(); ++i) {
            this.scriptVars.removeElement(this.localVars.elementAt(i));
        }

        this.clearLocals();
    }

    public void clearLocals() {
        this.localVars.removeAllElements();
    }
}
