package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

// The tutorial hints show once a run of the game (GameData.hintShown outlive a new game), and the
// methods of a class share one run: the spar, which checks them, goes first (by name).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(EmulatorRunner.class)
public class BattleTest {
    /**
     * Must keep a name that sorts before the others: if it ran later, the hints would already be
     * shown.
     */
    @Test
    public void sparWithTheVillagerIsWonByCombosAndLevelsTheHeroUp() throws Exception {
        GameSession s = GameSession.newGame();
        MapScene m = s.game.player;
        Combatant hero = m.hero;
        // 80 + 20 = 100 levels up, leaving 0; half the worth (10) is added at the end.
        hero.attrs[37] = 80; // 20 short of level 2: the villager is worth 20 a kill
        s.spar();
        GameSession.seed(1);
        assertEquals(1, GameData.battleMode);
        BattleField b = m.battle;
        assertSame(hero, b.hero);
        assertEquals(7, b.enemy.stats[0]);
        // Slot 0 stays empty, then the hero and the villager.
        assertEquals(3, GameSession.units(b).length);

        // The hints, the hidden weapon's first, hold the battle; fire closes one after 40 frames.
        assertEquals(4, b.pendingHint);
        int x = b.enemy.state[7];
        // 20 frames is short of the 40 a hint needs, so fire leaves it up and the villager stays
        // put.
        s.tick(20);
        s.key(Canvas.KEY_NUM5);
        assertEquals(4, b.pendingHint);
        assertEquals(x, b.enemy.state[7]);
        s.skipHints();
        assertEquals(0, b.pendingHint);
        for (int i = 1; i <= 4; i++) {
            assertEquals(1, GameData.hintShown[i]);
        }
        s.tick(10);
        assertTrue(b.enemy.state[7] < x); // the AI walks at the hero

        // The first hit lands: the villager loses HP and its damage number (or the dodge mark of a
        // dodged hit) rises over it.
        fight(s, 40, false, 1);
        assertEquals(1, b.hitsLanded);
        int[] number = null;
        EffectPool effects = (EffectPool) GameSession.get(b, "effects");
        for (int i = 1; i < effects.entries.length; i++) {
            // A damage number (kind 1) or dodge mark (kind 4) with field 6 equal to 1; entry 0 is
            // skipped.
            if ((effects.entries[i][0] == 1 || effects.entries[i][0] == 4) && effects.entries[i][6] == 1) {
                number = effects.entries[i];
            }
        }
        // The number shows the HP lost from 60: a hit leaving 48 shows 12.
        assertEquals(60 - b.enemy.state[9], number[3]);

        // Integer.MAX_VALUE puts no cap on the hits.
        fight(s, 80, false, Integer.MAX_VALUE);
        assertEquals(14, s.screen());
        s.key(Canvas.KEY_NUM0); // 0 continues only once the result has shown for 90 frames
        assertEquals(14, s.screen());
        assertEquals(2, GameData.battleResult);
        assertEquals(1, b.killCount);
        assertEquals(0, b.enemy.state[18]);
        // At 20 frames a second, 1200 frames make a minute: 2450 frames show 2 and 2.
        assertEquals(b.frameCounter / 1200 + "\u5206" + b.frameCounter % 1200 / 20 + "\u79d2", GameData.timeText);
        assertEquals(String.valueOf(b.hitsLanded), GameData.hitsText);
        assertEquals(String.valueOf(b.hitsTaken), GameData.missText);
        assertEquals("1", GameData.killsText);
        // Taking 1 hit and landing 6 gives 5 - 1 - 1 - 0 = 3 stars.
        int stars = 5 - (b.hitsTaken > 0 ? 1 : 0) - (b.hitsLanded < 8 ? 1 : 0) - (b.hitsLanded < 4 ? 1 : 0);
        assertEquals(stars, b.starCount);
        assertEquals("0", GameData.rewardText); // a duel pays no money
        assertEquals(2, hero.attrs[36]); // the kill's 20 experience

        // Continuing gives the experience, then the level-up choice.
        s.tick(90);
        int hp = hero.state[9];
        s.key(Canvas.KEY_NUM0);
        // 20 marks the battle left for the level-up.
        assertEquals(20, GameData.battleResult);
        assertNull(m.battle);
        // The HP at the end of the battle carries back to the map.
        assertEquals(hp, hero.attrs[34]);
        assertEquals(10, hero.attrs[37]); // and half the villager's worth at the end
        // The starting 100, unchanged by a duel.
        assertEquals(100, hero.attrs[39]);
        // The level-up choice (15) must come within 3 frames.
        s.until(15, 3);
        int mp = hero.attrs[45];
        s.key(Canvas.KEY_NUM8); // MP +10
        s.key(Canvas.KEY_NUM5);
        assertEquals(18, s.screen());
        assertEquals(mp + 10, hero.attrs[45]);
        // attrs[35] follows the raised attrs[45].
        assertEquals(hero.attrs[45], hero.attrs[35]);
    }

