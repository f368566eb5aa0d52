package unnamed;

/** What op 4 stores its result into. */
public interface ValueHolder {
    void setValue(int value);
}
