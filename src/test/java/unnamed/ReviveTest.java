package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class ReviveTest {
    /** A new game whose hero, worn down to 1 HP, loses a spar with the villager: game over (31). */
    private static GameSession lose(boolean stones) throws Exception {
        GameSession s = GameSession.newGame();
        Combatant hero = s.game.player.hero;
        if (!stones) {
            // The no-stone path starts with every revive stone removed.
            hero.bag.removeItem(59, hero.bag.countItem(59));
        }
        // attrs[34] is HP. At 1, the spar is lost.
        hero.attrs[34] = 1;
        MapScene m = s.game.player;
        m.actors[m.findActorIndex(7)].attrs[37] = 99; // a kill takes the villager to level 2
        s.spar();
        // Seeded after the spar starts, so the battle's draws repeat from run to run.
        GameSession.seed(5);
        s.skipHints();
        s.until(14, 600);
        BattleField b = s.game.player.battle;
        // A lost battle gives result 3, no stars and a reward of "0".
        assertEquals(3, GameData.battleResult);
        assertEquals(0, b.starCount);
        assertEquals("0", GameData.rewardText);
        s.leaveResult();
        assertEquals(31, s.screen());
        assertNull(s.game.player.battle);
        assertEquals(0, hero.attrs[37]); // no experience for a lost fight
        return s;
    }

    @Test
    public void aLostFightEndsTheGameAndARevivalStoneRevivesTheHero() throws Exception {
        GameSession s = lose(true);
        MapScene m = s.game.player;
        Combatant hero = m.hero;
        Combatant villager = m.actors[m.findActorIndex(7)];
        assertEquals(2, villager.attrs[36]); // the kill levelled the villager, and not the hero
        s.key(GameSession.LEFT_SOFT);
        // Five ticks let the revival finish and return to the map (18).
        s.tick(5);
        assertEquals(18, s.screen());
        assertEquals(5, hero.bag.countItem(59));
        // Revival refills attrs[34] and attrs[35] to attrs[44] and attrs[45].
        assertEquals(hero.attrs[44], hero.attrs[34]);
        assertEquals(hero.attrs[45], hero.attrs[35]);
    }

    @Test
    public void withoutAStoneRevivalIsRefusedAndTheUnpaidPurchaseFails() throws Exception {
        GameSession s = lose(false);
        Combatant hero = s.game.player.hero;
        GameSession.clearMessage();
        s.key(GameSession.LEFT_SOFT);
        assertEquals(31, s.screen());
        assertEquals("\u4f60\u5df2\u7ecf\u6ca1\u6709\u590d\u6d3b\u77f3\u4e86\uff01", GameSession.message());

        // Once the licence is bought (its two sends recorded), the game offers stones for sale.
        GameCanvas.saveData.values[2] = 2;
        s.key(GameSession.LEFT_SOFT);
        assertEquals(33, s.screen());
        // Right soft on screen 33 goes back to game over.
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(31, s.screen());
        s.key(GameSession.LEFT_SOFT);
        s.key(GameSession.LEFT_SOFT);
        assertEquals(34, s.screen());
        s.key(GameSession.LEFT_SOFT);
        // One tick lets the send answer come back.
        s.tick();
        assertEquals(31, s.screen());
        assertEquals(2, GameData.smsState);
        assertEquals(2, GameData.smsResult); // failed: the billing answers unpaid
        assertEquals(0, hero.bag.countItem(59));
        s.key(Canvas.KEY_NUM5);
        assertEquals(0, GameData.smsState);
        s.key(GameSession.RIGHT_SOFT);
        // Right soft on game over leaves for the main menu (2).
        assertEquals(2, s.screen());
    }
}
