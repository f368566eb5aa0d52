/*
 * An id and value pair; GameState keeps sixteen of them.
 */
package unnamed;

public final class Slot {
    public int id;
    public int value;

    public void set(int id, int value) {
        this.id = id;
        this.value = value;
    }
}
