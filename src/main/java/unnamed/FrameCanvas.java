package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas the game runs on after the splash. Its thread advances the game about 20 times a
 * second while it is shown (battle time counts 1200 frames a minute) and repaints; paint hands
 * its Graphics to UiRenderer and draws the current screen. Keys become onKey's logical codes: 0-9
 * the digits, 10 '*', 11 '#', 12-15 left/right/up/down, 16 fire, 17 and 19 the left and right
 * soft keys. update, onKey and render run under the game's lock, one at a time.
 */
final class FrameCanvas extends Canvas implements Runnable {
    /**
     * 50 ms gives 20 frames a second. A frame that overruns is not made up, so game time runs
     * slower than the clock.
     */
    private static final int FRAME_MS = 50;
    // A press adds TAP to its direction's double-tap counter, which falls by 1 a frame: a second
    // press within 10 frames lifts it over GameData.doubleTapThreshold (30), which battle takes
    // as a double tap (up: jump up; left/right: roll) and then clears.
    private static final int TAP = 20;
    private final GTS midlet;
    private final GameCanvas game;
    /**
     * volatile so that stop, called from another thread, is seen by the run loop.
     */
    private volatile boolean running;

    FrameCanvas(GTS midlet, GameCanvas game) {
        this.midlet = midlet;
        this.game = game;
        setFullScreenMode(true);
    }

    public final void start() {
        running = true;
        new Thread(this).start();
    }

    public final void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            // While another screen is shown no tick runs, so game time and the tap counters stand
            // still.
            if (isShown()) {
                tick();
            }
            long spent = System.currentTimeMillis() - start;
            try {
                // The loop sleeps at least 1 ms even after a slow frame, so other threads still
                // get to run.
                Thread.sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
            } catch (InterruptedException e) {}
        }
    }

    private void tick() {
        int action;
        // This uses the same lock as paint and the key handlers, so update never sees a
        // half-handled key.
        synchronized (game) {
            game.update();
            // screenTicks is also the animation clock (UiRenderer.drawFocusRect).
            GameData.screenTicks++;
            // The counters stop at 0. A press adds 20, so a second press 5 frames later gives 15 +
            // 20 = 35, over the threshold of 30.
            if (GameData.upTaps > 0) {
                GameData.upTaps--;
            }
            if (GameData.leftTaps > 0) {
                GameData.leftTaps--;
            }
            if (GameData.rightTaps > 0) {
                GameData.rightTaps--;
            }
            // 1: the exit screen was confirmed; 2: the game-centre link was confirmed.
            action = GameData.pendingAppAction;
            // The action is cleared under the lock, so each confirmed action is carried out once.
            GameData.pendingAppAction = 0;
        }
        repaint();
        // This waits for paint to finish, so the next update cannot start before the frame is
        // drawn.
        serviceRepaints();
        // The midlet calls are made after the lock is released and the frame is painted.
        if (action == 1) {
            midlet.quit();
        } else if (action == 2) {
            midlet.openGameCentre();
        }
    }

    protected void paint(Graphics g) {
        synchronized (game) {
            UiRenderer.graphics = g;
            // The clip is reset to the whole canvas so that render can draw anywhere, whatever
            // clip the Graphics came with.
            g.setClip(0, 0, getWidth(), getHeight());
            game.render();
        }
    }

    protected void keyPressed(int keyCode) {
        int key = logicalKey(keyCode);
        if (key < 0) {
            return;
        }
        // The flags are set before onKey, which clears some of them (a jump drops fire and guard).
        synchronized (game) {
            hold(key, 1);
            game.onKey(key);
        }
    }

    /**
     * A release only clears the flag. onKey is not called, and hold adds 0 taps because state is
     * 0.
     */
    protected void keyReleased(int keyCode) {
        int key = logicalKey(keyCode);
        if (key >= 0) {
            synchronized (game) {
                hold(key, 0);
            }
        }
    }

    protected void hideNotify() {
        synchronized (game) {
            // The game is paused whenever the canvas is hidden, under the same lock as update.
            GameCanvas.pause();
        }
    }

    /**
     * Digits come before game actions, so 1/3/7/9/0 stay distinct from the directions their keys
     * may also map to; -1 for a key the game does not use.
     */
    private int logicalKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 10;
        }
        if (keyCode == KEY_POUND) {
            return 11;
        }
        // Soft key codes differ between devices, so they are compared against the codes stored in
        // GameData.
        if (keyCode == GameData.softKeyLeft) {
            return 17;
        }
        if (keyCode == GameData.softKeyRight) {
            return 19;
        }
        int action;
        // MIDP's getGameAction throws IllegalArgumentException for a code that is not a valid key;
        // such keys are ignored.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case LEFT:
                return 12;
            case RIGHT:
                return 13;
            case UP:
                return 14;
            case DOWN:
                return 15;
            case FIRE:
                return 16;
            default:
                return -1;
        }
    }

    /**
     * Sets (1) or clears (0) the held flag that battle and map movement poll for key; a press of up,
     * left or right also counts toward its double tap.
     */
    private static void hold(int key, int state) {
        switch (key) {
            case 5:
            case 16:
                GameData.fireHeld = state; // fire held
                break;
            case 0:
                GameData.guardHeld = state; // guard (0) held
                break;
            case 2:
            case 14:
                GameData.upHeld = state; // up held
                GameData.upTaps += TAP * state;
                break;
            case 8:
            case 15:
                GameData.downHeld = state; // down held
                break;
            case 4:
            case 12:
                GameData.leftHeld = state; // left held
                GameData.leftTaps += TAP * state;
                break;
            case 6:
            case 13:
                GameData.rightHeld = state; // right held
                GameData.rightTaps += TAP * state;
                break;
            default:
                break;
        }
    }
}
