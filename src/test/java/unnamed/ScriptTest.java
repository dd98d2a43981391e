package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Talk and scripts (/db/script) on the map of a new game. */
@RunWith(EmulatorRunner.class)
public class ScriptTest {
    @Test
    public void theTalkMenuChatsSparsAndFights() throws Exception {
        GameSession s = MapPlay.newGame();
        MapScene m = s.game.player;
        MapPlay.go(s, Canvas.LEFT, 3, 7);
        MapPlay.go(s, Canvas.UP, 3, 5);
        // The villager (type 7) beside the hero: chat, spar, fight.
        MapPlay.talk(s);
        assertEquals(7, m.dialog.speakerId);
        MapPlay.choose(s, 0);
        MapPlay.closeDialogs(s);
        assertEquals(18, s.screen());
        MapPlay.talk(s);
        MapPlay.choose(s, 1);
        MapPlay.say(s);
        assertEquals(19, s.screen());
        assertEquals(1, GameData.hitCombo);
        assertEquals(7, m.battle.enemy.stats[0]);
        MapPlay.winBattle(s);
        // Back on the map the script ends after its fight.
        assertEquals(18, s.screen());
        assertEquals(0, m.dialog.pendingCount);
        MapPlay.talk(s);
        MapPlay.choose(s, 2);
        MapPlay.say(s);
        assertEquals(19, s.screen());
        assertEquals(2, GameData.hitCombo);
    }

    @Test
    public void theFixedMenusOpenTheForgeListsAndTheShop() throws Exception {
        GameSession s = MapPlay.newGame();
        MapScene m = s.game.player;
        // A passer-by (kind 5) tells who he is.
        MapPlay.go(s, Canvas.RIGHT, 9, 7);
        MapPlay.go(s, Canvas.UP, 9, 6);
        MapPlay.talk(s);
        MapPlay.choose(s, 0);
        assertEquals("我是路人", m.dialog.lines[6]);
        MapPlay.closeDialogs(s);
        // The smith: make equipment (28), enhance the worn sword (29).
        MapPlay.go(s, Canvas.LEFT, 8, 6);
        MapPlay.go(s, Canvas.UP, 8, 3);
        MapPlay.talk(s);
        MapPlay.choose(s, 0);
        assertEquals(28, s.screen());
        s.key(GameSession.RIGHT_SOFT);
        MapPlay.talk(s);
        MapPlay.choose(s, 1);
        assertEquals(29, s.screen());
        assertEquals(31, m.hero.bag.itemIdAt(GameData.recipeIds[0]));
        s.key(GameSession.RIGHT_SOFT);
        // With nothing to enhance the smith says so and the map stays.
        m.hero.bag.removeItem(31, 1);
        MapPlay.talk(s);
        MapPlay.choose(s, 1);
        assertEquals(18, s.screen());
        assertEquals("你身上没有能强化的装备。", m.dialog.lines[5]);
        MapPlay.closeDialogs(s);
        // The craftsman (type 3): potions (30).
        MapPlay.go(s, Canvas.LEFT, 7, 3);
        MapPlay.go(s, Canvas.DOWN, 7, 11);
        MapPlay.talk(s);
        MapPlay.choose(s, 0);
        assertEquals(30, s.screen());
        s.key(GameSession.RIGHT_SOFT);
        // The merchant: the gear shop (25, stock 1).
        MapPlay.go(s, Canvas.UP, 7, 3);
        MapPlay.go(s, Canvas.LEFT, 3, 3);
        MapPlay.talk(s);
        MapPlay.choose(s, 0);
        assertEquals(25, s.screen());
        assertEquals(1, GameData.tradeShopIndex);
    }

