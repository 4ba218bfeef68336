import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheTitleMenu() {
        GameRunner.startToTitle();
        assertEquals(3, Game.gameState);
    }
}
