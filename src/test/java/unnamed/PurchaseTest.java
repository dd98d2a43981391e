package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * SMS purchases through the billing stand-in: the licence (35, the gate of scene 13), revive
 * stones (34) and the shop's coins and 历练 (menu 22). Unpaid, each shows the failure and grants
 * nothing; paid (the test's own switch), each grants what it offers.
 */
@RunWith(EmulatorRunner.class)
public class PurchaseTest {
    private GameSession s;
    private MapScene map;

    /**
     * A fresh game on map 1 for each test. The hero's state is read through map, so it must be set
     * again after every newGame.
     */
    private void newGame() throws Exception {
        s = GameSession.onMap(1);
        map = s.game.player;
    }

    @After
    public void unpaid() {
        // The billing switch is static. Left on, it would make the next test's purchases succeed.
        SmsSender.paid = false;
        // A started MIDlet has no SMS answer or prompt up (statics outlive a test).
        GameData.smsState = 0;
        SmsSender.promptState = 0;
        // System properties are JVM-wide and are read when a game starts, so any left set here
        // would change the next test's billing.
        System.getProperties().remove(GTS.BODY_PROPERTY);
        System.getProperties().remove(GTS.ADDRESS_PROPERTY);
        System.getProperties().remove("GTS-Billing-Mode");
    }

    /** The answer's dialog (and, after a send, the phone's SMS prompt) closed by fire. */
    private void dismiss() throws Exception {
        // The answer dialog and the SMS prompt each need a fire press to close. The cap of three
        // presses stops the loop if a state never clears.
        for (int i = 0; i < 3 && (GameData.smsState != 0 || SmsSender.promptState != 0); i++) {
            s.key(Canvas.KEY_NUM5);
        }
    }

    /**
     * Left soft sends the order. smsState 2 means the answer is up (dismiss brings it back to 0),
     * and smsProduct records which product was ordered.
     */
    private void buy(int product) throws Exception {
        s.key(GameSession.LEFT_SOFT);
        assertEquals(2, GameData.smsState);
        assertEquals(product, GameData.smsProduct);
    }

    @Test
    public void unpaidTheLicenceFailsAndScene13StaysLocked() throws Exception {
        newGame();
        int money = map.hero.attrs[39];
        s.walk(6, 0); // the north gate, to scene 13 once the licence is bought
        assertEquals(35, s.screen());
        buy(1);
        assertEquals(2, GameData.smsResult); // "发送短信失败！"
        assertEquals(18, s.screen());
        dismiss();
        // values[2] counts the licence sends: it stays 0 unpaid and becomes 2 once bought.
        assertEquals(0, GameCanvas.saveData.values[2]);
        assertEquals(money, map.hero.attrs[39]);
        s.walk(6, 0);
        assertEquals(35, s.screen());
        // Still scene 75, because the gate does not warp without the licence.
        assertEquals(75, map.sceneId);
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(18, s.screen());
    }

    @Test
    public void unpaidTheShopGivesNoCoinsNorExperience() throws Exception {
        newGame();
        int experience = map.hero.attrs[43];
        s.key(GameSession.LEFT_SOFT); // the menu opens on the shop's "购买乐币"
        assertEquals(22, s.screen());
        buy(2);
        assertEquals(2, GameData.smsResult);
        dismiss();
        s.key(s.frame.getKeyCode(Canvas.DOWN)); // "购买历练"
        buy(3);
        assertEquals(2, GameData.smsResult);
        dismiss();
        assertEquals(0, GameCanvas.saveData.values[9]);
        assertEquals(experience, map.hero.attrs[43]);
        assertEquals(0, GameCanvas.saveData.values[1]);
    }

    @Test
    public void paidEachPurchaseGrantsWhatItOffers() throws Exception {
        // This must be set before newGame, since the address is read at start.
        System.setProperty(GTS.ADDRESS_PROPERTY, "5550100"); // read where the game starts
        newGame();
        SmsSender.paid = true;
        int money = map.hero.attrs[39];
        int experience = map.hero.attrs[43];
        // The licence takes two order SMS (billing mode 0): the gate opens and 2000 gold is added.
        s.walk(6, 0); // the north gate, to scene 13 once the licence is bought
        buy(1);
        assertEquals(3, GameData.smsResult); // "购买成功！..."
        dismiss();
        assertEquals(2, GameCanvas.saveData.values[2]);
        assertEquals(money + 2000, map.hero.attrs[39]);
        s.walk(6, 0);
        assertEquals(13, map.sceneId);
        // The shop: 2000 coins, then 200 历练.
        s.key(GameSession.LEFT_SOFT);
        buy(2);
        dismiss();
        s.key(s.frame.getKeyCode(Canvas.DOWN));
        buy(3);
        dismiss();
        assertEquals(2000, GameCanvas.saveData.values[9]);
        assertEquals(experience + 200, map.hero.attrs[43]);
        // The coin mall (乐币商场): each good bought puts the item its text names in the bag.
        ItemBag bag = map.hero.bag;
        // 7200 is the five goods' prices together, so buying all five leaves exactly 0 coins.
        GameCanvas.saveData.values[9] = 7200; // their prices
        s.key(s.frame.getKeyCode(Canvas.DOWN));
        s.key(Canvas.KEY_NUM5);
        // Only entries 4 to 8 are bought and compared. The first four rows are only stepped past.
        String[] names = {"", "", "", "", "大还丹", "青龙圣袍", "白虎魔剑", "朱雀宝靴", "玄武神戒"};
        for (int i = 0; i < names.length; i++) {
            if (i >= 4) {
                s.key(GameSession.LEFT_SOFT);
                // Each purchase adds its item as the bag's last row.
                assertEquals(names[i], GameData.itemNames[bag.itemIdAt(bag.rowCount - 1)]);
            }
            s.key(s.frame.getKeyCode(Canvas.DOWN));
        }
        assertEquals(0, GameCanvas.saveData.values[9]);
        s.key(GameSession.RIGHT_SOFT);
        // Revive stones are offered on game over (31) to a licensed game with none left.
        s.key(GameSession.RIGHT_SOFT);
        // With no stones left, game over offers them for sale.
        map.hero.bag.removeItem(59, map.hero.bag.countItem(59));
        s.game.changeScreen((short) 31); // as a lost battle leaves it
        s.key(GameSession.LEFT_SOFT);
        assertEquals(33, s.screen());
        s.key(GameSession.LEFT_SOFT);
        assertEquals(34, s.screen());
        buy(4);
        assertEquals(3, GameData.smsResult);
        assertEquals(31, s.screen());
        assertEquals(4, map.hero.bag.countItem(59));
        // The licence counts 4 and each other purchase counts 2, giving 10 in all.
        assertEquals(4 + 2 + 2 + 2, GameCanvas.saveData.values[1]); // spent, for the rebates
    }

    @Test
    public void paidInBillingMode1TheLicenceIsOneSmsOfTheSettingsText() throws Exception {
        System.setProperty("GTS-Billing-Mode", "1");
        System.setProperty(GTS.ADDRESS_PROPERTY, "5550100");
        System.setProperty(GTS.BODY_PROPERTY, "KEY 01");
        newGame();
        SmsSender.paid = true;
        int money = map.hero.attrs[39];
        s.walk(6, 0); // the north gate, to scene 13 once the licence is bought
        buy(1);
        assertEquals(3, GameData.smsResult);
        assertEquals(2, GameCanvas.saveData.values[2]);
        assertEquals(money + 2000, map.hero.attrs[39]);
        // One SMS in mode 1 still counts the same 4 as the two sends of mode 0.
        assertEquals(4, GameCanvas.saveData.values[1]);
    }
}
