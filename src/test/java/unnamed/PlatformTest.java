package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import platformserver.PlatformServer;

/**
 * The online platform's jobs as the game calls them (SmsSender.sender.prompt and upload), against
 * the stand-in server, and the failures the client checks. ResponseHandler.showError stops at the
 * game's integrity check (GameCanvas.checkSeed0), which no run without the splash passes; the
 * error tests therefore check what the client does up to it: no rows, no result for the game.
 */
@RunWith(EmulatorRunner.class)
public class PlatformTest {
    private static final String SENDING = "\u6570\u636e\u53d1\u9001\u4e2d...";
    private static final String RESULT = "type=result&id=2100&code=0&msg=ok\n";
    private static final String STATS = "|5|3|1|120|40|30|20|5|1|2|3|4|5|6|7|8|9|10|11|12|13|14|15|16|17";

    public static final class Host extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private PlatformServer server;
    private ReplyServer other;
    private MIDlet midlet;
    private Display display;
    private Canvas game;
    private Object lock = new Object();

    @Before
    public void startGame() throws Exception {
        server = new PlatformServer(0, null);
        server.start();
        System.setProperty(ServerConfig.PROPERTY, server.address());
        midlet = new Host();
        MIDletBridge.setCurrentMIDlet(midlet);
        display = Display.getDisplay(midlet);
        game = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        display.setCurrent(game);
        GameView.networkEnabled = false;
        GameData.networkStatusText = null;
        GameData.networkTicks = 0;
        GameData.leaderboardScores = new String[0];
        GameData.leaderboardNames = new String[0];
        GameData.righteousRanking = new RankEntry[10];
        GameData.evilRanking = new RankEntry[10];
        SmsSender.init(midlet, game, lock);
    }

    @After
    public void stopServers() {
        server.stop();
        if (other != null) {
            other.stop();
        }
        System.getProperties().remove(ServerConfig.PROPERTY);
    }

    @Test
    public void homePageShowsItsLinksAndFollowsThem() throws Exception {
        GameState page = open(10);
        assertEquals("\u793e\u533a\u9996\u9875", page.title);
        assertTrue(text(page).indexOf("\u60a8\u8fd8\u6ca1\u6709\u767b\u5f55") >= 0);
        assertEquals(100, page.connection.progress);
        assertTrue(GameView.networkEnabled);
        // The first link is selected: 积分排行.
        page.keyPressed(page.getKeyCode(Canvas.FIRE));
        awaitPage(page, "\u79ef\u5206\u6392\u884c");
        assertTrue(text(page).indexOf("\u6682\u65e0\u6210\u7ee9") >= 0);
        page.keyPressed(-7);
        awaitCurrent(game);
    }

    @Test
    public void loginSettingsStartTheSessionAndMoveTheServer() throws Exception {
        PlatformServer moved = new PlatformServer(0, null);
        moved.start();
        try {
            server.stop();
            server = new PlatformServer(0, moved.address());
            server.start();
            System.setProperty(ServerConfig.PROPERTY, server.address());
            SmsSender.init(midlet, game, lock);
            GameState page = open(101);
            assertEquals("u1", ResponseHandler.getString(settings(page), "_uid"));
            assertTrue(ResponseHandler.getString(settings(page), "_sid").length() > 0);
            assertEquals(moved.address(), ServerConfig.serverAddress);
            // The next page comes from the moved server, which knows no session.
            SmsSender.sender.prompt(1, 10);
            awaitPage(page, "\u793e\u533a\u9996\u9875");
            assertTrue(text(page).indexOf("\u60a8\u8fd8\u6ca1\u6709\u767b\u5f55") >= 0);
        } finally {
            moved.stop();
        }
    }

