package unnamed;

public final class Config {
    /** Pixels a character takes in a panel. */
    public static int fontSize = 12;
}
