/*
 * Loads GameConfig from two text resources and checks how loadConfig derives its static fields
 * from them; those fields persist from one load to the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** /cfg.txt: rmsCount 0, allowMusic false, playMusic true, cacheMusic true. */
public class GameConfigTest {
    @BeforeClass
    public static void device() {
        TestDevice.install();
    }

    @Test
    public void rmsCountZeroBecomesThree() {
        GameConfig.loadConfig("/cfg.txt");
        // The file's rmsCount of 0 is not kept, because loadConfig raises it to 3.
        assertEquals(3, GameConfig.rmsCount);
    }

    @Test
    public void playMusicFollowsAllowMusic() {
        GameConfig.loadConfig("/cfg.txt");
        // The file sets playMusic true, but allowMusic false overrides it.
        assertFalse(GameConfig.playMusic);
        GameConfig.loadConfig("/data/config.txt");
        assertTrue(GameConfig.playMusic);
    }

    @Test
    public void cacheGroupClearsNoCache() {
        // Set first, so each later load shows whether it keeps the flag or clears it.
        GameConfig.noCache = true;
        GameConfig.loadConfig("/data/config.txt");
        assertTrue(GameConfig.noCache);
        GameConfig.loadConfig("/cfg.txt");
        assertFalse(GameConfig.noCache);
    }
}
