import java.lang.reflect.Field;
import java.util.Hashtable;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main under MicroEmulator's headless host (system class loader, record stores
 * in memory) and plays it by sending the phone's raw key codes to the canvas. Each test class runs
 * in its own JVM (surefire reuseForks=false), so each starts the game afresh.
 */
final class GameRunner {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Check {
        boolean holds();
    }

    /** Starts the game once and answers the sound question with yes; returns at the title menu. */
    static void startToTitle() {
        // Launch only while no MIDlet has started in this JVM; later calls just wait for the title
        // menu.
        if (Main.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "Main"});
            // State 1 is the sound question; the left soft key answers yes.
            waitUntil("the sound setting", () -> Game.gameState == 1);
            press(SOFT_LEFT);
        }
        waitUntil("the title menu", () -> Game.gameState == 3 && Game.ScreenSize.mainMenu != null
                && Game.ScreenSize.mainMenu.state == MainMenu.STATE_MENU);
    }

    /** Presses and releases a raw key, then lets the loop run a few frames. */
    static void press(int rawCode) {
        Game.ScreenSize.keyPressed(rawCode);
        Game.ScreenSize.keyReleased(rawCode);
        frames(3);
    }

    static void press(int rawCode, int times) {
        for (int i = 0; i < times; i++)
            press(rawCode);
    }

    /** Waits until the canvas has counted n more frames. */
    static void frames(int n) {
        int start = Game.ScreenSize.frameCount;
        // Taken modulo 30001 so a counter that wraps back to 0 still counts forward: from 30000 to
        // 2 is 3 frames.
        waitUntil(n + " frames", () -> (Game.ScreenSize.frameCount - start + 30001) % 30001 >= n);
    }

    static void waitUntil(String what, Check check) {
        // Every wait gives up after 20 s, polling every 20 ms, so a stuck game fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs load while DrawUtil.readText gives text for path, as its text cache would. */
    static void withText(String path, String text, Runnable load) {
        // Saved here and restored in finally so neither the flag nor the injected text reaches
        // later loads.
        boolean cache = GameConfig.cacheTxt;
        Hashtable texts;
        try {
            // DrawUtil's private texts table; with cacheTxt on, readText answers the path from it.
            Field f = DrawUtil.class.getDeclaredField("texts");
            f.setAccessible(true);
            texts = (Hashtable)f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        texts.put(path, text);
        GameConfig.cacheTxt = true;
        try {
            load.run();
        } finally {
            GameConfig.cacheTxt = cache;
            texts.remove(path);
        }
    }
}
