package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;

/** Talk and scripts (/db/script) on the map of a new game. */
@RunWith(EmulatorRunner.class)
public class ScriptTest {
    @Test
    public void theTalkMenuChatsAndFights() throws Exception {
        GameSession s = GameSession.onMap();
        MapScene m = s.game.player;
        s.walk(3, 5);
        // The villager (type 7) beside the hero: chat, then fight (BattleTest spars).
        s.talk();
        assertEquals(7, m.dialog.speakerId);
        s.choose(0);
        s.talkThrough();
        assertEquals(18, s.screen());
        assertEquals(0, m.dialog.pendingCount);
        // The talk menu's third option starts a fight in battle mode 2.
        s.talk(2);
        s.say();
        assertEquals(19, s.screen());
        assertEquals(2, GameData.battleMode);
    }

    @Test
    public void thePasserBySaysWhoHeIsAndTheSmithFindsNothingToEnhance() throws Exception {
        GameSession s = GameSession.onMap();
        MapScene m = s.game.player;
        // A passer-by (kind 5) tells who he is.
        s.walk(9, 6);
        s.talk(0);
        assertEquals("我是路人", m.dialog.lines[6]);
        s.talkThrough();
        // The smith, with nothing to enhance (TradeForgeTest opens his lists), says so and the
        // map stays.
        m.hero.bag.removeItem(31, 1);
        s.walk(8, 3);
        s.talk(1);
        assertEquals(18, s.screen());
        assertEquals("你身上没有能强化的装备。", m.dialog.lines[5]);
    }

    @Test
    public void theOpeningSceneScriptRunsOnceAndARandomEventOnce() throws Exception {
        GameSession.seed(3);
        GameSession s = GameSession.newGame();
        MapScene m = s.game.player;
        // Script 60 pans the camera to the elder, then speaks; its done flag is set.
        assertTrue(m.dialog.pendingCount > 0);
        // One tick starts the camera pan.
        s.tick();
        assertEquals(1, m.dialog.panning);
        s.talkThrough();
        assertEquals(1, doneFlag(m, 60));
        int money = m.hero.attrs[39];
        s.walk(11, 7);
        s.walk(0, 6);
        assertEquals(75, m.sceneId);
        assertEquals(0, m.dialog.pendingCount);
        // The random event of scene 75 (a purse of 50) comes within a while, and once.
        for (int i = 0; i < 4000 && m.hero.attrs[39] == money; i++) {
            s.idle(1);
        }
        s.talkThrough();
        assertEquals(money + 50, m.hero.attrs[39]);
        // A further 4000 frames bring no second event and no second purse.
        s.idle(4000);
        assertEquals(0, m.dialog.pendingCount);
        assertEquals(money + 50, m.hero.attrs[39]);
    }

    /**
     * Each dialog slot row holds a script id and its done flag. Returns -1 when the script has no
     * row.
     */
    private static int doneFlag(MapScene m, int script) {
        for (int i = 0; i < m.dialog.slots.length; i++) {
            if (m.dialog.slots[i][0] == script) {
                return m.dialog.slots[i][1];
            }
        }
        return -1;
    }

    @Test
    public void theNoticeBoardWarpsForItsFare() throws Exception {
        GameSession s = GameSession.onMap();
        MapScene m = s.game.player;
        s.walk(6, 12);
        s.walk(5, 12);
        // 50 for the cart to 城郊: short of it, the hero stays.
        m.hero.attrs[39] = 40;
        s.talk(0);
        s.talkThrough();
        assertEquals(75, m.sceneId);
        assertEquals(40, m.hero.attrs[39]);
        m.hero.attrs[39] = 70;
        s.talk(0);
        s.tick();
        // Scene and position are joined in one string, so a failure shows all three at once.
        assertEquals(76 + " 1,6", m.sceneId + " " + m.hero.stats[1] + "," + m.hero.stats[2]);
        assertEquals(20, m.hero.attrs[39]);
    }
}
