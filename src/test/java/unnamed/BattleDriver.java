package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Drives a game of GameSession to and through battles with keys and frames, as a player would: the
 * walk to an NPC, the talk menu, the tutorial hints and the fight. The battle's AI and the map's
 * wandering use UiRenderer's random numbers; GameSession.seed makes a test's run repeatable.
 */
final class BattleDriver {
    private BattleDriver() {
    }

    /** Clears UiRenderer's last message (GameSession.message), so a test sees whether a new one comes. */
    static void clearMessage() throws Exception {
        Field f = UiRenderer.class.getDeclaredField("message");
        f.setAccessible(true);
        f.set(null, null);
    }

    static Combatant[] units(BattleField battle) throws Exception {
        return (Combatant[]) GameSession.get(battle, "units");
    }

    static ProjectilePool projectiles(BattleField battle) throws Exception {
        return (ProjectilePool) GameSession.get(battle, "projectiles");
    }

    static EffectPool effects(BattleField battle) throws Exception {
        return (EffectPool) GameSession.get(battle, "effects");
    }

    /** Pages through the open dialog's text (fire) until the script moves on. */
    static void say(GameSession s) throws Exception {
        int left = s.game.player.dialog.pendingCount;
        for (int i = 0; i < 10 && s.game.player.dialog.pendingCount == left; i++) {
            s.key(Canvas.KEY_NUM5);
            s.tick(2);
        }
    }

    static void closeDialogs(GameSession s) throws Exception {
        for (int i = 0; i < 20 && s.game.player.dialog.pendingCount > 0; i++) {
            say(s);
        }
    }

    /**
     * Walks the hero to the tile, rows first, closing any dialog that stops it; it stops early where
     * the tile is a warp to another scene or a battle starts.
     */
    static void walkTo(GameSession s, int col, int row) throws Exception {
        Combatant hero = s.game.player.hero;
        int scene = s.game.player.sceneId;
        for (int i = 0; i < 40 && (hero.stats[1] != col || hero.stats[2] != row) && s.game.player.sceneId == scene
                && s.screen() == 18; i++) {
            closeDialogs(s);
            step(s, hero.stats[2] != row ? (hero.stats[2] > row ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8)
                    : (hero.stats[1] > col ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6));
        }
    }

    /**
     * Steps toward the living NPC of the type, along the longer way first and the other when that is
     * blocked, and waits beside it until a battle starts (a hostile NPC walks into the hero).
     */
    static void meet(GameSession s, int type) throws Exception {
        MapScene m = s.game.player;
        Combatant hero = m.hero;
        for (int i = 0; i < 100 && s.screen() == 18; i++) {
            closeDialogs(s);
            Combatant npc = m.actors[m.findActorIndex(type)];
            int dx = npc.stats[1] - hero.stats[1];
            int dy = npc.stats[2] - hero.stats[2];
            if (Math.abs(dx) + Math.abs(dy) <= 1) {
                s.tick(4);
                continue;
            }
            int across = dx < 0 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6;
            int down = dy < 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8;
            boolean wide = Math.abs(dx) >= Math.abs(dy);
            if (!step(s, wide ? across : down) && s.screen() == 18) {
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
        for (int n = 0; n < 10 && hero.stats[1] == x && hero.stats[2] == y && s.screen() == 18; n++) {
            s.tick();
        }
        s.release(key);
        s.tick();
        return hero.stats[1] != x || hero.stats[2] != y;
    }

    /** From a new game: to the villager (type 7 at 2,5 of scene 75), its talk menu, and the spar (a duel). */
    static void spar(GameSession s) throws Exception {
        closeDialogs(s);
        walkTo(s, 5, 5);
        walkTo(s, 3, 5);
        s.key(Canvas.KEY_NUM5); // talk
        say(s);
        s.key(Canvas.KEY_NUM8); // the menu's second choice: spar
        s.key(Canvas.KEY_NUM5);
        say(s);
        s.until(19, 10);
    }

    /** Closes the tutorial hints of a battle, one a fire press once the battle has run 40 frames. */
    static void skipHints(GameSession s) throws Exception {
        BattleField battle = s.game.player.battle;
        for (int i = 0; i < 45 && battle.frameCounter <= 40; i++) {
            s.tick();
        }
        for (int i = 0; i < 5 && battle.pendingChoice > 0; i++) {
            s.key(Canvas.KEY_NUM5);
        }
    }

    /** The living foe nearest to the hero, or null. */
    private static Combatant nearestFoe(BattleField battle) throws Exception {
        Combatant hero = battle.hero;
        Combatant foe = null;
        Combatant[] units = units(battle);
        for (int n = 1; n < units.length; n++) {
            if (units[n].state[1] == 1 && units[n].state[9] > 0 && (foe == null
                    || Math.abs(units[n].state[7] - hero.state[7]) < Math.abs(foe.state[7] - hero.state[7]))) {
                foe = units[n];
            }
        }
        return foe;
    }

    /**
     * Rounds of attacks at the nearest foe until the battle leaves screen 19: the hero turns to it
     * (a tap of 4 or 6), then holds fire through a combo or, with specials and the foe close in its
     * row, casts 7 or 9 by turns.
     */
    static void fight(GameSession s, int rounds, boolean specials) throws Exception {
        fight(s, rounds, specials, Integer.MAX_VALUE);
    }

    /** As fight, but it stops on the frame the hero's landed hits reach hits. */
    static void fight(GameSession s, int rounds, boolean specials, int hits) throws Exception {
        BattleField battle = s.game.player.battle;
        Combatant hero = battle.hero;
        for (int i = 0; i < rounds && s.screen() == 19 && battle.damageTaken < hits; i++) {
            Combatant foe = nearestFoe(battle);
            if (foe != null && (foe.state[7] < hero.state[7]) != (hero.state[4] == 2)) {
                int key = hero.state[4] == 2 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
                s.press(key);
                s.release(key);
                run(s, 12, hits); // past the double-tap window, so the next tap is no roll
            } else if (specials && foe != null && foe.state[6] == hero.state[6]
                    && Math.abs(foe.state[7] - hero.state[7]) < 70 && hero.state[11] >= 10) {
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
        for (int n = 0; n < frames && s.screen() == 19 && s.game.player.battle.damageTaken < hits; n++) {
            s.tick();
        }
    }
}
