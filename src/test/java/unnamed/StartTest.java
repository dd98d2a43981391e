package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEDisplayGraphics;

/**
 * From the start to the main menu, its screens and a new game, as a player reaches them: logo,
 * sound prompt, the menu's items, help, about, settings, exit, the game-centre link, the load
 * list and a new game up to the first map.
 */
@RunWith(EmulatorRunner.class)
public class StartTest {
    /**
     * Keypad keys stand in for the directions and fire.
     */
    private static final int RIGHT = Canvas.KEY_NUM6;
    private static final int UP = Canvas.KEY_NUM2;
    private static final int DOWN = Canvas.KEY_NUM8;
    private static final int FIRE = Canvas.KEY_NUM5;

    @Test
    public void theLogoAndTheSoundPromptLeadToTheMainMenu() throws Exception {
        GameSession s = GameSession.start();
        assertEquals(1, s.screen());
        // 80 ticks are not enough to leave the logo. The sound prompt (0) then comes within 5
        // more.
        s.tick(80);
        assertEquals(1, s.screen());
        s.until(0, 5);
        // Right soft declines the sound, and the volume label ends in 0.
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(2, s.screen());
        assertEquals("\u97f3\u91cf0", GameCanvas.engine.volumeLabel);
    }

    @Test
    public void theMainMenuCyclesThroughItsNineItems() throws Exception {
        GameSession s = GameSession.start().toMenu(0);
        // The sound prompt's left soft key turned the sound on, at full volume.
        assertEquals("\u97f3\u91cf5", GameCanvas.engine.volumeLabel);
        assertEquals(0, GameSession.get(GameEngine.class, GameCanvas.engine, "playing")); // the menu's track
        for (int i = 1; i <= 9; i++) {
            s.key(RIGHT);
            // Nine presses to the right wrap the index round to 0. KEY_NUM4 then wraps it back to
            // 8, the last item.
            assertEquals(i % 9, GameData.mainMenuIndex);
        }
        s.key(Canvas.KEY_NUM4);
        assertEquals(8, GameData.mainMenuIndex);
        assertEquals("\u9000\u51fa", GameData.mainMenuItems[GameData.mainMenuIndex]);
    }

    @Test
    public void helpAndAboutScroll() throws Exception {
        // Menu items 5 and 6 open screens 3 and 7.
        int[] items = { 5, 6 };
        int[] screens = { 3, 7 };
        for (int i = 0; i < items.length; i++) {
            GameSession s = open(items[i], screens[i]);
            s.key(DOWN);
            s.key(DOWN);
            // Two downs scroll the text by 2, and one up brings it back to 1.
            assertEquals(2, scrollOffset());
            s.key(UP);
            assertEquals(1, scrollOffset());
            s.key(GameSession.RIGHT_SOFT);
            assertEquals(2, s.screen());
        }
    }

    @Test
    public void theSettingsChangeTheVolume() throws Exception {
        GameSession s = open(4, 5);
        // Two presses left take the volume from 5 to 3, and one right brings it to 4.
        s.key(Canvas.KEY_NUM4);
        s.key(Canvas.KEY_NUM4);
        assertEquals("\u97f3\u91cf3", GameCanvas.engine.volumeLabel);
        s.key(RIGHT);
        assertEquals("\u97f3\u91cf4", GameCanvas.engine.volumeLabel);
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(2, s.screen());
    }

    @Test
    public void theExitConfirmQuitsTheMidlet() throws Exception {
        GameSession s = open(8, 16);
        // The dialog's two ratings, at 0 the cell at (65, 0) of util.png, sit at its bottom corners.
        final StringBuilder ratings = new StringBuilder();
        // Records where cell (65,0) is drawn. The call to super keeps the real drawing.
        s.render(new J2SEDisplayGraphics(GameSession.frameGraphics(), null) {
            public void drawRegion(Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
                if (srcX == 65 && srcY == 0) {
                    ratings.append(" ").append(x).append(",").append(y);
                }
                super.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
            }
        });
        // These are the dialog's bottom-left and bottom-right positions.
        assertEquals(" 10,295 190,295", ratings.toString());
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(2, s.screen());
        // Right soft cancels the exit, so the MIDlet lives on. Fire reopens the dialog, and left
        // soft quits.
        assertFalse(destroyed(s.midlet));
        s.key(FIRE);
        s.key(GameSession.LEFT_SOFT);
        assertTrue(destroyed(s.midlet));
    }

