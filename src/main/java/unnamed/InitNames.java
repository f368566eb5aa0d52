package unnamed;

/** Globals every game starts with. names[0] holds the gold op 19 collects. */
public final class InitNames {
    public static final String[] names = {"gold"};
}
