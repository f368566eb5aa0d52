package unnamed;

/** Markers that may lead a panel's text. They are not shown. */
public final class Separators {
    public static final char[] separators = {'D'};
}
