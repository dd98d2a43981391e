package unnamed;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

/**
 * Map play for the map, script and quest tests: walking with held keys, reading a dialog line by
 * line, picking a menu choice, ending a battle through the battle's own rules, and frames run
 * without painting (a long wait).
 */
final class MapPlay {
    private MapPlay() {
    }

    /**
     * Holds a direction (Canvas.UP...) until the hero stands on (col, row), stands still for 20
     * frames (blocked), the scene changes or the map gives way to another screen; then lets go.
     * A dialog that opens on the way (the scene's random event) is read through first.
     */
    static void go(GameSession s, int action, int col, int row) throws Exception {
        MapScene m = s.game.player;
        int scene = m.sceneId;
        int key = s.frame.getKeyCode(action);
        s.press(key);
        for (int still = 0; still < 20 && s.screen() == 18 && m.sceneId == scene
                && (m.hero.stats[1] != col || m.hero.stats[2] != row); ) {
            if (m.dialog.pendingCount > 0) {
                s.release(key);
                closeDialogs(s);
                s.press(key);
            }
            int x = m.hero.stats[11];
            int y = m.hero.stats[12];
            s.tick();
            still = x == m.hero.stats[11] && y == m.hero.stats[12] ? still + 1 : 0;
        }
        s.release(key);
        s.tick();
    }

    /** Holds a direction into an event cell or trigger until its script or screen opens. */
    static void bump(GameSession s, int action) throws Exception {
        int key = s.frame.getKeyCode(action);
        s.press(key);
        for (int i = 0; i < 30 && s.screen() == 18 && s.game.player.dialog.pendingCount == 0; i++) {
            s.tick();
        }
        s.release(key);
        s.tick();
    }

    /** Waits until the line shown is fully written, then fire: the script goes on. */
    static void say(GameSession s) throws Exception {
        DialogManager d = s.game.player.dialog;
        int left = d.pendingCount;
        for (int i = 0; i < 200 && d.pendingCount == left && s.screen() == 18; i++) {
            s.tick();
            if (i % 20 == 19) {
                s.key(Canvas.KEY_NUM5);
            }
        }
    }

    /** Reads each line (and takes a menu's first choice) until no script runs. */
    static void closeDialogs(GameSession s) throws Exception {
        for (int i = 0; i < 20 && s.screen() == 18 && s.game.player.dialog.pendingCount > 0; i++) {
            say(s);
        }
    }

    /** On an open menu: down to the choice, then fire. */
    static void choose(GameSession s, int choice) throws Exception {
        for (int i = 0; i < choice; i++) {
            s.key(s.frame.getKeyCode(Canvas.DOWN));
        }
        s.key(Canvas.KEY_NUM5);
    }

    /** Fire beside an NPC, then its first line read: its menu (or next line) is up. */
    static void talk(GameSession s) throws Exception {
        s.key(Canvas.KEY_NUM5);
        say(s);
    }

    /**
     * Ends the running battle as won: every foe is set burning for its whole HP (the battle's own
     * damage over time kills it), the tutorial hints are answered, then key 0 leaves the result.
     */
    static void winBattle(GameSession s) throws Exception {
        BattleField b = s.game.player.battle;
        Combatant[] units = (Combatant[]) GameSession.get(b, "units");
        for (int i = 1; i < units.length; i++) {
            if (units[i] != null && units[i].state[1] == 1) {
                units[i].state[26] = 100;
                units[i].state[30] = units[i].state[9];
            }
        }
        for (int i = 0; i < 400 && s.screen() == 19; i++) {
            if (b.pendingChoice > 0 && b.frameCounter > 40) {
                s.key(Canvas.KEY_NUM5);
            }
            s.tick();
        }
        s.until(14, 1);
        s.tick(90);
        s.key(Canvas.KEY_NUM0);
    }

    /** Frames of the game loop without the paints (a long wait on the map). */
    static void idle(GameSession s, int frames) throws Exception {
        Method tick = FrameCanvas.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        for (int i = 0; i < frames; i++) {
            tick.invoke(s.frame);
        }
    }

    /** A new game on scene 75 with the scene's opening script read through. */
    static GameSession newGame() throws Exception {
        GameSession s = GameSession.newGame();
        closeDialogs(s);
        return s;
    }
}
