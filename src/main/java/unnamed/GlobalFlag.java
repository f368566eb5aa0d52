/*
 * A named int read from a "flag name value" content line; op 4 may write into it.
 */
package unnamed;

public final class GlobalFlag implements ValueHolder {
    public String name;
    public int value;

    public GlobalFlag(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
