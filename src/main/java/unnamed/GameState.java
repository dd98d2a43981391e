package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The platform's canvas with its state: the page (GameScreen), the progress bar while a request
 * runs, an error box, and the mode: 0 closed, 1 the pages, 5 refused (after a payment check
 * failed, the next key leaves). Its timer ticks the handler's progress and timeout. Fire follows
 * a link; the right soft key drops the page request in flight, or else takes the player back to
 * the game.
 */
final class GameState extends GameScreen {
    /**
     * The pictures of the reply being shown, in the order its image rows came.
     */
    static Vector images = new Vector();
    /**
     * True while the canvas is on the display.
     */
    boolean onScreen;
    ResponseHandler connection;
    int mode;
    private GameView app;
    String error;
    private int barY;
    private int barWidth;
    private int barColor;

    GameState(GameView app, ResponseHandler connection, int width, int height, int count, int tick, int barY,
            int barWidth, int barColor, String title) {
        super(width, height, count, title);
        this.app = app;
        this.connection = connection;
        this.barY = barY;
        this.barWidth = barWidth;
        this.barColor = barColor;
        // The timer's thread runs from construction whether or not the canvas is shown; only the
        // repaint waits for isShown.
        new Timer().schedule(new TimerTask() {
            public void run() {
                try {
                    GameState.this.connection.tick();
                    if (isShown()) {
                        repaint();
                    }
                } catch (Exception e) {
                    // A failed tick is tried again at the next one.
                }
            }
        }, tick, tick);
    }

    final void setMode(int mode) {
        this.mode = mode;
        // Mode 0 leaves the display alone; back() sets it to the game's screen itself.
        if (mode != 0 && app.display.getCurrent() != this) {
            app.display.setCurrent(this);
        }
        repaint();
    }

    final void showError(String message) {
        error = message;
        repaint();
    }

    /**
     * A job has come back: nothing is pending any more.
     */
    final void update() {
        pendingRequest = null;
        repaint();
    }

    protected void showNotify() {
        onScreen = true;
    }

    protected void hideNotify() {
        onScreen = false;
        // Once the canvas leaves the display, replies are no longer shown on it and a job runs
        // unseen.
        GameView.networkEnabled = false;
    }

    protected void keyPressed(int keyCode) {
        // With an error box open, the first key only closes it; in mode 5 that key also leaves the
        // platform.
        if (error != null) {
            error = null;
            if (mode == 5) {
                app.back();
            }
            repaint();
            return;
        }
        if (keyCode == -7) {
            // The first press drops the request and keeps the player on the page; a second press
            // leaves.
            if (pendingRequest != null) {
                connection.abort();
                pendingRequest = null;
                hideMessage();
                return;
            }
            app.back();
            return;
        }
        int action = getGameAction(keyCode);
        if (action == Canvas.UP) {
            move(-1);
        } else if (action == Canvas.DOWN) {
            move(1);
        } else if (action == Canvas.FIRE && selected >= 0 && selected < pageRows.size()) {
            Hashtable row = (Hashtable) pageRows.elementAt(selected);
            Request request = new Request();
            request.url = ResponseHandler.getString(row, "href");
            request.setCache(ResponseHandler.getString(row, "cache"));
            // Kept so the right soft key can abort the request; update() clears it when the job
            // comes back.
            pendingRequest = request;
            connection.send(request, parseParams(ResponseHandler.getString(row, "addField")));
            showMessage("\u6b63\u5728\u8fde\u63a5\u4e2d...\u8bf7\u7a0d\u540e!");
        }
    }

    protected void paint(Graphics g) {
        super.paint(g);
        // The bar is drawn only while the handler's state is 1.
        if (connection.state == 1) {
            int x = (width - barWidth) / 2;
            g.setColor(0xffffff);
            g.drawRect(x, barY, barWidth, 8);
            g.setColor(barColor);
            // progress runs 0..100: with barWidth 100 and progress 50, 49 px are filled inside the
            // frame.
            g.fillRect(x + 1, barY + 1, (barWidth - 1) * connection.progress / 100, 7);
        }
        if (error != null) {
            Font font = Font.getDefaultFont();
            // The box is one text line plus 6 px above and below, centred vertically.
            int h = font.getHeight() + 12;
            g.setColor(0x000000);
            g.fillRect(4, (height - h) / 2, width - 8, h);
            g.setColor(0xff6060);
            g.drawRect(4, (height - h) / 2, width - 9, h - 1);
            g.drawString(error, width / 2, (height - h) / 2 + 6, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
