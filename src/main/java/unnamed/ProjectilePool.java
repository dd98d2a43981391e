package unnamed;

/**
 * The hit areas of both battle teams. BattleField spawns one from a skill while a unit's attack box
 * is shown, ages and moves them every tick, looks up the first one of the other team that overlaps a
 * unit's hit box, and frees a slot by setting its kind to 0.
 *
 * slots[team][slot] holds 18 ints: 0 kind (0 free, 1 area on every lane, 2 area on one lane,
 * 4 projectile moving by vx), 1 x, 2 y, 3 width, 4 height, 5 ticks left, 6 owner (the unit's slot in
 * BattleField's units), 7 hit type, 8 hit value, 9 vx, 10 vy, 11 kept after a hit when nonzero,
 * 12 animation (index into GameData.effectSprites, 0 none), 13 facing (3 right), 14 power, 15 lane (row),
 * 16 age, 17 skill id.
 * Slot 0 of each team is never scanned; spawnProjectile hands it out when the team has no free slot,
 * so such an area is written but never hits or shows.
 */
final class ProjectilePool {

    private static final int CAPACITY = 64;
    private static final int FIELDS = 18;

    /**
     * 2 teams × 64 slots × 18 ints.
     */
    public int[][][] slots;

    ProjectilePool() {
        slots = new int[2][CAPACITY][FIELDS];
    }

    /**
     * Takes the first free slot of the team, clears it and stores the area. Returns the slot (0 when
     * the team has none free).
     */
    public int spawnProjectile(int team, int kind, int x, int y, int width, int height, int owner, int life, int keep, int skill) {
        int[][] pool = slots[team];
        int slot = 0;
        // With all 63 scanned slots busy, the area overwrites slot 0, whatever it held.
        for (int i = 1; i < pool.length; i++) {
            if (pool[i][0] == 0) {
                slot = i;
                break;
            }
        }
        int[] area = pool[slot];
        // A full clear means the fields set later (velocity, sprite, lane, hit type, age) start at
        // 0 instead of keeping values from the slot's last use.
        for (int i = 0; i < area.length; i++) {
            area[i] = 0;
        }
        area[0] = kind;
        area[1] = x;
        area[2] = y;
        area[3] = width;
        area[4] = height;
        area[5] = life;
        area[6] = owner;
        area[11] = keep;
        area[17] = skill;
        return slot;
    }

    public void setVelocity(int team, int slot, int vx, int vy) {
        slots[team][slot][9] = vx;
        slots[team][slot][10] = vy;
    }

    public void setSprite(int team, int slot, int anim, int facing) {
        slots[team][slot][12] = anim;
        slots[team][slot][13] = facing;
    }

    public void setLane(int team, int slot, int row) {
        slots[team][slot][15] = row;
    }

    public void setAttr(int team, int slot, int hitType, int hitValue) {
        slots[team][slot][7] = hitType;
        slots[team][slot][8] = hitValue;
    }

    /** Frees every area of both teams. */
    public void clear() {
        for (int team = 0; team < slots.length; team++) {
            for (int slot = 0; slot < slots[team].length; slot++) {
                // Only the kind is reset; the other fields are cleared at the slot's next spawn.
                slots[team][slot][0] = 0;
            }
        }
    }
}