    @Test
    public void uploadedScoreShowsOnTheScoreTopList() throws Exception {
        GameState page = open(101);
        page.keyPressed(-7);
        awaitCurrent(game);
        upload(37, "", "1:\u5b66\u4f1a5\u79cd\u7edd\u62db");
        awaitStatus("\u4e0a\u4f20\u6210\u529f! \u79ef\u520637, \u6392\u540d\u7b2c1");
        assertEquals(1, GameData.leaderboardScores.length);
        assertEquals("37", GameData.leaderboardScores[0]);
        assertEquals("\u6e38\u5ba21", GameData.leaderboardNames[0]);
        assertEquals(1, SmsSender.sender.getItems().length);
        open(12);
        Hashtable row = (Hashtable) page.messages.elementAt(0);
        assertEquals("ranking", row.get("type"));
        assertEquals("37", row.get("score"));
        assertEquals("\u6e38\u5ba21", row.get("nickName"));
    }

    @Test
    public void uploadBeforeLoginAsksForIt() throws Exception {
        upload(5, "", "");
        awaitStatus("\u8bf7\u5148\u767b\u5f55\u793e\u533a, \u518d\u4e0a\u4f20\u6210\u7ee9");
        assertEquals(0, GameData.leaderboardScores.length);
    }

    @Test
    public void rankRowsCarryingStatsFillTheChallengeLists() throws Exception {
        GameState page = open(101);
        page.keyPressed(-7);
        awaitCurrent(game);
        upload(80, "1" + STATS, "");
        awaitStatus("\u4e0a\u4f20\u6210\u529f! \u79ef\u520680, \u6392\u540d\u7b2c1");
        RankEntry entry = GameData.righteousRanking[0];
        assertEquals("\u6e38\u5ba21", entry.name);
        assertEquals("u1", entry.id);
        assertEquals(80, entry.score);
        assertEquals(5, entry.level);
        assertEquals(120, entry.hp);
        assertEquals(20, entry.defense);
        assertEquals(26, UiRenderer.splitByChar(entry.statData, '|').length);
        assertNull(GameData.evilRanking[0]);
    }

    @Test
    public void paymentAnswersUnpaid() throws Exception {
        GameState page = open(1);
        assertEquals("\u5c1a\u672a\u4ed8\u8d39", page.error);
        assertEquals(1, page.mode);
        page.keyPressed(-7);
        assertNull(page.error);
        SmsSender.sender.prompt(1, 2);
        awaitMode(page, 5);
        assertEquals("\u5c1a\u672a\u4ed8\u8d39", page.error);
        // Refused: the next key leaves the platform.
        page.keyPressed(page.getKeyCode(Canvas.FIRE));
        awaitCurrent(game);
    }

    @Test
    public void smsServiceAnswersUnpaidUnlessATestSetsItPaid() {
        assertEquals(2, SmsSender.queryStatus(1));
        assertEquals(2, SmsSender.sendSms("10000", SmsSender.buildCode("01")));
        SmsSender.paid = true;
        try {
            assertEquals(3, SmsSender.queryStatus(1));
        } finally {
            SmsSender.paid = false;
        }
    }

    @Test
    public void verifyCountsTheVerifications() throws Exception {
        GameState page = open(101);
        assertEquals("0", settings(page).get("_vertifyValue"));
        SmsSender.sender.prompt(1, 18);
        awaitSetting(page, "_vertifyValue", "1");
        assertNull(page.error);
    }

    @Test
    public void redirectOpensTheLoginPage() throws Exception {
        GameState page = open(16);
        awaitPage(page, "\u767b\u5f55");
        assertTrue(text(page).indexOf("\u6e38\u5ba2\u767b\u5f55") >= 0);
    }

