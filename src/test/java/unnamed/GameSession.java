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
 * (its thread is stopped, so every frame is the test's). Use from a test run by EmulatorRunner.
 */
final class GameSession {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    final GTS midlet;
    final GameCanvas game;
    final FrameCanvas frame;
    private final javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);

    private GameSession() throws Exception {
        passCheck();
        deleteStores();
        midlet = new GTS();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.initGame();
        frame = (FrameCanvas) get(midlet, "frame");
        frame.stop();
        game = (GameCanvas) get(midlet, "game");
    }

    /** A game at its logo screen (1), as loadResources leaves it. */
    static GameSession start() throws Exception {
        return new GameSession();
    }

    /** A game on the map of scene 75 after a new game with the name "abc". */
    static GameSession newGame() throws Exception {
        GameSession s = start();
        s.toMainMenu();
        s.key(Canvas.KEY_NUM5);
        s.until(21, 200);
        s.key(Canvas.KEY_NUM5); // the first character of page 1
        s.typeName();
        s.until(32, 10);
        s.key(RIGHT_SOFT);
        s.until(18, 200);
        return s;
    }

    /** From the logo, through the sound prompt (left soft key: sound on), to the main menu. */
    void toMainMenu() throws Exception {
        until(0, 200);
        key(LEFT_SOFT);
        until(2, 10);
    }

    private void typeName() throws Exception {
        // Up to the tab row (prev, next, backspace, OK), right to OK, and fire finishes the name.
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM5);
    }

    int screen() {
        return game.screenState;
    }

    /** One frame of the FrameCanvas loop: its tick, then the paint its repaint asks for. */
    void tick() throws Exception {
        Method tick = FrameCanvas.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        tick.invoke(frame);
        paint();
    }

    void tick(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            tick();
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

    /** Draws one frame into an off-screen image, as the display would. */
    void paint() {
        frame.paint(screen.getGraphics());
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The state a finished splash leaves: started, 2048 ms shown, 20 decoded strings. */
    private static void passCheck() throws Exception {
        long elapsed = 2048;
        setStatic("startedFlag", Integer.valueOf(1));
        setStatic("elapsedTime", Long.valueOf(elapsed));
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
            Field seed = GameCanvas.class.getDeclaredField("seedConst" + i);
            seed.setAccessible(true);
            if (seed.getType() == int.class) {
                seed.setInt(null, (int) value);
            } else {
                seed.setLong(null, value);
            }
        }
        setStatic("obfuscatedStrings", strings);
    }

    private static void deleteStores() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                // The game leaves the stores it saves to open (saveGame never closes them), as a
                // MIDlet may until it ends: close them as its end would, then delete.
                RecordStore.openRecordStore(names[i], false).closeRecordStore();
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
                throw new IllegalStateException(e.toString());
            }
        }
    }

    /**
     * Holds a direction (Canvas.UP, DOWN, LEFT or RIGHT) on the map until the hero stands on tile
     * (col, row), at most 300 frames, then lets go. A dialog that opens on the way (the scene's
     * random events) is read through first.
     */
    void walkTo(int action, int col, int row) throws Exception {
        int key = frame.getKeyCode(action);
        int[] at = game.player.hero.stats;
        press(key);
        for (int i = 0; i < 300 && (at[1] != col || at[2] != row); i++) {
            if (game.player.dialog.pendingCount > 0) {
                release(key);
                talkThrough();
                press(key);
            }
            tick();
        }
        release(key);
        tick();
        if (at[1] != col || at[2] != row) {
            throw new AssertionError("hero at " + at[1] + "," + at[2] + ", expected " + col + "," + row);
        }
    }

    /**
     * Fire on each line of the open map dialog (a menu takes its first choice) until it closes or
     * the game leaves the map (a script's battle, shop or mini-game).
     */
    void talkThrough() throws Exception {
        for (int i = 0; i < 20 && screen() == 18 && game.player.dialog.pendingCount > 0; i++) {
            key(Canvas.KEY_NUM5);
            tick(2);
        }
    }

    private GameSession(boolean keepStores) throws Exception {
        passCheck();
        midlet = new GTS();
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.initGame();
        frame = (FrameCanvas) get(midlet, "frame");
        frame.stop();
        game = (GameCanvas) get(midlet, "game");
    }

    /**
     * The phone started again: a game at its logo screen over the record stores the last one left
     * (the stores it left open are closed, as the MIDlet's end closes them).
     */
    static GameSession restart() throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.openRecordStore(names[i], false).closeRecordStore();
        }
        return new GameSession(true);
    }

    /** The game's random draws (UiRenderer's Random) from seed, so a run repeats itself. */
    static void seed(long seed) throws Exception {
        Field f = UiRenderer.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new java.util.Random(seed));
    }

    /**
     * Walks the hero to tile (col, row): across, then up or down, on a path the caller knows is
     * free. A script that stops the walk on the way (the scene's random event) is talked through
     * and the walk goes on.
     */
    void goTo(int col, int row) throws Exception {
        int[] at = game.player.hero.stats;
        for (int i = 0; i < 5 && (at[1] != col || at[2] != row); i++) {
            talkThrough();
            hold(at[1] > col ? Canvas.LEFT : Canvas.RIGHT, 1, col);
            talkThrough();
            hold(at[2] > row ? Canvas.UP : Canvas.DOWN, 2, row);
        }
        talkThrough();
        if (at[1] != col || at[2] != row) {
            throw new AssertionError("hero at " + at[1] + "," + at[2] + ", expected " + col + "," + row);
        }
    }

    private void hold(int action, int axis, int target) throws Exception {
        int[] at = game.player.hero.stats;
        if (at[axis] == target) {
            return;
        }
        int key = frame.getKeyCode(action);
        press(key);
        for (int i = 0; i < 300 && at[axis] != target && game.player.dialog.pendingCount == 0; i++) {
            tick();
        }
        release(key);
        tick();
    }

    /** The text of the last message UiRenderer.setMessage showed. */
    static String message() throws Exception {
        Field f = UiRenderer.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(null);
    }
}