    @Test
    public void theBanditThatCatchesTheHeroStartsAGroupFightThatPays() throws Exception {
        GameSession s = GameSession.newGame();
        // Seeded before walking, so the bandit's moves on the map repeat.
        GameSession.seed(3);
        MapScene m = s.game.player;
        Combatant hero = m.hero;
        // A seasoned hero (HP and attack to spare), so the hero's own attacks end the fight soon.
        hero.attrs[3] = 400;
        hero.attrs[5] = 100;
        // Recomputes the derived stats from the raised ones; attrs[34] = attrs[44] then fills HP.
        MapScene.refreshStats(hero);
        hero.attrs[34] = hero.attrs[44];
        s.walk(11, 7); // the east exit
        assertEquals(76, m.sceneId);
        Combatant bandit = m.actors[m.findActorIndex(16)];
        int hostility = GameData.powerDefs[1][2];
        int score = GameCanvas.saveData.values[8];
        int training = hero.attrs[43];
        meet(s, 16);
        assertEquals(19, s.screen());
        // Reseeded once the battle has begun, so the fight repeats.
        GameSession.seed(2);
        assertEquals(2, GameData.battleMode);
        BattleField b = m.battle;
        assertSame(bandit, b.enemy);
        Combatant[] units = GameSession.units(b);
        assertEquals(4, units.length); // slot 0 stays empty: the hero, the bandit, its follower
        assertEquals(16, units[3].stats[0]);
        // 30 a kill for the bandit and its follower.
        assertEquals(60, b.expReward);

        s.skipHints();
        fight(s, 120, true, Integer.MAX_VALUE);
        assertEquals(14, s.screen());
        assertEquals(2, b.killCount);
        // 5 money a star.
        assertEquals(b.starCount * 5, b.reward);
        assertEquals(String.valueOf(b.reward), GameData.rewardText);
        s.leaveResult();
        assertTrue(m.dialog.pendingCount > 0); // the winner's script: the bandit begs
        s.tick();
        assertEquals(18, s.screen());
        // The starting 100 plus the reward.
        assertEquals(100 + b.reward, hero.attrs[39]);
        assertEquals(90, hero.attrs[37]); // 30 a kill and half the two's worth at the end
        assertEquals(training + 30, hero.attrs[43]);
        assertEquals(0, bandit.stats[9]);
        // The beaten bandit leaves the tile map.
        assertEquals(0, m.tileMap[bandit.stats[2]][bandit.stats[1]]);
        // Winning raises the hostility in powerDefs[1][2] by 1.
        assertEquals(hostility + 1, GameData.powerDefs[1][2]);
        assertEquals(score + 1, GameCanvas.saveData.values[8]);
    }

    @Test
    public void theBanditsWinnersScriptDoesNotRunAfterALoss() throws Exception {
        GameSession s = GameSession.newGame();
        MapScene m = s.game.player;
        s.walk(11, 7);
        // 1 HP, so the hero loses.
        m.hero.attrs[34] = 1;
        meet(s, 16);
        // Seeded after the meeting, so the battle repeats.
        GameSession.seed(5);
        s.skipHints();
        s.until(14, 600);
        assertEquals(3, GameData.battleResult);
        s.leaveResult();
        // Screen 31 follows a loss.
        assertEquals(31, s.screen());
        assertEquals(0, m.dialog.pendingCount);
    }