    @Test
    public void theOpeningSceneScriptRunsOnceAndARandomEventOnce() throws Exception {
        GameSession.seed(3);
        GameSession s = GameSession.newGame();
        MapScene m = s.game.player;
        // Script 60 pans the camera to the elder, then speaks; its done flag is set.
        assertTrue(m.dialog.pendingCount > 0);
        s.tick();
        assertEquals(1, m.dialog.active);
        MapPlay.closeDialogs(s);
        assertEquals(1, doneFlag(m, 60));
        int money = m.hero.attrs[39];
        MapPlay.go(s, Canvas.RIGHT, 11, 7);
        MapPlay.go(s, Canvas.LEFT, 0, 6);
        assertEquals(75, m.sceneId);
        assertEquals(0, m.dialog.pendingCount);
        // The random event of scene 75 (a purse of 50) comes within a while, and once.
        for (int i = 0; i < 4000 && m.hero.attrs[39] == money; i++) {
            MapPlay.idle(s, 1);
        }
        MapPlay.closeDialogs(s);
        assertEquals(money + 50, m.hero.attrs[39]);
        MapPlay.idle(s, 4000);
        assertEquals(0, m.dialog.pendingCount);
        assertEquals(money + 50, m.hero.attrs[39]);
    }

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
        GameSession s = MapPlay.newGame();
        MapScene m = s.game.player;
        MapPlay.go(s, Canvas.RIGHT, 6, 7);
        MapPlay.go(s, Canvas.DOWN, 6, 12);
        MapPlay.go(s, Canvas.LEFT, 5, 12);
        // 50 for the cart to 城郊: short of it, the hero stays.
        m.hero.attrs[39] = 40;
        MapPlay.talk(s);
        MapPlay.choose(s, 0);
        MapPlay.closeDialogs(s);
        assertEquals(75, m.sceneId);
        assertEquals(40, m.hero.attrs[39]);
        m.hero.attrs[39] = 70;
        MapPlay.talk(s);
        MapPlay.choose(s, 0);
        s.tick();
        assertEquals(76 + " 1,6", m.sceneId + " " + m.hero.stats[1] + "," + m.hero.stats[2]);
        assertEquals(20, m.hero.attrs[39]);
    }

    @Test
    public void theDiceBetPaysDoubleOnAWin() throws Exception {
        GameSession.seed(5);
        GameSession s = MapPlay.newGame();
        MapScene m = s.game.player;
        MapPlay.go(s, Canvas.RIGHT, 6, 7);
        MapPlay.go(s, Canvas.DOWN, 6, 9);
        MapPlay.go(s, Canvas.LEFT, 5, 9);
        assertEquals(100, m.hero.attrs[39]);
        MapPlay.talk(s);
        MapPlay.choose(s, 0);
        assertEquals(44, s.screen());
        assertEquals(0, m.hero.attrs[39]);
        // 押大 (left soft key), then the die rolls about 100 frames; the gambler's after-dice
        // script pays 200 for a win.
        s.key(GameSession.LEFT_SOFT);
        s.until(18, 200);
        boolean won = GameData.vibrateOn == 20;
        MapPlay.closeDialogs(s);
        assertEquals(won ? 200 : 0, m.hero.attrs[39]);
    }

    @Test
    public void fishingAtTheRiverNeedsBait() throws Exception {
        GameSession s = MapPlay.newGame();
        MapScene m = s.game.player;
        MapPlay.go(s, Canvas.RIGHT, 11, 7);
        MapPlay.go(s, Canvas.DOWN, 1, 9);
        MapPlay.go(s, Canvas.RIGHT, 2, 9);
        // The river bank trigger (2,10) asks to fish: without bait nothing happens.
        MapPlay.bump(s, Canvas.DOWN);
        MapPlay.say(s);
        MapPlay.choose(s, 0);
        assertEquals(18, s.screen());
        MapPlay.closeDialogs(s);
        m.hero.bag.addItem(96, 2);
        MapPlay.bump(s, Canvas.DOWN);
        MapPlay.say(s);
        MapPlay.choose(s, 0);
        assertEquals(43, s.screen());
        assertEquals(1, m.hero.bag.countItem(96));
    }
}
