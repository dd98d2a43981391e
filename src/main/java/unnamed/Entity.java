package unnamed;

/**
 * A row of a platform list (list id 9): a player's rank entry or a feed entry.
 */
public final class Entity {
    /**
     * Fields that are never set keep the Java defaults: null strings and zero numbers.
     */
    public String uid;
    public int age;
    public String dataKey;
    public String dataValue;
    public String nickname;
    public int score;
    public int sex;
    public int time;
    public int type;
}
