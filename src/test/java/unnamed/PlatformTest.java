package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import platformserver.PlatformServer;

/**
 * The online platform's jobs as the game calls them (SmsSender.sender, which GTS.initGame makes),
 * in a game started behind the integrity check, against the stand-in server the test starts; the
 * platform's own jobs through the same facade; and the failures the client checks, which
 * ResponseHandler.showError shows on the platform's canvas, or ends unseen when no page is open.
 */
@RunWith(EmulatorRunner.class)
public class PlatformTest {
    /**
     * Fire and right are sent as number keys 5 and 6.
     */
    private static final int FIRE = Canvas.KEY_NUM5;
    private static final int RIGHT = Canvas.KEY_NUM6;
    private static final String SENDING = "\u6570\u636e\u53d1\u9001\u4e2d...";
    private static final String HOME = "\u793e\u533a\u9996\u9875";
    private static final String UPLOADED = "\u4e0a\u4f20\u6210\u529f! \u79ef\u5206";
    // A righteous (side 1) master of level 5: wins, losses, HP, MP, attack, defence, then the
    // fighter's looks, skills and AI.
    private static final String MASTER = "1|5|3|1|120|40|30|20|5|1|2|2|3|2|4|3|1|2|3|0|0|11|12|0|0|1";
    private PlatformServer server;
    private ReplyServer other;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes a free port. The second argument is the address its login moves the client
        // to; null moves nowhere.
        server = new PlatformServer(0, null);
        server.start();
        // The game reads the server address from this property when it starts, so the property is
        // set first.
        System.setProperty(ServerConfig.PROPERTY, server.address());
        // As at a start: no platform page open.
        GameView.networkEnabled = false;
    }

    @After
    public void stopServers() {
        server.stop();
        if (other != null) {
            other.stop();
        }
        // Cleared so later tests do not inherit this server.
        System.clearProperty(ServerConfig.PROPERTY);
    }

    @Test
    public void theMainMenuCommunityItemOpensTheHomePageAndComesBack() throws Exception {
        GameSession s = GameSession.start().toMenu(2);
        s.key(FIRE);
        GameState page = page(s, HOME);
        assertTrue(text(page).indexOf("\u60a8\u8fd8\u6ca1\u6709\u767b\u5f55") >= 0);
        // Progress 100 means the home page's request has finished.
        assertEquals(100, page.connection.progress);
        page.keyPressed(GameSession.RIGHT_SOFT);
        awaitShown(s);
        assertFalse(GameView.networkEnabled);
        s.key(RIGHT);
        assertEquals(2, s.screen());
        assertEquals(3, GameData.mainMenuIndex);
    }

    @Test
    public void theScoreRankingShowsTheTopListOn38AndFireTheMastersOn37() throws Exception {
        seed(50, MASTER);
        // Changing the first field to 2 puts this master on the 邪派 side.
        seed(37, "2" + MASTER.substring(1)); // a 邪派 master
        GameData.rankTicks = 90; // as a last visit to 37 leaves it
        GameSession s = GameSession.start().toMenu(3);
        synchronized (s.game) {
            // The list comes back under the game's lock: the game waits for it on 38.
            s.press(FIRE);
            assertEquals(38, s.screen());
            assertEquals(1, GameData.networkTicks);
        }
        awaitStatus(s, "排行榜已更新");
        awaitShown(s);
        assertEquals("50", GameData.leaderboardScores[0]);
        assertEquals("游客1", GameData.leaderboardNames[0]);
        // Fire opens 37 on the 邪派 list, its master and nine empty places, under the hint.
        s.key(FIRE);
        assertEquals(37, s.screen());
        // Opening 37 resets rankTicks to 1.
        assertEquals(1, GameData.rankTicks);
        assertEquals("游客2", GameData.rankEntries[0].name);
        assertEquals("", GameData.rankEntries[9].name);
        assertTrue(drawsLabel(s, "切换榜单", 2, 300)); // the soft keys
        s.key(GameSession.LEFT_SOFT); // 正派
        assertEquals(5, GameData.rankEntries[0].level);
        s.idle(90);
        s.key(FIRE);
        assertTrue(drawsLabel(s, "挑战", 22, 276)); // the detail box
        s.key(GameSession.LEFT_SOFT);
        assertEquals(37, s.screen());
        assertEquals("没有挑战书，请等明天再来！", GameSession.get(UiRenderer.class, null, "banner"));
        s.key(GameSession.RIGHT_SOFT);
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(2, s.screen());
    }

    /**
     * Whether a whole-screen frame draws the label at (x, y) in the soft-key labels' colour: the
     * frame's Graphics notes that string as it is drawn, whatever the fonts.
     */
    private static boolean drawsLabel(GameSession s, final String label, final int x, final int y) {
        final boolean[] drawn = new boolean[1];
        s.render(new J2SEDisplayGraphics(GameSession.frameGraphics(), null) {
            public void drawString(String text, int left, int top, int anchor) {
                // Only the RGB bits are compared. |= keeps a match once any call draws the label.
                drawn[0] |= text.equals(label) && left == x && top == y && (getColor() & 0xFFFFFF) == 0xEFC500;
                // The frame is still drawn normally, so the render is otherwise unchanged.
                super.drawString(text, left, top, anchor);
            }
        });
        return drawn[0];
    }

    @Test
    public void aSaveUploadsTheScoreAnd41ShowsTheAnswer() throws Exception {
        GameSession s = GameSession.onMap();
        // From the start cell (5,7), two steps west.
        s.walk(3, 7); // two steps left, next to the save point at (2, 8)
        s.key(FIRE);
        assertEquals(11, s.screen());
        s.key(FIRE);
        s.key(FIRE);
        assertEquals(40, s.screen());
        synchronized (s.game) {
            s.press(GameSession.LEFT_SOFT);
            assertEquals(41, s.screen());
            assertEquals(SENDING, GameData.networkStatusText);
        }
        // This session never logged in.
        awaitStatus(s, "\u8bf7\u5148\u767b\u5f55\u793e\u533a, \u518d\u4e0a\u4f20\u6210\u7ee9");
        s.key(GameSession.LEFT_SOFT);
        assertEquals(18, s.screen());
        // Leaving the home page returns to the map at 18.
        page(s, HOME).keyPressed(GameSession.RIGHT_SOFT);
        awaitShown(s);
        s.tick();
        assertEquals(18, s.screen());
    }

    @Test
    public void anUnlockedAchievementUploadsItsName() throws Exception {
        GameSession s = GameSession.onMap();
        login(s);
        s.key(GameSession.RIGHT_SOFT);
        // Twenty opened locks unlock the achievement. The finally resets the static count even if
        // the wait fails.
        GameData.locksOpened = 20;
        try {
            s.until(39, 100);
        } finally {
            GameData.locksOpened = 0;
        }
        s.key(GameSession.LEFT_SOFT);
        assertEquals(41, s.screen());
        // The status ends with the score and the rank.
        awaitStatus(s, UPLOADED + "100, \u6392\u540d\u7b2c1");
        String feed = get("invoke/getFeedInfo.m?_type=1");
        assertTrue(feed, feed.indexOf("dataValue=\u5c0f\u795e\u5077") >= 0);
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(18, s.screen());
    }

    @Test
    public void aBeatenMasterIsUploadedAndTheRankListsFill37() throws Exception {
        seed(50, MASTER);
        GameSession s = GameSession.onMap();
        login(s);
        s.key(GameSession.RIGHT_SOFT);
        // 42 follows a won challenge (MapScene, after ArenaMatch.finish(1)), which only 37 starts.
        GameData.opponentName = "\u6e38\u5ba21";
        s.game.screenState = 42;
        s.key(GameSession.LEFT_SOFT);
        assertEquals(37, s.screen());
        // Rank 2, since the seeded master scored 50 and this upload scores 0.
        awaitStatus(s, UPLOADED + "0, \u6392\u540d\u7b2c2");
        assertTrue(get("invoke/getFeedInfo.m?_type=255").indexOf("\u6253\u8d25\u6e38\u5ba21\u6210\u5c31") >= 0);
        RankEntry master = GameData.righteousRanking[0];
        assertEquals("\u6e38\u5ba21", master.name);
        assertEquals(50, master.score);
        assertEquals(5, master.level);
        assertEquals(120, master.hp);
        assertEquals(MASTER, master.statData);
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(2, s.screen());
    }

    @Test
    public void loginSettingsStartTheSessionAndMoveTheServer() throws Exception {
        PlatformServer moved = new PlatformServer(0, null);
        moved.start();
        try {
            server.stop();
            // The server is restarted pointing at the moved one, so its login answer sends the
            // client there.
            server = new PlatformServer(0, moved.address());
            server.start();
            System.setProperty(ServerConfig.PROPERTY, server.address());
            GameSession s = GameSession.start();
            // Job 101 is the login, ending on its success page.
            SmsSender.sender.prompt(1, 101);
            page(s, "\u767b\u5f55\u6210\u529f");
            assertEquals("u1", view().settings.get("_uid"));
            assertEquals(moved.address(), ServerConfig.serverAddress);
            // The next page comes from the moved server, which knows no session.
            SmsSender.sender.prompt(1, 10);
            // This is the same text the home page shows when there is no login.
            assertTrue(text(page(s, HOME)).indexOf("\u60a8\u8fd8\u6ca1\u6709\u767b\u5f55") >= 0);
        } finally {
            moved.stop();
        }
    }

    @Test
    public void verifyCountsTheChecks() throws Exception {
        GameSession s = GameSession.start();
        SmsSender.sender.prompt(1, 101);
        GameState page = page(s, "\u767b\u5f55\u6210\u529f");
        // The counter is 0 after login; job 18 must raise it to 1.
        assertEquals("0", view().settings.get("_vertifyValue"));
        SmsSender.sender.prompt(1, 18);
        for (long end = System.currentTimeMillis() + 5000; !"1".equals(view().settings.get("_vertifyValue"));
                Thread.sleep(10)) {
            check(end, "the second check");
        }
        assertNull(page.error);
    }

    @Test
    public void paymentAnswersUnpaid() throws Exception {
        GameSession s = GameSession.start();
        SmsSender.sender.prompt(1, 1);
        GameState page = await(s, "\u5c1a\u672a\u4ed8\u8d39");
        // Job 1 shows the error in mode 1. Fire clears it and keeps the page.
        assertEquals(1, page.mode);
        page.keyPressed(FIRE);
        assertNull(page.error);
        SmsSender.sender.prompt(1, 2);
        // Job 2 shows the same error in mode 5, where the next key leaves the platform.
        for (long end = System.currentTimeMillis() + 5000; page.mode != 5; Thread.sleep(10)) {
            check(end, "mode 5");
        }
        assertEquals("\u5c1a\u672a\u4ed8\u8d39", page.error);
        // Refused: the next key leaves the platform.
        page.keyPressed(FIRE);
        awaitShown(s);
    }

    @Test
    public void aRedirectOpensTheLoginPage() throws Exception {
        GameSession s = GameSession.start();
        SmsSender.sender.prompt(1, 16);
        assertTrue(text(page(s, "\u767b\u5f55")).indexOf("\u6e38\u5ba2\u767b\u5f55") >= 0);
    }

    @Test
    public void anImageRowShowsItsPicture() throws Exception {
        // A 12 × 30 PNG is sent base64 and URL-encoded in the row's value. The decoded image keeps
        // its width.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(12, 30,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        String value = java.util.Base64.getEncoder().encodeToString(png.toByteArray());
        GameSession s = other(200, 0, "type=title&text=pic\ntype=image&text=avatar&value="
                + URLEncoder.encode(value, "UTF-8") + "\n");
        SmsSender.sender.prompt(1, 10);
        java.util.Hashtable row = (java.util.Hashtable) page(s, "pic").pageRows.elementAt(0);
        assertEquals("avatar", row.get("text"));
        assertEquals(12, ((Image) row.get("image")).getWidth());
    }

    @Test
    public void anUnreachableServerShowsTheErrorAnd38GivesUp() throws Exception {
        // The port is bound and then closed, so nothing listens there and the connection fails.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/");
        socket.close();
        GameSession s = GameSession.start().toMenu(3);
        s.key(FIRE);
        GameState page = await(s, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25, \u8bf7\u91cd\u8bd5!");
        // Fire clears the error; the right soft key leaves the platform.
        page.keyPressed(FIRE);
        assertNull(page.error);
        page.keyPressed(GameSession.RIGHT_SOFT);
        awaitShown(s);
        // Screen 38 waits 240 frames for the list, then goes back to the menu.
        s.tick(200);
        assertEquals(38, s.screen());
        // 200 frames plus up to 60 more cover the 240-frame wait.
        s.until(2, 60);
        // Giving up resets the network tick count to 0.
        assertEquals(0, GameData.networkTicks);
    }

    @Test
    public void aServerErrorCodeEndsAnUnseenJobAndShowsOnAPage() throws Exception {
        GameSession s = other(500, 0, "");
        GameData.networkStatusText = SENDING;
        // No page is open, so the error ends the job unseen. The sender closes and the status text
        // stays as it was.
        SmsSender.sender.upload(5, "", 0, 0, "", "", "");
        ResponseHandler handler = (ResponseHandler) GameSession.get(view(), "handler");
        Object sender = GameSession.get(handler, "requestSender");
        for (long end = System.currentTimeMillis() + 5000; !handler.finished; Thread.sleep(10)) {
            check(end, "the error");
        }
        assertEquals(Boolean.TRUE, GameSession.get(sender, "closed"));
        assertEquals(SENDING, GameData.networkStatusText);
        // The next page job shows the same 500 error.
        SmsSender.sender.prompt(1, 10);
        await(s, "\u670d\u52a1\u5668\u9519\u8bef(500), \u8bf7\u91cd\u8bd5!");
    }

    @Test
    public void aTimeoutDropsTheLateReply() throws Exception {
        // With 5 ms ticks, 300 ticks last about 1.5 s, well before the 4 s reply.
        GameSession s = other(200, 4000, "type=title&text=late\n");
        // The game's facade ticks every 50 ms and gives up after 300 ticks (15 s); this one
        // ticks every 5 ms.
        new GameFacade(s.midlet, Display.getDisplay(s.midlet), s.frame, new PlatformListener(s.game), 240, 320, 10, 5,
                0, 0, "").prompt(1, 10);
        GameState page = await(s, "\u8fde\u63a5\u8d85\u65f6, \u8bf7\u91cd\u8bd5!");
        for (long end = System.currentTimeMillis() + 8000; other.answered() == 0; Thread.sleep(10)) {
            check(end, "the late reply");
        }
        // The reply has arrived. The extra 300 ms shows it is dropped: no title appears and the
        // connection stays idle.
        Thread.sleep(300);
        assertNull(page.title);
        assertEquals(0, page.connection.state);
    }

    /** From the map, the system menu's community item, its login link and the guest login. */
    private static void login(GameSession s) throws Exception {
        s.key(GameSession.LEFT_SOFT);
        // Six moves right go from the shop column to the system column.
        for (int i = 0; i < 6; i++) {
            s.key(RIGHT);
        }
        s.key(FIRE);
        GameState page = page(s, HOME);
        // Down and fire follow the login link. Fire on the login page is the guest login.
        page.keyPressed(page.getKeyCode(Canvas.DOWN));
        page.keyPressed(page.getKeyCode(Canvas.FIRE));
        page(s, "\u767b\u5f55").keyPressed(page.getKeyCode(Canvas.FIRE));
        page(s, "\u767b\u5f55\u6210\u529f").keyPressed(GameSession.RIGHT_SOFT);
        awaitShown(s);
    }

    /** A game at its logo, whose platform talks to a server answering code and body after delay ms. */
    private GameSession other(int code, long delay, String body) throws Exception {
        other = new ReplyServer(code, body, delay);
        System.setProperty(ServerConfig.PROPERTY, other.address());
        return GameSession.start();
    }

    /** Another phone's player: a guest login, then an upload of score and data. */
    private void seed(int score, String data) throws Exception {
        String login = get("login.m");
        get("invoke/uploadData.m?_uid=" + setting(login, "_uid") + "&_sid=" + setting(login, "_sid") + "&_score="
                + score + "&_dataValue=" + URLEncoder.encode(data, "UTF-8"));
    }

    private static String setting(String rows, String name) {
        // 12 is the length of "name=" plus "&value="; the value runs to the end of the line.
        int from = rows.indexOf("name=" + name + "&value=") + name.length() + 12;
        return rows.substring(from, rows.indexOf('\n', from));
    }

    /** The stand-in's reply to url, decoded. */
    private String get(String url) throws Exception {
        InputStream in = new URL(server.address() + url).openStream();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            body.write(b);
        }
        in.close();
        return URLDecoder.decode(body.toString("UTF-8"), "UTF-8");
    }

    private static GameView view() throws Exception {
        return (GameView) GameSession.get(SmsSender.sender, "view");
    }

    private static String text(GameScreen page) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < page.pageRows.size(); i++) {
            all.append(ResponseHandler.getString((java.util.Hashtable) page.pageRows.elementAt(i), "text")).append('\n');
        }
        return all.toString();
    }

    private static void check(long end, String what) {
        if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
        }
    }

    private static Displayable shown(GameSession s) {
        return Display.getDisplay(s.midlet).getCurrent();
    }

    /** Until the game's canvas shows again. */
    private static void awaitShown(GameSession s) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; shown(s) != s.frame; Thread.sleep(10)) {
            check(end, "the game");
        }
    }

    /** The platform's canvas once it shows the page titled title and its request is done. */
    private static GameState page(GameSession s, String title) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(10)) {
            if (shown(s) instanceof GameState) {
                GameState page = (GameState) shown(s);
                // A matching title alone is not enough; state 0 means the page's request has
                // ended.
                if (title.equals(page.title) && page.connection.state == 0) {
                    return page;
                }
            }
            check(end, "page " + title);
        }
    }

    /** The platform's canvas once it shows the error. */
    private static GameState await(GameSession s, String error) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(10)) {
            if (shown(s) instanceof GameState && error.equals(((GameState) shown(s)).error)) {
                return (GameState) shown(s);
            }
            check(end, "error " + error);
        }
    }

    /** Until the platform's listener has shown status, under the game's lock it takes. */
    private static void awaitStatus(GameSession s, String status) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(10)) {
            // The lock is taken for each check and released before sleeping, so the listener can
            // set the status in between.
            synchronized (s.game) {
                if (status.equals(GameData.networkStatusText)) {
                    return;
                }
            }
            check(end, status + " (now " + GameData.networkStatusText + ")");
        }
    }
}
