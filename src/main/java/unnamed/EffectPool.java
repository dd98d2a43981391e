package unnamed;

/**
 * Floating marks over the battle field: the damage numbers and the dodge marks that a hit spawns.
 * BattleField ages them every tick and frees an entry once its age reaches its lifetime; render draws
 * them rising 2 px per tick of age.
 *
 * entries[n] holds 7 ints: 0 type (0 free, 1 damage number, 4 dodge mark), 1 x, 2 y, 3 value,
 * 4 age, 5 lifetime, 6 team of the unit hit (picks the number font).
 * Entry 0 is never scanned; spawnEffect writes there when every entry is taken, so that mark is not
 * shown.
 */
final class EffectPool {

    /**
     * Index 0 is the spill slot, so at most 31 marks show at once.
     */
    private static final int CAPACITY = 32;
    // render draws a number in its first font up to age 3 and in its second from age 4: a mark
    // shows both for a while before it expires
    private static final int LIFETIME = 10;

    public int[][] entries;

    EffectPool() {
        entries = new int[CAPACITY][7];
    }

    public void spawnEffect(int type, int x, int y, int value, int team) {
        int slot = 0;
        // The scan starts at 1. When all 31 entries are busy, slot stays 0 and the new mark lands
        // in the entry that is never drawn.
        for (int i = 1; i < entries.length; i++) {
            if (entries[i][0] == 0) {
                slot = i;
                break;
            }
        }
        int[] entry = entries[slot];
        entry[0] = type;
        entry[1] = x;
        entry[2] = y;
        entry[3] = value;
        // The age is reset so that a reused entry starts again from its spawn point. It rises 2 px
        // a tick, up to 20 px when it expires at 10.
        entry[4] = 0;
        entry[5] = LIFETIME;
        entry[6] = team;
    }
}
