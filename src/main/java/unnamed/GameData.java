package unnamed;

/**
 * Tables for the shipped allies.
 */
public final class GameData {

    public static final String version = "2";

    /**
     * levelTable[id - 1]: the base level, then 8 values a level: exp, maxHp, maxMp, attack,
     * defense, magic, stat 12, stat 10.
     */
    public static final int[][] levelTable = {
        {1,
            20, 40, 10, 12, 6, 8, 0, 0,
            50, 52, 14, 15, 8, 10, 0, 0,
            100, 64, 18, 18, 10, 12, 0, 0,
            180, 76, 22, 21, 12, 14, 0, 0,
            300, 90, 26, 24, 14, 16, 0, 0},
    };

    /** skillTable[id]: pairs of level, skill item id; entry 0 unused. */
    public static final short[][] skillTable = {
        {},
        {2, 2},
    };
}
