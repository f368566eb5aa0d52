package unnamed;

/**
 * How many strings and ints each opcode 0..74 reads from a script file. -1 marks a list whose
 * count is stored inline.
 */
public interface ScriptConstants {
    int[] stringCounts = {
        1, 1, 1, 1, -1, 0, 0, 0, 0, 1,
        0, 2, 0, 0, 0, -1, 0, 3, 0, 0,
        0, 0, 0, 0, 1, 0, 0, 1, 0, 0,
        1, 0, 0, 0, 0, 1, 0, 0, 1, 0,
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 1, 0, 0, 0, 0, 0, 1, 0, 2,
        1, 1, 1, 0, 0, 0, 0, 1, 0, 2,
        0, 2, 0, 1, 1};
    int[] intCounts = {
        1, 2, 2, 2, 0, 3, 3, 2, 3, 2,
        0, 0, 0, 1, 1, 0, 0, 0, 0, -1,
        1, 1, 1, 3, 8, 0, 2, 2, 2, 0,
        2, 1, 1, 0, 1, 1, 0, -1, 6, 3,
        1, 0, 2, 1, 2, 1, 3, 1, 1, 1,
        3, 0, 0, 2, 0, 0, 0, 11, 1, 5,
        1, 0, 0, 0, 0, 1, 0, 0, 2, 1,
        1, 1, 4, 2, 0};
}
