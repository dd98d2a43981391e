package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The map's mini-games from a new game on scene 75: lock picking (23), gathering (24), fishing
 * (43) and dice (44).
 */
@RunWith(EmulatorRunner.class)
public class MiniGameTest {
    private GameSession s;
    private MapScene map;
    private ItemBag bag;

    @Before
    public void newGame() throws Exception {
        s = GameSession.onMap(1);
        map = s.game.player;
        bag = map.hero.bag;
    }

    /** Beside the chest at (9,8) (item 24 x3, two locks), facing it, on the lock screen. */
    private void toChest() throws Exception {
        s.walk(9, 7);
        s.key(Canvas.KEY_NUM5);
        s.until(23, 5);
    }

    @Test
    public void pickingBothLocksOpensTheChest() throws Exception {
        int chest = map.tileMap[8][9];
        // These counters are static, so the test compares against the value before.
        int opened = GameData.locksOpened; // achievement counters outlive a game
        toChest();
        // Item 10 is the lock pick; the game starts with 14.
        assertEquals(14, bag.countItem(10));
        // The cursor runs 8 px a frame from the left end: lock 1's zone is 30..50, lock 2's 60..80.
        s.key(Canvas.KEY_NUM5);
        s.tick(3);
        s.key(Canvas.KEY_NUM5);
        assertEquals(1, s.game.lockPicker.lockIndex);
        assertEquals(23, s.screen());
        s.key(Canvas.KEY_NUM5);
        // 1 + 7 frames give 64 px, inside lock 2's 60..80.
        s.tick(7);
        s.key(Canvas.KEY_NUM5);
        assertEquals(18, s.screen());
        assertEquals(3, bag.countItem(24));
        assertEquals(opened + 1, GameData.locksOpened);
        // The chest's actor index was read from the tile before opening, because its cell becomes
        // 0 afterwards.
        assertEquals(0, map.tileMap[8][9]);
        assertEquals(0, map.actors[chest].stats[9]);
    }

    @Test
    public void aMissedPickSpendsTheLockPickAndOpensNothing() throws Exception {
        int opened = GameData.locksOpened;
        toChest();
        s.key(Canvas.KEY_NUM5);
        s.key(Canvas.KEY_NUM5); // stopped at 8 px, short of the zone
        assertEquals(18, s.screen());
        assertEquals("\u5f00\u9501\u5931\u8d25\uff01", GameSession.message());
        assertEquals(14, bag.countItem(10));
        assertEquals(0, bag.countItem(24));
        assertEquals(opened, GameData.locksOpened);
        // A cursor left running fails too once its 32 frames are up.
        s.key(Canvas.KEY_NUM5);
        s.until(23, 5);
        s.key(Canvas.KEY_NUM5);
        // Start press plus 30 ticks is 31 frames, still within the limit. Two more pass 32 and
        // fail.
        s.tick(30);
        assertEquals(23, s.screen());
        s.tick(2);
        assertEquals(18, s.screen());
        assertEquals(13, bag.countItem(10));
        // Without a lock pick the chest stays shut.
        bag.removeItem(10, 13);
        s.key(Canvas.KEY_NUM5);
        s.tick(2);
        assertEquals(18, s.screen());
        assertEquals("\u6ca1\u6709\u94a5\u5319\u4e86\uff01", GameSession.message());
    }

    @Test
    public void aHerbNodeGivesItsHerbAndStaysUsed() throws Exception {
        s.walk(4, 11);
        s.walk(3, 11);
        // The node is the actor in the cell west of the hero at (3,11).
        Combatant node = map.actors[map.tileMap[11][2]];
        int gathered = GameData.firstKindRewards;
        s.key(Canvas.KEY_NUM5);
        s.until(24, 5);
        // Seeding after the screen opens fixes where the ring stops.
        GameSession.seed(2);
        s.key(Canvas.KEY_NUM5); // the highlight starts round the ring
        s.tick(31);
        s.key(Canvas.KEY_NUM5); // and slows to a stop
        s.until(18, 400);
        int herb = s.game.tipPanel.currentItem();
        // Gathered herbs are items 11 to 17.
        assertTrue(herb >= 11 && herb <= 17);
        assertEquals(1, bag.countItem(herb));
        assertEquals(gathered + 1, GameData.firstKindRewards);
        assertEquals(1, node.stats[3]);
        // A used node gives nothing until it grows back, 6000 frames later.
        s.key(Canvas.KEY_NUM5);
        s.tick();
        assertEquals(18, s.screen());
        assertEquals(GameData.gatheredOutText, GameSession.message());
        s.tick(100);
        assertEquals(1, node.stats[3]);
        // 5990 is 10 frames short of 6000, so the next 20 ticks pass it.
        node.stats[4] = 5990; // its regrowth clock (stats[4]) near the end
        s.tick(20);
        assertEquals(0, node.stats[3]);
        s.talkThrough();
        s.key(Canvas.KEY_NUM5);
        s.until(24, 5);
    }

    @Test
    public void fishingWithBaitLandsWhatBitesWhenFireIsPressed() throws Exception {
        s.walk(11, 7); // through the east gate to scene 76
        assertEquals(76, map.sceneId);
        s.walk(1, 10);
        // The trigger at (2,10) offers fishing; without bait the river gives nothing.
        s.bump(Canvas.RIGHT); // into the fishing trigger at (2,10)
        s.talkThrough();
        assertEquals(18, s.screen());
        assertEquals("\u6ca1\u6709\u9c7c\u9975\u4e86", GameSession.message());
        // A single bait is spent on entering screen 43.
        bag.addItem(96, 1);
        s.bump(Canvas.RIGHT);
        s.talkThrough();
        s.until(43, 5);
        assertEquals(0, bag.countItem(96));
        // Fire on the first two bites; the third fish gets away.
        for (int cast = 0; cast < 2; cast++) {
            // Wait up to 100 frames for state 2, a bite, then press fire.
            for (int i = 0; i < 100 && ((Integer) GameSession.get(s.game.yuAnimation, "state")).intValue() != 2; i++) {
                s.tick();
            }
            s.key(Canvas.KEY_NUM5);
            s.tick(25);
        }
        s.until(18, 200);
        // A landed fish is either item 97 or item 20.
        assertEquals(2, bag.countItem(97) + bag.countItem(20));
        assertEquals(1, s.game.yuAnimation.rewards[1]);
    }

    @Test
    public void diceTakesTheStakeAndTheFollowUpPaysABigWin() throws Exception {
        s.walk(5, 9);
        int money = map.hero.attrs[39];
        s.key(Canvas.KEY_NUM5);
        s.talkThrough(); // "来一把": the stake of 100 is paid
        s.until(44, 5);
        assertEquals(money - 100, map.hero.attrs[39]);
        GameSession.seed(3); // a roll of 4 to 6: big wins
        s.key(GameSession.LEFT_SOFT); // bet big
        s.until(18, 200);
        assertEquals(20, GameData.battleResult);
        assertTrue(map.dialog.pendingCount > 0); // the gambler's follow-up
        s.talkThrough();
        // With the stake of 100 already paid, the big win and follow-up leave the hero 100 above
        // the start.
        assertEquals(money + 100, map.hero.attrs[39]);
    }
}
