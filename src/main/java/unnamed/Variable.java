/*
 * A named int used for globals and script variables; Main prints value(), and op 4 stores into it
 * through setValue.
 */
package unnamed;

public final class Variable implements ValueHolder {
    public String name;
    private int value;

    public Variable(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
