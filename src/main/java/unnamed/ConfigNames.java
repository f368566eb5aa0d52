package unnamed;

/** Globals for the game's settings. */
public final class ConfigNames {
    public static final String[] names = {"music"};
}