    @Test
    public void theGameCentreLinkOpensOnlyTheAddressSet() throws Exception {
        // MicroEmulator's own classes are not visible here: the emulator is wrapped by reflection.
        final String[] asked = new String[1];
        // The static emulator field is replaced by a proxy that records platformRequest and
        // forwards every call. The finally block restores it, since a static outlives the test.
        final Field field = MIDletBridge.class.getDeclaredField("emulator");
        field.setAccessible(true);
        final Object emulator = field.get(null);
        Class<?> type = Class.forName("org.microemu.MicroEmulator", false, MIDletBridge.class.getClassLoader());
        field.set(null, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("platformRequest")) {
                    asked[0] = (String) args[0];
                }
                return m.invoke(emulator, args);
            }
        }));
        try {
            GameSession s = open(7, 36);
            s.key(GameSession.LEFT_SOFT);
            s.tick();
            assertEquals(2, s.screen());
            // With no link property set, nothing is requested and the menu comes back.
            assertNull(asked[0]);
            System.setProperty(GTS.LINK_PROPERTY, "http://127.0.0.1/centre");
            // Back on the menu at the same item.
            s.key(FIRE);
            s.key(GameSession.LEFT_SOFT);
            assertEquals("http://127.0.0.1/centre", asked[0]);
        } finally {
            System.clearProperty(GTS.LINK_PROPERTY);
            field.set(null, emulator);
        }
    }

    @Test
    public void theNameEntryTakesOneToFourCharactersFromItsPages() throws Exception {
        GameSession s = GameSession.nameEntry();
        // Up to the tabs (previous page, next page, backspace, OK): OK with no name is refused.
        s.key(UP);
        s.key(RIGHT);
        s.key(RIGHT);
        s.key(RIGHT);
        s.key(FIRE);
        assertEquals(21, s.screen());
        assertEquals("\u81f3\u5c11\u8981\u8f93\u5165\u4e00\u4e2a\u5b57", GameSession.message());
        // Next page, then down into it: five characters, of which the fifth is refused.
        s.key(Canvas.KEY_NUM4);
        s.key(Canvas.KEY_NUM4);
        s.key(FIRE);
        assertEquals(1, UiRenderer.selectedRow);
        s.key(DOWN);
        for (int i = 0; i < 5; i++) {
            s.key(FIRE);
        }
        // The expected character is read from the same resource at offset 100, not written out
        // here.
        String page = UiRenderer.readResourceText("/sys/wd.pp").substring(100, 101);
        // Four characters are taken and the fifth is refused.
        assertEquals(page + page + page + page, UiRenderer.typedText);
        assertEquals("\u4e0d\u80fd\u8f93\u5165\u518d\u591a\u5b57\u4e86", GameSession.message());
        // Backspace, then OK.
        s.key(UP);
        s.key(RIGHT);
        s.key(RIGHT);
        s.key(FIRE);
        assertEquals(page + page + page, UiRenderer.typedText);
        s.key(RIGHT);
        s.key(FIRE);
        assertEquals(32, s.screen());
        assertEquals(page + page + page, GameData.npcNames[GameData.heroType]);
    }

    @Test
    public void theStatRollStartsTheHeroOnTheFirstMap() throws Exception {
        GameSession s = GameSession.statRoll();
        // A re-roll draws each stat between its bounds.
        int[][] rolls = GameData.startStatRolls;
        for (int i = 0; i < rolls.length; i++) {
            // Each stat is set to -1 first, so one the re-roll skipped would keep -1.
            rolls[i][2] = -1;
        }
        s.key(FIRE);
        for (int i = 0; i < rolls.length; i++) {
            assertTrue(rolls[i][2] >= rolls[i][0] && rolls[i][2] <= rolls[i][1]);
        }
        // Accepting loads scene 75, where the hero is the actor of type 4, with the rolled stats.
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(17, s.screen());
        s.until(18, 200);
        MapScene map = s.game.player;
        assertEquals(75, map.sceneId);
        assertEquals(4, map.hero.stats[0]);
        for (int i = 0; i < rolls.length; i++) {
            // Rolled stat i becomes attrs[3 + i].
            assertEquals(rolls[i][2], map.hero.attrs[3 + i]);
        }
        // The hero starts at full HP, with attrs[34] equal to attrs[44].
        assertEquals(map.hero.attrs[44], map.hero.attrs[34]);
    }

    /** A game at the main menu's item, fire pressed: its screen shows. */
    private static GameSession open(int item, int screen) throws Exception {
        GameSession s = GameSession.start().toMenu(item);
        s.key(FIRE);
        assertEquals(screen, s.screen());
        return s;
    }

    /**
     * MIDlet's private destroyed field is read by reflection.
     */
    private static boolean destroyed(GTS midlet) throws Exception {
        return ((Boolean) GameSession.get(MIDlet.class, midlet, "destroyed")).booleanValue();
    }

    private static int scrollOffset() throws Exception {
        return ((Integer) GameSession.get(UiRenderer.class, null, "scrollOffset")).intValue();
    }
}
