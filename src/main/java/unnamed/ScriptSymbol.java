/*
 * A named entry in a loaded script's symbols, with a kind and an op position.
 */
package unnamed;

public final class ScriptSymbol {
    public String name;
    public byte kind;
    public short position;

    public ScriptSymbol(String name, byte kind, short position) {
        this.name = name;
        this.kind = kind;
        this.position = position;
    }
}
