package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Trade (25) with the 商人 (scene 75 (2,2), script 2) and the forge screens 28-30 opened by the
 * 铁匠 ((8,2), script 3: make, enhance) and the 工匠 ((7,12), script 4: potions).
 */
@RunWith(EmulatorRunner.class)
public class TradeForgeTest {
    /**
     * Number key 5 is passed as a raw key code, while DOWN below goes through getKeyCode because
     * Canvas.DOWN is a game action, not a key code.
     */
    private static final int FIRE = Canvas.KEY_NUM5;

    /**
     * Returns a session on the shop screen (25), entered through the first choice of the
     * merchant's menu.
     */
    private static GameSession atShop() throws Exception {
        GameSession s = GameSession.onMap();
        s.walk(3, 3);
        s.talk(0); // 兵器护具
        assertEquals(25, s.screen());
        return s;
    }

    @Test
    public void anItemBoughtIsPaidForOnConfirm() throws Exception {
        GameSession s = atShop();
        Combatant hero = s.game.player.hero;
        ItemTrade trade = s.game.player.trade;
        // Read before any key so the asserts below compare against the state before the purchase.
        int money = hero.attrs[39];
        int item = trade.bags[0].itemIdAt(0);
        int price = trade.bags[0].getValue(0);
        int rows = hero.bag.rowCount;
        s.key(FIRE); // moves the first shop item into the bag grid
        // The trade view lists the chosen item after the bag's existing rows, at index rows.
        assertEquals(item, trade.bags[1].itemIdAt(rows));
        s.key(GameSession.LEFT_SOFT);
        s.key(GameSession.RIGHT_SOFT); // the confirm dialog declined
        // Declining returns the trade to state 0, so the purchase can still be confirmed next.
        assertEquals(0, GameData.tradeState);
        s.key(GameSession.LEFT_SOFT);
        s.key(GameSession.LEFT_SOFT);
        assertEquals(18, s.screen());
        assertEquals(money - price, hero.attrs[39]);
        assertEquals(item, hero.bag.itemIdAt(rows));
        assertEquals(rows + 1, hero.bag.rowCount);
    }

    @Test
    public void aFullBagAndShortMoneyAreRefused() throws Exception {
        GameSession s = atShop();
        Combatant hero = s.game.player.hero;
        while (!hero.bag.isFull()) {
            hero.bag.addSingle(35);
        }
        // Reopens the shop so the trade starts from the filled bag.
        talkAgainAfterLeaving(s);
        s.key(FIRE);
        assertEquals(GameData.bagFullBuyText, GameSession.message());
        // Nothing moved, so the trade's value difference stays 0.
        assertEquals(0, s.game.player.trade.valueDiff);
        // One free row lets the purchase pass the bag check and reach the money check.
        hero.bag.removeSlot(hero.bag.rowCount - 1);
        hero.attrs[39] = 0;
        talkAgainAfterLeaving(s);
        s.key(FIRE);
        s.key(GameSession.LEFT_SOFT);
        s.key(GameSession.LEFT_SOFT);
        assertEquals(GameData.notEnoughMoneyText, GameSession.message());
        assertEquals(25, s.screen());
        assertEquals(35, hero.bag.itemIdAt(hero.bag.rowCount - 1)); // the bag is as it was
        // The full bag held 60 rows; removing one leaves 59, and the refused purchase added none.
        assertEquals(59, hero.bag.rowCount);
    }

    /** The leave dialog (right soft key, then left) back to the map, and the shop again. */
    private static void talkAgainAfterLeaving(GameSession s) throws Exception {
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(2, GameData.tradeState);
        s.key(GameSession.LEFT_SOFT);
        assertEquals(18, s.screen());
        s.talk(0);
        assertEquals(25, s.screen());
    }

    @Test
    public void theForgeMakesEnhancesAndBrews() throws Exception {
        GameSession s = GameSession.onMap();
        ItemBag bag = s.game.player.hero.bag;
        bag.addItem(19, 12); // 木剑: 8 木材 and 8 铜矿 to make, 4 and 4 to enhance
        bag.addItem(4, 12);
        bag.addItem(11, 2); // 金创药: 2 甘草, 1 当归
        bag.addItem(12, 1);
        s.walk(8, 3);
        s.talk(0);
        assertEquals(28, s.screen());
        assertEquals(GameData.conditionMetText, GameData.craftStatusText);
        s.key(FIRE);
        s.key(GameSession.LEFT_SOFT);
        assertEquals(2, GameData.forgeState); // the craft animation, 40 frames
        assertEquals(0, bag.countItem(30));
        // Item 30 is in the bag only once the animation ends and the map (18) is back.
        s.until(18, 45);
        assertEquals(1, bag.countItem(30));
        // Making took 8 of the 12 of item 4, which leaves 4 for the enhance.
        assertEquals(4, bag.countItem(4));
        s.talk(1);
        assertEquals(29, s.screen()); // 铁剑, 木剑
        s.key(s.frame.getKeyCode(Canvas.DOWN));
        s.key(FIRE);
        s.key(GameSession.LEFT_SOFT);
        s.until(18, 45);
        // The materials' rows, before the sword's, are used up and gone.
        assertEquals(0, bag.countItem(4));
        // Item 19 goes from 12, less 8 to make and 4 to enhance, to 0.
        assertEquals(0, bag.countItem(19));
        // Column 3 of a row counts enhancements, so the sword made above now shows 1.
        assertEquals(1, bag.slots[bag.findRow(0, 30)][3]);
        s.walk(7, 11);
        s.talk(0);
        assertEquals(30, s.screen());
        s.key(FIRE);
        s.key(GameSession.LEFT_SOFT);
        s.until(18, 45);
        assertEquals(1, bag.countItem(24));
        // Brewing used both of item 11.
        assertEquals(0, bag.countItem(11));
    }

    @Test
    public void theForgeRefusesShortMaterialsAndSkill() throws Exception {
        GameSession s = GameSession.onMap();
        ItemBag bag = s.game.player.hero.bag;
        s.walk(8, 3);
        // With nothing added to the bag, making the first item fails for lack of materials.
        refused(s, 0, GameData.materialLackText);
        assertEquals(0, bag.countItem(30));
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(18, s.screen());
        bag.addItem(6, 6);
        bag.addItem(19, 2);
        bag.slots[bag.findRow(0, 31)][3] = 2; // enhanced twice, 强化 still at level 1
        refused(s, 1, GameData.skillLevelLackText);
        // A refused enhance takes none of the 6 materials added.
        assertEquals(6, bag.countItem(6));
    }

    /** The smith's list (choice of his menu): its first item, confirmed, is refused with message. */
    private static void refused(GameSession s, int choice, String message) throws Exception {
        s.talk(choice);
        s.key(FIRE);
        s.key(GameSession.LEFT_SOFT);
        assertEquals(message, GameSession.message());
        // State 0 means no craft animation started, unlike state 2 on success.
        assertEquals(0, GameData.forgeState);
    }
}
