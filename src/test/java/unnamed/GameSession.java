package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * A game started as GTS starts it, behind the integrity check: the test, not the product, sets the
 * check's private state in GameCanvas (startedFlag, elapsedTime, obfuscatedStrings and the seed
 * constants the check compares them with) as a finished splash would leave it. Then GTS.initGame
 * creates the game and its FrameCanvas; the test drives that canvas's frames and keys itself
 * (its thread is stopped, so every frame is the test's), and plays as a player would: walks, talk,
 * menus and battles. The battle's AI and the map's wandering use UiRenderer's random numbers; seed
 * makes a test's run repeatable. Use from a test run by EmulatorRunner.
 */
final class GameSession {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    private static final int FIRE = Canvas.KEY_NUM5;
    final GTS midlet;
    final GameCanvas game;
    final FrameCanvas frame;
    private final javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);

    /** A game at its logo screen (1), as loadResources leaves it, over no record stores or the last game's. */
    private GameSession(boolean keepStores) throws Exception {
        String[] names = keepStores ? null : RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
        passCheck();
        midlet = new GTS();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.initGame();
        frame = (FrameCanvas) get(midlet, "frame");
        frame.stop();
        game = (GameCanvas) get(midlet, "game");
    }

    /** A game at its logo screen (1), no record stores left. */
    static GameSession start() throws Exception {
        return new GameSession(false);
    }

    /** The phone started again: a game at its logo screen over the record stores the last one left. */
    static GameSession restart() throws Exception {
        return new GameSession(true);
    }

    /** From the logo, through the sound prompt (left soft key: sound on), to the main menu at item. */
    GameSession toMenu(int item) throws Exception {
        until(0, 200);
        key(LEFT_SOFT);
        until(2, 10);
        for (int i = 0; i < item; i++) {
            key(Canvas.KEY_NUM6);
        }
        return this;
    }

    /** A new game at its name entry (21). */
    static GameSession nameEntry() throws Exception {
        GameSession s = start().toMenu(0);
        s.key(FIRE);
        s.until(21, 200);
        return s;
    }

    /** A new game at its stat roll (32), its name the first character of page 1. */
    static GameSession statRoll() throws Exception {
        GameSession s = nameEntry();
        s.key(FIRE);
        // Up to the tab row (prev, next, backspace, OK), right to OK, and fire finishes the name.
        s.key(Canvas.KEY_NUM2);
        s.key(Canvas.KEY_NUM6);
        s.key(Canvas.KEY_NUM6);
        s.key(Canvas.KEY_NUM6);
        s.key(FIRE);
        s.until(32, 10);
        return s;
    }

    /** A new game on the map of scene 75, its opening script (60) about to run. */
    static GameSession newGame() throws Exception {
        GameSession s = statRoll();
        s.key(RIGHT_SOFT);
        s.until(18, 200);
        return s;
    }

    /** A new game on the map of scene 75 with its opening script read through. */
    static GameSession onMap() throws Exception {
        GameSession s = newGame();
        s.talkThrough();
        return s;
    }

    /** As onMap, with the random draws from seed from before the opening script is read. */
    static GameSession onMap(long seed) throws Exception {
        GameSession s = newGame();
        seed(seed);
        s.talkThrough();
        return s;
    }

    int screen() {
        return game.screenState;
    }

    /** One frame of the FrameCanvas loop: its tick, then the paint its repaint asks for. */
    void tick() throws Exception {
        idle(1);
        frame.paint(screen.getGraphics());
    }

    /**
     * Renders a whole-screen frame through g, into a frame of its own (g's from frameGraphics), under
     * the game's lock as FrameCanvas.paint draws: a paint the emulator asks for meanwhile would put
     * its own Graphics in UiRenderer.graphics.
     */
    void render(javax.microedition.lcdui.Graphics g) {
        synchronized (game) {
            UiRenderer.graphics = g;
            game.render();
        }
    }

    static java.awt.Graphics2D frameGraphics() {
        java.awt.Graphics2D g = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics();
        g.setClip(0, 0, 240, 320); // J2SEDisplayGraphics keeps this clip and sets it on setClip
        return g;
    }

    void tick(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            tick();
        }
    }

    /** Frames of the game loop without the paints (a long wait). */
    void idle(int frames) throws Exception {
        Method tick = FrameCanvas.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        for (int i = 0; i < frames; i++) {
            tick.invoke(frame);
        }
    }

    /** Frames until the game shows screen, at most max of them. */
    void until(int screen, int max) throws Exception {
        for (int i = 0; i < max && screen() != screen; i++) {
            tick();
        }
        if (screen() != screen) {
            throw new AssertionError("screen " + screen() + ", expected " + screen);
        }
    }

    void press(int keyCode) {
        frame.keyPressed(keyCode);
    }

    void release(int keyCode) {
        frame.keyReleased(keyCode);
    }

    /** A press and release, then one frame. */
    void key(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
        tick();
    }

    /**
     * Walks the hero to tile (col, row): across, then up or down, holding each direction until the
     * hero is in line, stands still for 20 frames (blocked), or the scene or screen changes (a warp,
     * a gate, a battle). A dialog open before or on the way (the scene's random event) is read
     * through and the walk goes on.
     */
    void walk(int col, int row) throws Exception {
        MapScene m = game.player;
        int scene = m.sceneId;
        talkThrough();
        hold(m.hero.stats[1] > col ? Canvas.LEFT : Canvas.RIGHT, 1, col);
        if (m.sceneId == scene && screen() == 18) {
            hold(m.hero.stats[2] > row ? Canvas.UP : Canvas.DOWN, 2, row);
        }
    }

    private void hold(int action, int axis, int target) throws Exception {
        MapScene m = game.player;
        int[] at = m.hero.stats;
        if (at[axis] == target) {
            return;
        }
        int scene = m.sceneId;
        int key = frame.getKeyCode(action);
        press(key);
        for (int still = 0; still < 20 && screen() == 18 && m.sceneId == scene && at[axis] != target; ) {
            if (m.dialog.pendingCount > 0) {
                release(key);
                talkThrough();
                press(key);
            }
            int x = at[11];
            int y = at[12];
            tick();
            still = x == at[11] && y == at[12] ? still + 1 : 0;
        }
        release(key);
        tick();
    }

    /** Holds a direction into an event cell or trigger until its script, screen or scene opens. */
    void bump(int action) throws Exception {
        int scene = game.player.sceneId;
        int key = frame.getKeyCode(action);
        press(key);
        for (int i = 0; i < 30 && screen() == 18 && game.player.sceneId == scene
                && game.player.dialog.pendingCount == 0; i++) {
            tick();
        }
        release(key);
        tick();
    }

    /**
     * Fire (and two frames) until the script moves past the line shown or the map gives way: a
     * line's page turns on the first fire once it is fully written.
     */
    void say() throws Exception {
        DialogManager d = game.player.dialog;
        int left = d.pendingCount;
        for (int i = 0; i < 100 && d.pendingCount == left && screen() == 18; i++) {
            key(FIRE);
            tick(2);
        }
    }

    /**
     * Reads each line of the open map dialog (a menu takes its first choice) until it closes or the
     * game leaves the map (a script's battle, shop or mini-game).
     */
    void talkThrough() throws Exception {
        for (int i = 0; i < 30 && screen() == 18 && game.player.dialog.pendingCount > 0; i++) {
            say();
        }
    }

    /** Any open dialog read through, fire beside an NPC, then its first line read: its menu (or next line) is up. */
    void talk() throws Exception {
        talkThrough();
        key(FIRE);
        say();
    }

    /** Talks to the NPC beside the hero and takes choice of its menu. */
    void talk(int choice) throws Exception {
        talk();
        choose(choice);
    }

    /** On an open menu: down to the choice, then fire. */
    void choose(int choice) throws Exception {
        for (int i = 0; i < choice; i++) {
            key(frame.getKeyCode(Canvas.DOWN));
        }
        key(FIRE);
    }

    /** From the map of scene 75: to the villager (type 7 at 2,5), its talk menu and the spar (a duel). */
    void spar() throws Exception {
        walk(3, 5);
        talk(1);
        say();
        until(19, 10);
    }

    /** Closes the tutorial hints of a battle, one a fire press once the battle has run 40 frames. */
    void skipHints() throws Exception {
        BattleField battle = game.player.battle;
        for (int i = 0; i < 45 && battle.frameCounter <= 40; i++) {
            tick();
        }
        for (int i = 0; i < 5 && battle.pendingHint > 0; i++) {
            key(FIRE);
        }
    }

    /**
     * Ends the running battle as won: every foe is set burning for its whole HP (the battle's own
     * damage over time kills it), the tutorial hints are answered, then the result is left.
     */
    void winBattle() throws Exception {
        BattleField b = game.player.battle;
        Combatant[] units = units(b);
        for (int i = 1; i < units.length; i++) {
            if (units[i] != null && units[i].state[1] == 1) {
                units[i].state[26] = 100;
                units[i].state[30] = units[i].state[9];
            }
        }
        for (int i = 0; i < 400 && screen() == 19; i++) {
            if (b.pendingHint > 0 && b.frameCounter > 40) {
                key(FIRE);
            }
            tick();
        }
        until(14, 1);
        leaveResult();
    }

    /** From the battle result (14): key 0, once the result has shown its 90 frames. */
    void leaveResult() throws Exception {
        tick(90);
        key(Canvas.KEY_NUM0);
    }

    static Combatant[] units(BattleField battle) throws Exception {
        return (Combatant[]) get(battle, "units");
    }

    static Object get(Object owner, String name) throws Exception {
        return get(owner.getClass(), owner, name);
    }

    /** Field name of type (static where owner is null), private or not. */
    static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** The game's random draws (UiRenderer's Random) from seed, so a run repeats itself. */
    static void seed(long seed) throws Exception {
        set(UiRenderer.class, null, "random", new java.util.Random(seed));
    }

    /** The text of the last message UiRenderer.setMessage showed. */
    static String message() throws Exception {
        return (String) get(UiRenderer.class, null, "message");
    }

    /** Clears the last message, so a test sees whether a new one comes. */
    static void clearMessage() throws Exception {
        set(UiRenderer.class, null, "message", null);
    }

    /** The state a finished splash leaves: started, 2048 ms shown, 20 decoded strings. */
    private static void passCheck() throws Exception {
        long elapsed = 2048;
        set(GameCanvas.class, null, "startedFlag", Integer.valueOf(1));
        set(GameCanvas.class, null, "elapsedTime", Long.valueOf(elapsed));
        String[] strings = new String[20];
        Method hash = GameCanvas.class.getDeclaredMethod("hashString", String.class);
        hash.setAccessible(true);
        for (int i = 0; i < strings.length; i++) {
            long value;
            int n = 0;
            do {
                // An int seed can only match a difference in int range.
                strings[i] = "s" + i + "." + n++;
                value = ((Integer) hash.invoke(null, strings[i])).intValue() - elapsed;
            } while (value < Integer.MIN_VALUE);
            String seed = "seedConst" + i;
            boolean isInt = GameCanvas.class.getDeclaredField(seed).getType() == int.class;
            set(GameCanvas.class, null, seed, isInt ? (Object) Integer.valueOf((int) value) : Long.valueOf(value));
        }
        set(GameCanvas.class, null, "obfuscatedStrings", strings);
    }
}
