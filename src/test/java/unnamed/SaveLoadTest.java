package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The save point (kind 6, scene 75 (2,8)) to slots 1-3, and a slot loaded back from the main menu. */
@RunWith(EmulatorRunner.class)
public class SaveLoadTest {
    private static final int FIRE = Canvas.KEY_NUM5;

    /** Beside the save point, fire opens the slot list (11). */
    private static GameSession atSavePoint() throws Exception {
        GameSession s = GameSession.onMap();
        s.walk(3, 7);
        s.key(FIRE);
        assertEquals(11, s.screen());
        return s;
    }

    @Test
    public void aSavedGameLoadsBackAfterARestart() throws Exception {
        GameSession s = atSavePoint();
        MapScene map = s.game.player;
        map.hero.attrs[39] = 345;
        map.hero.bag.addItem(11, 3);
        map.addPartyMember(22);
        MapScene.acceptQuest(1);
        map.questLog.markActive(1);
        // powerDefs is static. It is reset to 0 before the load, so the loaded game has to bring
        // the 4 back from the save.
        GameData.powerDefs[1][3] = 4;
        s.key(FIRE); // slot 1 is empty: saved at once
        assertEquals(13, s.screen());
        // After the save, slot 1's row reads 1, 1, 1.
        assertArrayEquals(new int[] {1, 1, 1}, s.game.saveData.slots[0]);
        s.key(FIRE);
        assertEquals(40, s.screen()); // the score-upload prompt; back goes to the map
        s.key(GameSession.RIGHT_SOFT);
        assertEquals(18, s.screen());
        GameData.powerDefs[1][3] = 0;

        // The restart drops everything in memory. Slot rows and the game come back only from
        // storage.
        s = GameSession.restart().toMenu(1);
        s.key(FIRE);
        assertEquals(9, s.screen());
        assertArrayEquals(new int[] {1, 1, 1}, s.game.saveData.slots[0]); // from the profile store
        s.key(s.frame.getKeyCode(Canvas.DOWN));
        s.key(FIRE);
        // An empty slot cannot be loaded. The fire press that follows closes the refusal.
        assertEquals(10, s.screen()); // slot 2 is empty: cannot load
        s.key(FIRE);
        s.key(s.frame.getKeyCode(Canvas.UP));
        s.key(FIRE);
        s.until(18, 200);
        map = s.game.player;
        // The loaded scene does not queue its run-once script again.
        assertEquals(0, map.dialog.pendingCount); // the scene's run-once script stays done
        assertEquals(75, map.sceneId);
        assertEquals(3, map.hero.stats[1]);
        assertEquals(7, map.hero.stats[2]);
        assertEquals("\u8d75", GameData.npcNames[GameData.heroType]);
        assertEquals(345, map.hero.attrs[39]);
        assertEquals(3, map.hero.bag.countItem(11));
        assertEquals(2, map.partySize);
        assertEquals(22, map.party[1].stats[0]);
        assertEquals(1, MapScene.acceptedQuestCount);
        assertEquals(2, map.questLog.data[1][3]);
        assertEquals(4, GameData.powerDefs[1][3]);
        s.walk(4, 7); // and play goes on
        // One step right from (3,7) moves the hero to x 4, so control works after the load.
        assertEquals(4, map.hero.stats[1]);
    }

    @Test
    public void anOccupiedSlotAsksBeforeItIsOverwritten() throws Exception {
        GameSession s = atSavePoint();
        s.key(FIRE);
        s.key(FIRE);
        s.key(GameSession.RIGHT_SOFT);
        // This clears the scene's random event if it came, so the next fire reaches the save
        // point.
        s.talkThrough(); // the scene's random event, if it came
        s.key(FIRE);
        s.key(FIRE);
        assertEquals(12, s.screen());
        s.key(GameSession.RIGHT_SOFT); // no: back to the map, nothing written
        assertEquals(18, s.screen());
        // On refusal, values[0] stays at 1. Overwriting the slot then raises it to 2, and slot 1
        // records the 2.
        assertEquals(1, s.game.saveData.values[0]);
        s.talkThrough();
        s.key(FIRE);
        s.key(FIRE);
        s.key(GameSession.LEFT_SOFT);
        assertEquals(13, s.screen());
        assertEquals(2, s.game.saveData.values[0]);
        assertEquals(2, s.game.saveData.slots[0][0]);
    }
}
