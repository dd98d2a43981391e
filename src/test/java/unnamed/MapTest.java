package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Map play (screen 18) on the world of a new game: walking, cells, warps, NPCs, map screens. */
@RunWith(EmulatorRunner.class)
public class MapTest {
    /**
     * Scene and cell are compared as one string so a failure shows all three. The hero's column is
     * stats[1] and the row is stats[2].
     */
    private static void assertAt(MapScene m, int scene, int col, int row) {
        assertEquals(scene + " " + col + "," + row, m.sceneId + " " + m.hero.stats[1] + "," + m.hero.stats[2]);
    }

    @Test
    public void heldKeysWalkTheFourWaysUpToBlockedCells() throws Exception {
        GameSession s = GameSession.onMap();
        MapScene m = s.game.player;
        assertAt(m, 75, 5, 7);
        // West to the border (0,7 blocked), south to the border, east into the notice board at
        // (4,12), north into the tree at (3,10).
        s.walk(0, 7);
        // A walk toward a blocked cell stops on the last open cell before it, so (0,7) ends at
        // (1,7).
        assertAt(m, 75, 1, 7);
        s.walk(1, 13);
        assertAt(m, 75, 1, 12);
        s.walk(4, 12);
        assertAt(m, 75, 3, 12);
        s.walk(3, 10);
        assertAt(m, 75, 3, 11);
        // tileMap is indexed [row][col]. The hero's cell holds its stats[8], and the start cell
        // (5,7) goes back to 0 once left.
        assertEquals(m.hero.stats[8], m.tileMap[11][3]);
        assertEquals(0, m.tileMap[7][5]);
    }

    @Test
    public void aWarpCellChangesTheSceneAndItsWeather() throws Exception {
        GameSession s = GameSession.onMap();
        MapScene m = s.game.player;
        ParticleEmitter weather = s.game.weather;
        s.walk(11, 7);
        // The east warp lands on (1,6) of scene 76. Walking west to (0,6) there returns to (10,7)
        // of scene 75.
        assertAt(m, 76, 1, 6);
        // 城郊 is a rainy night: rain falls (particle mode 1).
        assertEquals(1, GameData.sceneDefs[76][9]);
        assertEquals(1, ((Integer) GameSession.get(weather, "mode")).intValue());
        s.tick(5);
        assertTrue(((int[][]) GameSession.get(weather, "particles"))[0][0] != 0);
        s.walk(0, 6);
        assertAt(m, 75, 10, 7);
        assertEquals(0, ((Integer) GameSession.get(weather, "mode")).intValue());
    }

    @Test
    public void npcsWalkAndAHostileOneChasesTheHeroIntoBattle() throws Exception {
        // A fixed seed makes the wandering and the chase repeat on every run.
        GameSession.seed(9);
        GameSession s = GameSession.onMap();
        MapScene m = s.game.player;
        s.walk(11, 7);
        // In 城郊 the guard (type 19) paces left and right, the bandit (type 16) wanders.
        Combatant guard = m.actors[m.findActorIndex(19)];
        Combatant bandit = m.actors[m.findActorIndex(16)];
        int guardX = guard.stats[11];
        // x and y are packed into one number so a move along either axis changes it. This holds
        // while y stays under 1000.
        int banditXY = bandit.stats[11] * 1000 + bandit.stats[12];
        s.tick(100);
        // The guard's y stays at 8 * 24 + 12 = 204: it only paces sideways.
        assertTrue(guard.stats[11] != guardX && guard.stats[12] == 8 * 24 + 12);
        assertTrue(bandit.stats[11] * 1000 + bandit.stats[12] != banditXY);
        s.walk(5, 6);
        s.until(19, 1200);
        // The bandit walked into the hero: a group fight against him and his follower.
        assertEquals(2, GameData.battleMode);
        assertEquals(16, m.battle.enemy.stats[0]);
        Combatant[] units = GameSession.units(m.battle);
        int foes = 0;
        for (int i = 1; i < units.length; i++) {
            // Index 0 is skipped. A unit counts as a foe when its state[1] is 1.
            foes += units[i] != null && units[i].state[1] == 1 ? 1 : 0;
        }
        assertEquals(2, foes);
    }

    @Test
    public void theRightSoftKeyShowsTheWorldMapUnlessADialogIsOpen() throws Exception {
        GameSession s = GameSession.newGame();
        assertTrue(s.game.player.dialog.pendingCount > 0);
        s.key(GameSession.RIGHT_SOFT);
        // While a dialog is pending the key does nothing and the screen stays at 18.
        assertEquals(18, s.screen());
        s.talkThrough();
        s.key(GameSession.RIGHT_SOFT);
        // Screen 20 is the world map; the same key toggles back to 18.
        assertEquals(20, s.screen());
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(18, s.screen());
    }
}
