package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class StartTest {
    @Test
    public void aNewGameReachesScene75() throws Exception {
        GameSession s = GameSession.newGame();
        assertEquals(75, s.game.player.sceneId);
        s.tick(20);
        s.paint();
    }
}
