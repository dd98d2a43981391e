package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The online platform's controller: it holds the display, the settings the server sends (the
 * session's _uid, _sid and _a8 among them), the platform's canvas (its state and screen in one)
 * and the handler of requests and replies. openPage opens the platform on a page; submitScore sends
 * a score in the background; the player's way out, and a data result while the pages are open,
 * return the display to the game's screen (savedScreen, else prev).
 */
public final class GameView {
    /**
     * True while the platform's pages are open: replies and errors are then shown on its canvas.
     * Otherwise a job runs unseen, and an error or a result ends it.
     */
    public static boolean networkEnabled;
    public Display display;
    public Displayable savedScreen;
    public Hashtable settings;
    private Displayable prev;
    private ResponseHandler handler;
    private GameState state;

    /**
     * width and height are the canvas's, count the rows a page shows at once, tick the ms between
     * progress ticks; the progress bar is barWidth wide at barY, in barColor; title heads pages
     * that give none.
     */
    public GameView(MIDlet midlet, Display display, Displayable prev, GameListener listener, int width, int height,
            int count, int tick, int barY, int barWidth, int barColor, String title) {
        this.display = display;
        this.prev = prev;
        this.settings = new Hashtable();
        String address = midlet.getAppProperty(ServerConfig.PROPERTY);
        // The JAD property comes first, then the system property; the address can stay null.
        ServerConfig.serverAddress = address != null ? address : System.getProperty(ServerConfig.PROPERTY);
        this.handler = new ResponseHandler(this);
        this.handler.listener = listener;
        this.state = new GameState(this, this.handler, width, height, count, tick, barY, barWidth, barColor, title);
    }

    public final GameState getState() {
        return state;
    }

    public final GameScreen getGameScreen() {
        return state;
    }

    /**
     * Opens the platform's canvas in the given mode and asks for page id; the screen the game
     * showed is kept to come back to.
     */
    public final void openPage(int mode, int id) {
        Displayable shown = display.getCurrent();
        // Reopening from the platform's own canvas keeps the earlier savedScreen, so back() still
        // returns to the game.
        if (shown != state) {
            // When nothing is shown yet, prev is the screen to come back to.
            savedScreen = shown != null ? shown : prev;
        }
        // Set before the request, so its reply and any error show on the canvas.
        networkEnabled = true;
        state.setMode(mode);
        handler.connect();
        handler.request(id);
    }

    public final void submitScore(int score, String oppUin, int oppScore, int winner, String dataKey, String dataValue,
            String extInfo) {
        // The display and networkEnabled are not touched, so the score is sent unseen unless the
        // pages are already open.
        handler.connect();
        handler.submitScore(score, oppUin, oppScore, winner, dataKey, dataValue, extInfo);
    }

    public final Entity[] getItems() {
        return handler.getRankEntries();
    }

    /**
     * Forgets the session and the page.
     */
    public final void reset() {
        settings.clear();
        // clear keeps the title and the pending request; only refresh drops them.
        state.clear();
    }

    /**
     * The player leaves the platform: the request in flight is dropped and the game's screen comes
     * back.
     */
    final void back() {
        // The request in flight is dropped before the canvas closes.
        handler.disconnect();
        state.setMode(0);
        // Uses the same fallback to prev as openPage.
        display.setCurrent(savedScreen != null ? savedScreen : prev);
    }
}