    /**
     * Steps toward the living NPC of the type, along the longer way first and the other when that is
     * blocked, and waits beside it until a battle starts (a hostile NPC walks into the hero).
     */
    private static void meet(GameSession s, int type) throws Exception {
        MapScene m = s.game.player;
        Combatant hero = m.hero;
        // At most 100 tries, and only while the map (18) is up.
        for (int i = 0; i < 100 && s.screen() == 18; i++) {
            s.talkThrough();
            Combatant npc = m.actors[m.findActorIndex(type)];
            int dx = npc.stats[1] - hero.stats[1];
            int dy = npc.stats[2] - hero.stats[2];
            // Already beside it: wait for the NPC to walk into the hero.
            if (Math.abs(dx) + Math.abs(dy) <= 1) {
                s.tick(4);
                continue;
            }
            int across = dx < 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6;
            int down = dy < 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8;
            boolean wide = Math.abs(dx) >= Math.abs(dy);
            if (!step(s, wide ? across : down) && s.screen() == 18) {
                // The other axis; when already level on it, 8 or 6 sidesteps the block.
                step(s, wide ? (dy != 0 ? down : Canvas.KEY_NUM8) : (dx != 0 ? across : Canvas.KEY_NUM6));
            }
        }
    }

    /** Holds the key until the hero enters the next tile (true) or 10 frames pass. */
    private static boolean step(GameSession s, int key) throws Exception {
        Combatant hero = s.game.player.hero;
        int x = hero.stats[1];
        int y = hero.stats[2];
        s.press(key);
        // The screen check stops the step if a battle starts mid-walk.
        for (int n = 0; n < 10 && hero.stats[1] == x && hero.stats[2] == y && s.screen() == 18; n++) {
            s.tick();
        }
        s.release(key);
        s.tick();
        return hero.stats[1] != x || hero.stats[2] != y;
    }

    /** The living foe nearest to the hero, or null. */
    private static Combatant nearestFoe(BattleField battle) throws Exception {
        Combatant hero = battle.hero;
        Combatant foe = null;
        Combatant[] units = GameSession.units(battle);
        for (int n = 1; n < units.length; n++) {
            // state[1] 1 marks a foe and state[9] its HP; the nearest is judged by x alone.
            if (units[n].state[1] == 1 && units[n].state[9] > 0 && (foe == null
                    || Math.abs(units[n].state[7] - hero.state[7]) < Math.abs(foe.state[7] - hero.state[7]))) {
                foe = units[n];
            }
        }
        return foe;
    }

    /**
     * Rounds of attacks at the nearest foe until the battle leaves screen 19 or the hero's landed
     * hits reach hits: the hero turns to it (a tap of 4 or 6), then holds fire through a combo or,
     * with specials and the foe close in its row, casts 7 or 9 by turns.
     */
    private static void fight(GameSession s, int rounds, boolean specials, int hits) throws Exception {
        BattleField battle = s.game.player.battle;
        Combatant hero = battle.hero;
        for (int i = 0; i < rounds && s.screen() == 19 && battle.hitsLanded < hits; i++) {
            Combatant foe = nearestFoe(battle);
            // The foe is on the side the hero does not face (facing 2 is left).
            if (foe != null && (foe.state[7] < hero.state[7]) != (hero.state[4] == 2)) {
                int key = hero.state[4] == 2 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
                s.press(key);
                s.release(key);
                run(s, 12, hits); // past the double-tap window, so the next tap is no roll
            } else if (specials && foe != null && foe.state[6] == hero.state[6]
                    && Math.abs(foe.state[7] - hero.state[7]) < 70 && hero.state[11] >= 10) {
                // Even rounds cast 7, odd rounds 9.
                s.press((i & 1) == 0 ? Canvas.KEY_NUM7 : Canvas.KEY_NUM9);
                s.release((i & 1) == 0 ? Canvas.KEY_NUM7 : Canvas.KEY_NUM9);
                run(s, 15, hits);
            } else {
                s.press(Canvas.KEY_NUM5);
                run(s, 12, hits);
                s.release(Canvas.KEY_NUM5);
            }
        }
    }

    /** Frames of the battle until it ends or the hero's landed hits reach hits. */
    private static void run(GameSession s, int frames, int hits) throws Exception {
        for (int n = 0; n < frames && s.screen() == 19 && s.game.player.battle.hitsLanded < hits; n++) {
            s.tick();
        }
    }
}
