/*
 * Drives the start of the game with GameRunner key presses and checks MainMenu state and static
 * settings. The tests run in name order because a_startReachesTheTitleMenu starts the MIDlet
 * first. The others call freshTitle, which rebuilds the menu so its cursor sits on the first
 * entry. choose and select look up an entry's index in the menu's private menuItems and press down
 * that many times. menuState and field read private state, field by reflection, and several tests
 * restore the statics they change in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start: logo, sound setting, loading, intro movie, the title menu and its entries, pause. The first
 * test starts the game; each other one builds the title menu anew. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_startReachesTheTitleMenu() {
        GameRunner.startToTitle();
        // Game state 3 is the title menu. Later tests see 5 once the game scene runs and 7 after a
        // pause.
        assertEquals(3, Game.gameState);
        // The loading screen ran loadResources: the story is read and the title music started.
        assertNotNull(field(Game.ScreenSize.mainMenu, "creditLines"));
        assertEquals("title.mid", Main.musicName);
    }

    @Test
    public void introMovieCanBeSkippedOnlyOnceTheSaveStoreExists() throws Exception {
        if (Main.instance == null)
            GameRunner.startToTitle();
        // Without the save store, fire cannot skip the movie, so the state stays at STATE_MOVIE.
        if (Arrays.asList(stores()).contains(GameData.saveStore))
            RecordStore.deleteRecordStore(GameData.saveStore);
        boolean useStart = GameConfig.useStart;
        // Forced true so showMenu plays the movie; the old value comes back in finally.
        GameConfig.useStart = true;
        try {
            Main.instance.showMenu();
            GameRunner.waitUntil("the movie", () -> menuState() == MainMenu.STATE_MOVIE);
            GameRunner.press(GameRunner.FIRE);
            assertEquals(MainMenu.STATE_MOVIE, menuState());
            // Played to its end, the movie makes the save store.
            GameRunner.startToTitle();
            assertTrue(Arrays.asList(stores()).contains(GameData.saveStore));
            // The store now exists, so the same fire skips straight to the menu.
            Main.instance.showMenu();
            GameRunner.waitUntil("the movie", () -> menuState() == MainMenu.STATE_MOVIE);
            GameRunner.press(GameRunner.FIRE);
            assertEquals(MainMenu.STATE_MENU, menuState());
        } finally {
            GameConfig.useStart = useStart;
        }
    }

    @Test
    public void newGameScrollsTheStoryThenStartsTheScene() {
        freshTitle();
        choose("初涉江湖");
        // The story scrolls in STATE_INTRO until STATE_INTRO_DONE, and only then does fire start
        // the scene and drop the title menu.
        assertEquals(MainMenu.STATE_INTRO, menuState());
        GameRunner.waitUntil("the story's end", () -> menuState() == MainMenu.STATE_INTRO_DONE);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitUntil("the game", () -> Game.gameState == 5);
        assertNull(Game.ScreenSize.mainMenu);
        assertNotNull(Game.ScreenSize.scene);
    }

    @Test
    public void continueAnswersAnEmptySlotWithItsMessage() {
        freshTitle();
        choose("再续情缘");
        assertEquals(MainMenu.STATE_LOAD_SAVE, menuState());
        // Fire on the empty slot shows the notice but keeps the load page open; soft-right then
        // returns to the menu.
        GameRunner.press(GameRunner.FIRE);
        assertEquals("没有存档数据", Game.ScreenSize.noticeText);
        assertEquals(MainMenu.STATE_LOAD_SAVE, menuState());
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(MainMenu.STATE_MENU, menuState());
    }

    @Test
    public void helpAndAboutShowTheirTexts() {
        freshTitle();
        choose("游戏帮助");
        assertEquals(MainMenu.STATE_HELP, menuState());
        assertTrue(((String) field(Game.ScreenSize.mainMenu, "helpText")).startsWith("方向键"));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(MainMenu.STATE_MENU, menuState());
        // The about text of /bin/sms.txt overrides the one of /data/about.txt.
        freshTitle();
        choose("关于我们");
        assertEquals(MainMenu.STATE_ABOUT, menuState());
        assertEquals("单机角色扮演游戏。", field(Game.ScreenSize.mainMenu, "aboutText"));
        String aboutUs = SmsConfig.aboutUs;
        // With aboutUs null, the rebuilt menu falls back to the other text. The value is restored
        // in finally so later tests see the original.
        SmsConfig.aboutUs = null;
        try {
            freshTitle();
            choose("关于我们");
            assertTrue(((String) field(Game.ScreenSize.mainMenu, "aboutText")).startsWith("单机角色扮演游戏，"));
        } finally {
            SmsConfig.aboutUs = aboutUs;
        }
    }

    @Test
    public void settingsVolumeReachesTheMusic() {
        GameConfig.playMusic = true;
        // Each LEFT lowers the bar by 10: 30, 20, 10, 0. One RIGHT raises it to 10, and the new
        // player's volume byte follows.
        GameConfig.barPercent = 30;
        freshTitle();
        choose("游戏设置");
        assertEquals(MainMenu.STATE_OPTIONS, menuState());
        GameRunner.press(GameRunner.LEFT);
        assertEquals(20, GameConfig.barPercent);
        assertEquals((byte) 20, field(Main.music, "volume"));
        // Down to 0 the music stops and is off; up again it starts anew at the new volume.
        GameRunner.press(GameRunner.LEFT, 2);
        assertFalse(GameConfig.playMusic);
        assertNull(Main.music);
        GameRunner.press(GameRunner.RIGHT);
        assertTrue(GameConfig.playMusic);
        assertEquals((byte) 10, field(Main.music, "volume"));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertEquals(MainMenu.STATE_MENU, menuState());
    }

    @Test
    public void promoListOpensFromTheQqEntry() {
        String addMenu = SmsConfig.addMenu;
        // With addMenu set to this label, the 精品推荐 entry opens a list of five items, and down
        // moves the selection to 1.
        SmsConfig.addMenu = "QQ游戏中心";
        try {
            freshTitle();
            choose("精品推荐");
            assertEquals(MainMenu.STATE_PROMO_LIST, menuState());
            assertEquals(5, MenuScreen.helpList.getItemCount());
            GameRunner.press(GameRunner.DOWN);
            assertEquals(1, MenuScreen.helpList.selectedIndex);
            GameRunner.press(GameRunner.SOFT_RIGHT);
            assertEquals(MainMenu.STATE_MENU, menuState());
        } finally {
            SmsConfig.addMenu = addMenu;
        }
    }

    @Test
    public void pauseStopsTheMusicAndAKeyResumesIt() {
        GameConfig.playMusic = true;
        GameConfig.barPercent = 50;
        freshTitle();
        assertNotNull(Main.music);
        // pauseApp drops the player. startApp does not resume at once but enters state 7, and a
        // fire key returns to the title and restarts title.mid.
        Main.instance.pauseApp();
        assertNull(Main.music);
        Main.instance.startApp();
        assertEquals(7, Game.gameState);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(3, Game.gameState);
        assertNotNull(Main.music);
        assertEquals("title.mid", Main.musicName);
    }

    /** The title menu built anew (as a return to the menu does), its cursor on the first entry. */
    static void freshTitle() {
        if (Main.instance == null)
            GameRunner.startToTitle();
        Main.instance.showMenu();
        // After showMenu rebuilds the menu, startToTitle runs it on until the title menu is
        // reached.
        GameRunner.startToTitle();
    }

    /** Moves the cursor from the first entry to the entry and presses fire. */
    static void choose(String entry) {
        select(entry);
        GameRunner.press(GameRunner.FIRE);
    }

    static void select(String entry) {
        // indexOf gives -1 for a missing entry, and the assert, carrying the entry as its message,
        // fails before any key is pressed. The down count assumes the cursor starts on entry 0.
        int index = Arrays.asList((String[]) field(Game.ScreenSize.mainMenu, "menuItems")).indexOf(entry);
        assertTrue(entry, index >= 0);
        GameRunner.press(GameRunner.DOWN, index);
    }

    private static String[] stores() {
        // The MIDP call returns null rather than an empty array when no store exists.
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }

    static byte menuState() {
        MainMenu menu = Game.ScreenSize.mainMenu;
        // -1 stands for no menu at all, as after a new game clears it.
        return menu == null ? -1 : menu.state;
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only the fields a class itself declares, so the loop climbs
            // superclasses and rethrows once it reaches the top without a match.
            for (Class<?> c = owner.getClass();; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null)
                        throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            // A wrong field name or access failure becomes an AssertionError, failing the test
            // rather than needing a throws clause.
            throw new AssertionError(e);
        }
    }
}
