package unnamed;

/**
 * One map actor, the hero, a party member or a battle unit. MapScene.createActor builds it and
 * fills the arrays; BattleField adds the battle rows (state, skillIds) when the unit takes the
 * field. Only the hero gets a bag, skill exp, skill power and equip slots.
 */
final class Combatant {
    /**
     * The 20-int map record: 0 type (NpcDef row), 1/2 tile x/y, 3..6 the DNpc record bytes, 7 scene,
     * 8 actor index, 9 alive, 10 facing, 11/12 pixel x/y, 13 combatant flag, 14 move state,
     * 15 speed, 16 kind, 17 visible, 18 wins with the party, 19 dead-frame counter.
     */
    public int[] stats;
    /**
     * The 50-int attribute row: a copy of the NpcDef row (0..29), then 30..33 strength, agility,
     * intelligence, charm; 34/35 HP/MP; 36 level; 37 exp; 39 money; 42 attribute points;
     * 43 training points; 44/45 max HP/MP; 46 attack; 47 defence; 48 dodge; 49 hit.
     */
    public int[] attrs;
    /** Skill levels, one per SkillDef row. */
    public byte[] extra;
    /** Practice toward the next level of each skill (hero only). */
    public int[] skillExp;
    /** Per-skill power (hero only); saved and loaded with the game as shorts. */
    public int[] skillPower;
    /** Bag slot of the item worn in each equip slot; -1 = empty (hero only). */
    public int[] equipSlots;
    /** Equipment bonuses: 0 attack, 1 defence, 2 speed, 3 dodge, 4 hit, 5 max HP, 6 max MP. */
    public int[] bonuses;
    /** Scripted walk: [0] == 8 while walking, [2]/[3] the target tile. */
    public int[] moveTarget;
    /**
     * Unlike hitBox and attackBox, these fields and the other arrays are null when the object is
     * built. Code that reads them must run after they are allocated.
     */
    public int[] cooldowns;
    /**
     * The class comment promises the bag, skill exp, skill power and equip slots only for the
     * hero, so code shared by all units should check for null first.
     */
    public int[] buffs;
    /** The hero's items. */
    public ItemBag bag;
    /** Map or battle sprite. */
    public SpriteAnimator sprite;
    /** A one-shot effect drawn over the unit in battle (burn, burst); null when none. */
    public SpriteAnimator effect;
    /** The battle runtime row (int[35]) that BattleField allocates for each unit. */
    public int[] state;
    /** Battle: [0] combo length, [1..9] the animation ids of the unit's skills. */
    public int[] skillIds;
    /** Battle body box of the current frame: {flag, x, y, w, h}. */
    public int[] hitBox = new int[5];
    /** Battle attack box of the current frame: {flag, x, y, w, h}. */
    public int[] attackBox = new int[5];
}
