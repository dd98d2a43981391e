package unnamed;

/**
 * Plain holder of one player on a ranking list (GameData.rankEntries, righteousRanking,
 * evilRanking). statData holds the fighter's stats as '|'-separated numbers: field 1 the level,
 * fields 4..25 the stats a challenge copies into the opponent.
 */
final class RankEntry {
    /** Empty in a place of a list that no player fills. */
    public String name = "";
    public String id;
    public String statData;
    /**
     * These copies are set separately; nothing in this class keeps them in step with statData.
     */
    public int level;
    public int score;
    public int wins;
    public int losses;
    public int hp;
    public int mp;
    public int attack;
    public int defense;
}
