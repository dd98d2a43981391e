package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The in-game menu (22, left soft key on the map): columns shop, party, skills, items, missions,
 * achievements, system; confirm dialogs 26 (split) and 27 (sell).
 */
@RunWith(EmulatorRunner.class)
public class MenuTest {
    /** Keys by letter: U D L R directions, F fire, ( and ) the left and right soft keys. */
    private static void keys(GameSession s, String keys) throws Exception {
        // Any letter not listed maps to the right key, so a typo becomes R.
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            // Fire is sent as KEY_NUM5, not as the key code of the FIRE game action.
            int code = c == 'F' ? Canvas.KEY_NUM5 : c == '(' ? GameSession.LEFT_SOFT : c == ')' ? GameSession.RIGHT_SOFT
                    : s.frame.getKeyCode(c == 'U' ? Canvas.UP : c == 'D' ? Canvas.DOWN : c == 'L' ? Canvas.LEFT : Canvas.RIGHT);
            s.key(code);
        }
    }

    @Test
    public void skillsAreTrainedByHoldingFireAndSetIntoTheirSlots() throws Exception {
        GameSession s = GameSession.onMap();
        Combatant hero = s.game.player.hero;
        // Training to level 2 costs 30 of these 35 points, leaving the 5 asserted below.
        hero.attrs[43] = 35; // 历练 points
        hero.extra[18] = 1; // a second hidden weapon and air skill learned
        hero.extra[22] = 1;
        keys(s, "(RRFF"); // skills, 招式, 直拳, its actions
        assertArrayEquals(new int[] {1, 2, 3}, GameData.listIds);
        int fire = s.frame.getKeyCode(Canvas.FIRE);
        // Press, ticks, then release is how a held key is simulated; training runs only while fire
        // is down.
        s.press(fire);
        s.tick(40); // 30 ticks of practice take 直拳 to level 2, then training stops
        s.release(fire);
        assertEquals(2, hero.extra[1]);
        assertEquals(5, hero.attrs[43]);
        keys(s, "DDF"); // 连招二 = 直拳
        // attrs[20..22] are the three combo slots. The second now holds skill 1.
        assertArrayEquals(new int[] {1, 1, 3}, new int[] {hero.attrs[20], hero.attrs[21], hero.attrs[22]});
        keys(s, ")DFDFDF"); // 绝招: 点穴手 as 绝招一
        assertEquals(10, hero.attrs[25]);
        keys(s, ")DFDFDF"); // 暗器: 袖箭
        assertEquals(18, hero.attrs[27]);
        keys(s, ")DFDFDF"); // 空击: 鹰爪击
        assertEquals(22, hero.attrs[28]);
        // Two right soft keys back out of the menu to the map.
        keys(s, "))");
        assertEquals(18, s.screen());
    }

    @Test
    public void itemsAreEquippedSplitSoldAndUsed() throws Exception {
        GameSession s = GameSession.onMap();
        Combatant hero = s.game.player.hero;
        ItemBag bag = hero.bag;
        bag.addSingle(35); // 布衣: 8 丝绸 + 4 兽皮
        bag.addItem(24, 2); // 金创药, heals 30
        // HP is set low so the heal shows: 10 + 30 = 40.
        hero.attrs[34] = 10;
        int money = hero.attrs[39];
        keys(s, "(RRRFDFF"); // items, gear, 布衣, equip
        int cloth = bag.findRow(0, 35);
        assertEquals(32, bag.slots[cloth][8]);
        assertEquals(cloth, hero.equipSlots[1]);
        // Equipping the cloth raises attrs[47] to 2 over attrs[6].
        assertEquals(hero.attrs[6] + 2, hero.attrs[47]);
        keys(s, "FDF");
        assertEquals(26, s.screen());
        // The left soft key confirms the split: the cloth is gone and items 1 and 18 come back.
        keys(s, "(");
        assertEquals(22, s.screen());
        assertEquals(-1, bag.findRow(0, 35));
        assertEquals(2, bag.countItem(1));
        assertEquals(1, bag.countItem(18));
        keys(s, "FDDF"); // 铁剑: sell
        assertEquals(27, s.screen());
        // The right soft key answers no, so the sword is kept.
        keys(s, ")"); // no
        assertEquals(1, bag.countItem(31));
        keys(s, "FDDF(");
        assertEquals(0, bag.countItem(31));
        // The sale pays 1.
        assertEquals(money + 1, hero.attrs[39]);
        keys(s, ")DFFF"); // medicine: 金创药, use
        assertEquals(40, hero.attrs[34]);
        assertEquals(1, bag.countItem(24));
    }

    @Test
    public void theShopColumnListsAndSystemAnswer() throws Exception {
        GameSession s = GameSession.onMap();
        MapScene map = s.game.player;
        map.addPartyMember(22);
        // The quest is accepted and marked active so the missions column has its text.
        MapScene.acceptQuest(1);
        map.questLog.markActive(1);
        GameData.groupOneKills = 20; // 正义之士 unlocks on the map, its upload prompt declined
        // Screen 39 is the upload prompt that the next right soft key declines.
        s.until(39, 100);
        keys(s, ")");
        GameData.groupOneKills = 0; // a static count: the next new game in this class starts clean
        s.talkThrough(); // the scene's random event, if it came
        int money = map.hero.attrs[39];
        keys(s, "(DDF("); // coin mall: exchange money, with the 0 coins unpaid billing leaves
        assertEquals(GameData.notEnoughCoinsText, GameSession.message());
        assertEquals(money, map.hero.attrs[39]);
        keys(s, ")DF("); // rebates, with nothing spent
        assertEquals(GameData.notEnoughSpentText, GameSession.message());
        assertEquals(0, s.game.saveData.values[9]);
        keys(s, ")R");
        // The party column lists two names: a fixed first entry and member 22.
        assertArrayEquals(new String[] {"\u8d75", GameData.npcNames[22]}, GameData.categoryItems);
        keys(s, "RRRF"); // missions: the text of quest 1
        assertEquals(UiRenderer.readResourceText("/missys/1"), GameData.missionText);
        keys(s, ")RDF"); // achievements: 侠客成就
        assertArrayEquals(new String[] {GameData.achievementNames[5]}, GameData.subItems);
        keys(s, ")RDF"); // system: settings
        assertEquals(6, s.screen());
        keys(s, ")DF");
        assertEquals(4, s.screen()); // help
        keys(s, ")DFF"); // quit: no
        assertEquals(22, s.screen());
        keys(s, "FDF"); // quit: yes
        // Confirming quit leaves for screen 2.
        assertEquals(2, s.screen());
    }
}
