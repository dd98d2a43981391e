package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Achievements: the map checks the counters every 80 frames, unlocks the first row of cj.dat
 * whose mark is reached and offers its upload (39).
 */
@RunWith(EmulatorRunner.class)
public class AchievementTest {
    private GameSession s;
    private UnlockTable table;

    /** A new game on the map with every counter the unlock reads at 0 and a check just done. */
    @Before
    public void newGame() throws Exception {
        s = GameSession.onMap(1);
        table = (UnlockTable) GameSession.get(GameCanvas.class, null, "achievements");
        // Only the counters the test raises can then reach a mark.
        GameData.groupOneKills = GameData.groupTwoKills = GameData.locksOpened = 0;
        GameData.firstKindRewards = GameData.secondKindRewards = 0;
        GameData.craftedEquipCount = GameData.craftedPotionCount = 0;
        GameData.achievementCheckTimer = 0;
    }

    @Test
    public void unlocksComeOneAtATimeInTheCheckOrder() throws Exception {
        // Kills count by the victim's faction: 1 (山贼) is evil, 2 (村民) righteous.
        MapScene map = s.game.player;
        for (int i = 0; i < 20; i++) {
            // Each call counts one kill: type 16 (the bandit) and type 7 (the villager), 20 times
            // each.
            GameCanvas.recordDefeat(map.actors[map.findActorIndex(16)]);
            GameCanvas.recordDefeat(map.actors[map.findActorIndex(7)]);
        }
        assertEquals(20, GameData.groupOneKills);
        assertEquals(20, GameData.groupTwoKills);
        // Three learnt specials more make five (the hero starts with 9 and 10).
        map.hero.extra[11] = map.hero.extra[12] = map.hero.extra[13] = 1;
        // The ore count is set straight to its mark.
        GameData.secondKindRewards = 15;
        int score = GameCanvas.saveData.values[8];
        // The expected activeIndex of each unlock, in the order the check finds them.
        int[] order = {5, 8, 15, 1}; // evil kills, righteous kills, ore, specials
        for (int i = 0; i < order.length; i++) {
            // Screen 39 is the upload offer; at most 600 frames are waited for it.
            s.until(39, 600);
            assertEquals(order[i], table.activeIndex);
            s.key(GameSession.RIGHT_SOFT); // no upload
            assertEquals(0, table.activeIndex);
            // Another unlock waits for 40 more checks of the table.
            s.tick(80);
            // Still the map (18): no second unlock within those 80 frames.
            assertEquals(18, s.screen());
        }
        assertEquals(5, GameData.masteredSkillCount);
        // Each of the four unlocks adds 100 to the community score.
        assertEquals(score + 4 * 100, GameCanvas.saveData.values[8]);
        // Each unlocks once: the marks reached unlock nothing more.
        s.tick(800);
        assertEquals(18, s.screen());
    }
}
