package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class BattleKeysTest {
    private GameSession s;
    private Combatant hero;

    /** Frames until the hero stands again (idle, on the ground). */
    private void idle() throws Exception {
        // Capped at 80 frames, so a hero that never settles fails the assert instead of hanging.
        for (int i = 0; i < 80 && (hero.state[2] != 0 || hero.state[21] != 0); i++) {
            s.tick();
        }
        assertEquals(0, hero.state[2]);
    }

    private void tap(int key) {
        s.press(key);
        s.release(key);
    }

    @Test
    public void theHeroFightsAsTheKeysSay() throws Exception {
        s = GameSession.newGame();
        s.spar();
        // A fixed seed makes the villager's moves and the hits repeatable.
        GameSession.seed(1);
        // The tutorial hints would otherwise hold the battle.
        s.skipHints();
        BattleField b = s.game.player.battle;
        hero = b.hero;
        int[] skills = hero.skillIds; // animations: 1-3 combo, 6 and 7 specials, 8 hidden weapon, 9 air

        // The keys that act over frames first, while the villager is still far off.
        // Held 4 (or 6) walks; tapped twice, 4 and 6 roll.
        int x = hero.state[7];
        s.press(Canvas.KEY_NUM4);
        // state[2] 1 is the walk, state[3] 2 faces left.
        s.tick(2);
        assertEquals(1, hero.state[2]);
        assertEquals(2, hero.state[3]);
        assertTrue(hero.state[7] < x);
        s.release(Canvas.KEY_NUM4);
        s.tick();
        assertEquals(0, hero.state[2]);
        // 4 rolls facing 2, 6 rolls facing 3.
        roll(Canvas.KEY_NUM4, 2);
        roll(Canvas.KEY_NUM6, 3);

        // 0 held guards; fire held runs the combo through its three strikes.
        s.press(Canvas.KEY_NUM0);
        s.tick(3);
        assertEquals(7, hero.state[2]);
        s.release(Canvas.KEY_NUM0);
        idle();
        s.press(Canvas.KEY_NUM5);
        s.tick();
        // The first combo strike starts on the first frame.
        assertEquals(skills[1], hero.state[2]);
        // Capped at 30 frames to reach the third strike.
        for (int i = 0; i < 30 && hero.state[2] != skills[3]; i++) {
            s.tick();
        }
        assertEquals(skills[3], hero.state[2]);
        s.release(Canvas.KEY_NUM5);
        idle();

        // 2 tapped twice jumps straight up; fire in the air strikes from there for 5 MP.
        s.tick(10);
        x = hero.state[7];
        int mp = hero.state[11];
        s.key(Canvas.KEY_NUM2);
        s.key(Canvas.KEY_NUM2);
        assertEquals(6, hero.state[2]);
        s.press(Canvas.KEY_NUM5);
        s.tick();
        s.release(Canvas.KEY_NUM5);
        assertEquals(skills[9], hero.state[2]);
        // Straight up: x is unchanged.
        assertEquals(x, hero.state[7]);
        assertEquals(mp - 5, hero.state[11]);
        idle();

        // The keys that act at once: 1 and 3 jump left and right.
        tap(Canvas.KEY_NUM1);
        assertEquals(6, hero.state[2]);
        assertEquals(2, hero.state[3]);
        x = hero.state[7];
        s.tick(4);
        // state[22] rises after the sideways jump.
        assertTrue(hero.state[22] > 0);
        assertTrue(hero.state[7] < x);
        idle();
        tap(Canvas.KEY_NUM3);
        assertEquals(3, hero.state[3]);
        x = hero.state[7];
        s.tick(4);
        assertTrue(hero.state[7] > x);
        idle();

        // 7 and 9 cast the specials for 10 MP each.
        cast(Canvas.KEY_NUM7, skills[6], 10);
        idle();
        cast(Canvas.KEY_NUM9, skills[7], 10);
        idle();

        // # throws a flying stone (item 5) for 5 MP; with none in the bag it is refused.
        refused(Canvas.KEY_POUND, GameData.noHiddenWeaponText);
        // Exactly one stone, so the throw leaves none.
        hero.bag.addItem(5, 1);
        cast(Canvas.KEY_POUND, skills[8], 5);
        assertEquals(0, hero.bag.countItem(5));
        int[] stone = null;
        ProjectilePool pool = (ProjectilePool) GameSession.get(b, "projectiles");
        // Slot 0 of the pool is skipped; the stone is the entry of kind 4.
        for (int i = 0; i < 20 && stone == null; i++) {
            s.tick();
            for (int n = 1; n < pool.slots[0].length; n++) {
                if (pool.slots[0][n][0] == 4) {
                    stone = pool.slots[0][n];
                }
            }
        }
        x = stone[1];
        s.tick();
        // The stone moves 15 a frame toward the hero's facing (3 right, else left).
        assertEquals(x + (hero.state[4] == 3 ? 15 : -15), stone[1]);
        idle();

        // Out of MP, a special is refused.
        for (int i = 0; i < 20 && hero.state[11] >= 10; i++) {
            tap(Canvas.KEY_NUM7);
            idle();
        }
        refused(Canvas.KEY_NUM7, GameData.notEnoughMpText);
    }

    /** Tapped twice (10 frames after the last move), key rolls the hero facing that way. */
    private void roll(int key, int facing) throws Exception {
        // 10 frames first, so the double tap is not paired with an earlier key.
        s.tick(10);
        s.key(key);
        s.key(key);
        assertEquals(5, hero.state[2]);
        assertEquals(facing, hero.state[3]);
        idle();
    }

    /** A tap of key starts the animation and spends cost MP. */
    private void cast(int key, int animation, int cost) {
        int mp = hero.state[11];
        tap(key);
        assertEquals(animation, hero.state[2]);
        assertEquals(mp - cost, hero.state[11]);
    }

    /** A tap of key shows message, and the hero stands, his MP spared. */
    private void refused(int key, String message) throws Exception {
        int mp = hero.state[11];
        // Cleared so a message left from before cannot pass the assert.
        GameSession.clearMessage();
        tap(key);
        assertEquals(message, GameSession.message());
        assertEquals(0, hero.state[2]);
        assertEquals(mp, hero.state[11]);
    }
}
