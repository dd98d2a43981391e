package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp shows the splash (GameCanvas(MIDlet)), whose thread calls initGame and
 * showGame when it ends; the game itself then runs on a FrameCanvas.
 */
public final class GTS extends MIDlet {
    /**
     * The JAD property (or, without one, the system property) that holds the game-centre address
     * screen 36 opens.
     */
    public static final String LINK_PROPERTY = "GTS-GameCentre-URL";
    /**
     * The settings of the SMS purchases: the fixed SMS text (billing mode 1) and the number
     * purchases are sent to.
     */
    static final String BODY_PROPERTY = "GTS-Sms-Body";
    static final String ADDRESS_PROPERTY = "GTS-Sms-Address";
    private GameCanvas game;
    private FrameCanvas frame;
    private boolean started;

    protected void startApp() {
        // startApp runs again after every pauseApp; the flag keeps the splash from being built a
        // second time.
        if (started) {
            // Resumed after pauseApp: the game, once it runs, comes back on screen.
            if (frame != null) {
                showGame();
            }
            return;
        }
        started = true;
        new GameCanvas(this).start();
    }

    protected void pauseApp() {
        // Before initGame has built the frame there is no game to pause.
        if (frame != null) {
            GameCanvas.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (frame != null) {
            frame.stop();
            GameCanvas.pause();
        }
    }

    /**
     * Creates the game and the canvas that runs it. Resources can only be read once the splash has
     * marked the start.
     */
    public void initGame() {
        game = new GameCanvas();
        game.loadResources();
        frame = new FrameCanvas(this, game);
        // The facade to the online platform, which returns to the frame and hands its results to
        // the game under the game's lock; the game's calls go through the billing's sender.
        SmsSender.sender = new GameFacade(this, Display.getDisplay(this), frame, new PlatformListener(game),
                frame.getWidth(), frame.getHeight(), 10, 50, 0, 0, "\u793e\u533a");
        // The pair is {body, address}; either is null when neither the JAD nor a system property
        // sets it.
        GameData.smsConfig = new String[]{setting(BODY_PROPERTY), setting(ADDRESS_PROPERTY)};
        // Started last, so the frame's first steps find the sender and the SMS settings in place.
        frame.start();
    }

    public void showGame() {
        Display.getDisplay(this).setCurrent(frame);
    }

    final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * The JAD property key or, without one, the system property of that name.
     */
    private String setting(String key) {
        String value = getAppProperty(key);
        // A JAD value wins even when it is empty; only a missing one falls back to the system
        // property.
        return value != null ? value : System.getProperty(key);
    }

    /**
     * Asks the platform to open the game centre at the address the settings give; with none set,
     * there is nothing to open.
     */
    final void openGameCentre() {
        String url = setting(LINK_PROPERTY);
        if (url == null || url.length() == 0) {
            return;
        }
        try {
            if (platformRequest(url)) {
                // The platform must close the MIDlet before it can open the address.
                quit();
            }
        } catch (Exception e) {
            // An address the platform cannot handle leaves the game running.
            e.printStackTrace();
        }
    }
}
