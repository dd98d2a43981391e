package unnamed;

/**
 * The profile that GameCanvas keeps in its first record store: saveAchievements writes values,
 * then slots row by row, and loadAchievements reads them back in the same order, so both lengths
 * are part of the record format.
 */
final class SaveData {
    /**
     * [0] save counter, [1] money spent by SMS (yuan), [2] licence SMS sent (0..2), [3..6] rebate
     * tiers claimed, [7] challenge books, [8] community score, [9] coins.
     */
    public int[] values = new int[10];
    /**
     * One row per save slot: [0] record number (the save counter when it was written), [1] 1 when
     * used, [2] hero level.
     */
    public int[][] slots = new int[3][3];
}
