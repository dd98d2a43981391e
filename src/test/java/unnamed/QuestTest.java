package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Quests (/missys/data) on a new game: the elder (type 13) gives and takes them back. */
@RunWith(EmulatorRunner.class)
public class QuestTest {
    private static void toElder(GameSession s) throws Exception {
        s.walk(5, 3);
    }

    /**
     * Column 3 of a quest row is its state: 1 open, 2 accepted, 3 goal met, 4 rewarded.
     */
    private static int state(MapScene m, int quest) {
        return m.questLog.data[quest][3];
    }

    @Test
    public void aKillQuestIsAcceptedCountedAndRewardedAtTheElder() throws Exception {
        // The seed fixes the random draws, so the battles and their outcomes repeat from run to
        // run.
        GameSession.seed(1);
        GameSession s = GameSession.onMap();
        MapScene m = s.game.player;
        toElder(s);
        s.talk(0);
        s.talkThrough();
        assertEquals(1, MapScene.acceptedQuestCount);
        assertEquals(2, state(m, 1));
        // Not done yet: the elder asks after it and pays nothing.
        s.talk();
        assertEquals("事情办完了吗？", m.dialog.lines[1]);
        s.talkThrough();
        assertEquals(2, state(m, 1));
        // Two group wins over the bandit (type 16) of 城郊; he is back 6000 frames after the first.
        for (int kill = 1; kill <= 2; kill++) {
            s.walk(5, 7);
            s.walk(11, 7);
            s.walk(6, 6);
            // Waits up to 1200 frames for the battle screen (19).
            s.until(19, 1200);
            s.winBattle();
            s.talkThrough();
            assertEquals(kill, m.questLog.progress(1));
            // Only the second win meets the goal of two.
            assertEquals(kill == 2 ? 3 : 2, state(m, 1));
            s.walk(0, 6);
            // 6001 frames is past the bandit's 6000-frame return, so he is there for the second
            // kill.
            s.idle(6001);
            s.talkThrough();
            s.walk(5, 7);
            toElder(s);
        }
        int money = m.hero.attrs[39];
        int level = m.hero.attrs[36];
        s.key(Canvas.KEY_NUM5);
        // 50 exp (a level) and 100 money; quest 2 opens.
        assertEquals(4, state(m, 1));
        assertEquals(0, MapScene.acceptedQuestCount);
        assertEquals(money + 100, m.hero.attrs[39]);
        assertEquals(level + 1, m.hero.attrs[36]);
        assertEquals(1, state(m, 2));
        assertTrue(MapScene.questDoneTimer > 0);
    }

    @Test
    public void itemTalkDuelAndVisitQuestsCountTowardTheirGoals() throws Exception {
        GameSession s = GameSession.onMap();
        MapScene m = s.game.player;
        // Quests 2-5 accepted, as the elder's "quest" command accepts them.
        for (int q = 2; q <= 5; q++) {
            MapScene.acceptQuest(q);
            m.questLog.markActive(q);
        }
        // 2: three herbs (item 11) held; two are not enough.
        m.hero.bag.addItem(11, 2);
        // The tick is needed because the herb goal is checked on a tick, not when items are added.
        s.tick();
        assertEquals(2, state(m, 2));
        m.hero.bag.addItem(11, 1);
        s.tick();
        assertEquals(3, state(m, 2));
        // Handed in, the herbs go and two potions (24) come.
        toElder(s);
        s.key(Canvas.KEY_NUM5);
        assertEquals(4, state(m, 2));
        assertEquals(0, m.hero.bag.countItem(11));
        assertEquals(2, m.hero.bag.countItem(24));
        // 3: talk to the smith (type 15).
        s.walk(7, 3);
        s.talk();
        assertEquals(3, state(m, 3));
        s.talkThrough();
        // 4: a duel won against the villager (type 7).
        s.spar();
        assertEquals(2, state(m, 4));
        s.winBattle();
        assertEquals(3, state(m, 4));
        // 5: 城郊 (scene 76) reached through its warp.
        s.walk(3, 7);
        assertEquals(2, state(m, 5));
        s.walk(11, 7);
        assertEquals(76, m.sceneId);
        assertEquals(3, state(m, 5));
    }

    @Test
    public void aFullQuestListRefusesTheElderQuest() throws Exception {
        GameSession s = GameSession.onMap();
        MapScene m = s.game.player;
        // Twenty accepted quests fill the list.
        for (int i = 0; i < 20; i++) {
            assertEquals(0, MapScene.acceptQuest(0));
        }
        toElder(s);
        s.talk(0);
        assertEquals(20, MapScene.acceptedQuestCount);
        // The elder's quest stays open (1) because the list had no room.
        assertEquals(1, state(m, 1));
    }

    @Test
    public void theMissionsMenuDoesNotOpenWithoutAnAcceptedQuest() throws Exception {
        GameSession s = GameSession.onMap();
        // Menu (left soft), column 4 is the missions (MenuTest opens an accepted one).
        s.key(GameSession.LEFT_SOFT);
        assertEquals(22, s.screen());
        for (int i = 0; i < 4; i++) {
            s.key(s.frame.getKeyCode(Canvas.RIGHT));
        }
        s.key(Canvas.KEY_NUM5);
        // shopMode is private, so it is read by reflection. It must still be 2, meaning fire
        // opened nothing.
        assertEquals(2, ((Integer) GameSession.get(s.game, "shopMode")).intValue());
    }
}
