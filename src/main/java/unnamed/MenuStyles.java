package unnamed;

/** The menu alignment op 37 gives each tile table's menu. */
public final class MenuStyles {
    public int baseStyle;
    public int detailStyle;
    public int wallStyle;
}