    @Test
    public void imageRowShowsItsPicture() throws Exception {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(12, 30,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        String value = java.util.Base64.getEncoder().encodeToString(png.toByteArray());
        startOther(200, 0, "type=title&text=pic\ntype=image&text=avatar&value="
                + java.net.URLEncoder.encode(value, "UTF-8") + "\n");
        GameState page = open(16);
        assertEquals("pic", page.title);
        Hashtable row = (Hashtable) page.messages.elementAt(0);
        assertEquals("avatar", row.get("text"));
        assertEquals(12, ((javax.microedition.lcdui.Image) row.get("image")).getWidth());
        assertEquals(1, GameState.images.size());
    }

    @Test
    public void unreachableServerGivesNoResult() throws Exception {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty(ServerConfig.PROPERTY, "http://127.0.0.1:" + port + "/");
        SmsSender.init(midlet, game, lock);
        upload(5, "", "");
        Thread.sleep(1000);
        assertEquals(SENDING, GameData.networkStatusText);
        // The failed request holds nothing up: the next one, to a server that answers, comes back.
        ServerConfig.serverAddress = server.address();
        upload(5, "", "");
        awaitStatus("\u8bf7\u5148\u767b\u5f55\u793e\u533a, \u518d\u4e0a\u4f20\u6210\u7ee9");
    }

    @Test
    public void resultCodeOtherThan200DropsTheReply() throws Exception {
        startOther(500, 0, RESULT);
        upload(5, "", "");
        awaitAnswer();
        assertEquals(SENDING, GameData.networkStatusText);
    }

    @Test
    public void timeoutDropsTheLateReply() throws Exception {
        startOther(200, 3000, RESULT);
        // The game's facade with 5 ms ticks: it gives up after 300 ticks, 1.5 s.
        SmsSender.sender = new GameFacade(midlet, display, game, new PlatformListener(lock), 176, 208, 10, 5, 0, 0,
                "test");
        upload(5, "", "");
        awaitAnswer();
        assertEquals(SENDING, GameData.networkStatusText);
    }

    private void upload(int score, String dataValue, String extInfo) {
        synchronized (lock) {
            SmsSender.sender.upload(score, "", 0, 0, "", dataValue, extInfo);
            GameData.networkStatusText = SENDING;
        }
    }

    /**
     * Points the game at a server that answers body with code after delay ms.
     */
    private void startOther(int code, long delay, String body) throws Exception {
        other = new ReplyServer(code, body, delay);
        System.setProperty(ServerConfig.PROPERTY, other.address());
        SmsSender.init(midlet, game, lock);
    }

    /**
     * Waits for the other server's answer and a little more, for the client to take it.
     */
    private void awaitAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (other.answered() == 0) {
            check(false, end, "the server's answer");
            Thread.sleep(10);
        }
        Thread.sleep(500);
    }

    /**
     * Opens the platform on page id as the game does and waits for the reply and its progress.
     */
    private GameState open(int id) throws Exception {
        SmsSender.sender.prompt(1, id);
        awaitCurrentState();
        GameState page = (GameState) display.getCurrent();
        awaitDone(page);
        return page;
    }

    private static Hashtable settings(GameState page) throws Exception {
        java.lang.reflect.Field app = GameState.class.getDeclaredField("app");
        app.setAccessible(true);
        return ((GameView) app.get(page)).settings;
    }

    private static String text(GameScreen page) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < page.messages.size(); i++) {
            all.append(ResponseHandler.getString((Hashtable) page.messages.elementAt(i), "text")).append('\n');
        }
        return all.toString();
    }

    private static void check(boolean done, long end, String what) {
        if (!done && System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
        }
    }

    private void awaitCurrentState() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!(display.getCurrent() instanceof GameState)) {
            check(false, end, "the platform's canvas");
            Thread.sleep(10);
        }
    }

    private void awaitCurrent(Object shown) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (display.getCurrent() != shown) {
            check(false, end, "the game's screen");
            Thread.sleep(10);
        }
        assertSame(shown, display.getCurrent());
    }

    private static void awaitDone(GameState page) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (page.connection.state != 0 || page.connection.progress != 100) {
            check(false, end, "the reply");
            Thread.sleep(10);
        }
    }

    private static void awaitPage(GameState page, String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!title.equals(page.title) || page.connection.state != 0) {
            check(false, end, "page " + title);
            Thread.sleep(10);
        }
    }

    private static void awaitMode(GameState page, int mode) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (page.mode != mode) {
            check(false, end, "mode " + mode);
            Thread.sleep(10);
        }
    }

    private static void awaitSetting(GameState page, String name, String value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!value.equals(settings(page).get(name))) {
            check(false, end, name + " " + value);
            Thread.sleep(10);
        }
    }

    private static void awaitStatus(String status) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!status.equals(GameData.networkStatusText)) {
            check(false, end, status + " (now " + GameData.networkStatusText + ")");
            Thread.sleep(10);
        }
    }
}
