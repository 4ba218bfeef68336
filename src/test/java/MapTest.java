import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map of a new game, played with the keys: the first scene, a dialogue with an option, the
 * switch and its door, a task taken and handed in, the warp into the second scene. Each test
 * starts at the first scene's entry 0 (160,370); /data/scene.txt places the people around it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    private static GameScene scene() {
        return Game.ScreenSize.scene;
    }

    /**
     * sprites[0] is the party's lead, as the first test checks.
     */
    private static Sprite me() {
        return scene().sprites[0];
    }

    // Holds a direction key until the check holds (a blocked walk times out).
    private static void walk(int rawKey, String what, GameRunner.Check until) {
        // Released in finally so a timed-out walk does not leave the key held into the next test.
        Game.ScreenSize.keyPressed(rawKey);
        try {
            GameRunner.waitUntil(what, until);
        } finally {
            Game.ScreenSize.keyReleased(rawKey);
            GameRunner.frames(2);
        }
    }

    // Fire until the dialogue shows options or has closed.
    private static void readOn() {
        // At most 40 presses, so a dialogue that never ends fails instead of looping.
        for (int i = 0; scene().dialog != null && scene().dialog.mode != MessageWindow.MODE_OPTIONS; i++) {
            assertTrue("the dialogue does not end", i < 40);
            GameRunner.press(GameRunner.FIRE);
        }
    }

    // Fire on the character in reach, then waits for its first dialogue line.
    private static String[] talk() {
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitUntil("the dialogue", () -> scene().dialog != null);
        return scene().dialog.lines;
    }

    // The first scene at entry 0: a new game the first time, the scene entered again afterwards.
    private void atEntry() {
        // A test run alone replays the new game first.
        if (scene() == null)
            a_newGameReachesTheFirstScene();
        // Entering scene 1 again puts each test at entry 0 (160,370), wherever the last one left
        // the player.
        scene().needReload = true;
        scene().enterScene(1, 0);
        // y 370 shows the player stands at entry 0; sprites not null shows the scene has loaded.
        GameRunner.waitUntil("scene 1", () -> scene().sprites != null && GameData.currentScene == 1 && me().y == 370);
        GameRunner.frames(2);
    }

    @Test
    public void a_newGameReachesTheFirstScene() {
        GameRunner.startToTitle();
        GameRunner.press(GameRunner.FIRE); // 初涉江湖: the story scroll
        // Fire is held, not pressed, until the story has scrolled to its end.
        walk(GameRunner.FIRE, "the end of the story", () -> Game.ScreenSize.mainMenu.state == MainMenu.STATE_INTRO_DONE);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitUntil("the first chapter", () -> Game.gameState == 5 && scene().chapterScreen != null);
        GameRunner.press(GameRunner.SOFT_RIGHT); // 跳过
        GameRunner.waitUntil("the first scene", () -> scene().sprites != null);
        assertNull(scene().chapterScreen);
        assertEquals(1, GameData.currentScene);
        assertSame(GameData.party[0], me());
        assertEquals(160, me().x);
        assertEquals(370, me().y);
    }

    @Test
    public void b_talkingShowsTheLinesAndTheChosenOptionGoesOn() {
        atEntry();
        int silver = GameData.silver;
        // Up to the old man's row, then left until he is within reach of fire.
        walk(GameRunner.UP, "the old man's row", () -> me().y <= 134);
        walk(GameRunner.LEFT, "the old man", () -> me().x <= 84);
        assertEquals("101.年轻人，可是要出村去？", talk()[0]);
        readOn();
        assertEquals("正是", scene().dialog.options[0]);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitUntil("the answer", () -> scene().dialog != null && scene().dialog.lines != null);
        assertEquals("101.出村往北走，墙上有个缺口。", scene().dialog.lines[0]);
        readOn();
        // The script gives the 50 silver after the dialogue closes, so wait for it to finish
        // first.
        GameRunner.waitUntil("the silver", () -> !scene().scriptRunner.isActive());
        assertEquals(silver + 50, GameData.silver);
    }

    @Test
    public void c_theSwitchOpensItsDoor() {
        atEntry();
        SwitchDoor door = null;
        for (int i = 0; i < scene().sprites.length; i++)
            if (scene().sprites[i] instanceof SwitchDoor)
                door = (SwitchDoor)scene().sprites[i];
        // Frame 0 is the closed door, frame 1 the open one.
        assertEquals(0, door.frame);
        walk(GameRunner.UP, "the switch's row", () -> me().y <= 222);
        walk(GameRunner.RIGHT, "the switch", () -> me().x >= 212);
        GameRunner.press(GameRunner.FIRE);
        // door is assigned in the loop, so the lambda needs this unchanging copy.
        SwitchDoor opened = door;
        GameRunner.waitUntil("the door open", () -> opened.frame == 1);
        assertTrue(DrawUtil.contains(Switch.openedSwitches, 1));
        // Reaching x 290 means the open door no longer blocks the way.
        walk(GameRunner.RIGHT, "through the door", () -> me().x >= 290);
    }

    @Test
    public void d_theTaskIsAcceptedAndHandedIn() {
        atEntry();
        // Its marker is followed through the task: images[0] once taken, images[1] once the bandit
        // falls, null once handed in.
        Hero chief = scene().findHero(103);
        walk(GameRunner.UP, "the chief's row", () -> me().y <= 302);
        walk(GameRunner.LEFT, "the chief", () -> me().x <= 84);
        talk();
        readOn();
        GameRunner.press(GameRunner.FIRE); // 愿意
        readOn();
        assertTrue(Task.indexOfTask(GameData.tasks, 1) >= 0);
        assertSame(Task.images[0], chief.taskMarker);

        walk(GameRunner.RIGHT, "the bandit", () -> me().x >= 236);
        talk();
        readOn();
        // Raw 57 is the 9 key; the fight must be waiting in phase 2 before it is pressed.
        GameRunner.waitUntil("the fight", () -> scene().subScreen != null && GameState.phase == 2);
        GameRunner.press(57); // 9: auto battle
        // The whole fight gets a minute; fire is pressed only in phases 5 and 10 to move on from
        // them.
        long end = System.currentTimeMillis() + 60000;
        while (scene().subScreen != null) {
            assertTrue("the bandit outlived a minute", System.currentTimeMillis() < end);
            if (GameState.phase == 5 || GameState.phase == 10)
                GameRunner.press(GameRunner.FIRE);
            GameRunner.frames(2);
        }
        GameRunner.waitUntil("the bandit's last words", () -> scene().dialog != null);
        readOn();
        assertSame(Task.images[1], chief.taskMarker);

        int silver = GameData.silver;
        walk(GameRunner.LEFT, "the chief again", () -> me().x <= 84);
        assertEquals("103.少侠果然了得！", talk()[0]);
        readOn();
        GameRunner.waitUntil("the reward", () -> Game.ScreenSize.dialogBox != null);
        // The rewards of the task and of the title it earns, then the page of titles.
        for (int i = 0; scene().subState == 0; i++) {
            assertTrue("the reward boxes do not close", i < 40);
            if (Game.ScreenSize.dialogBox != null)
                GameRunner.press(GameRunner.FIRE);
            else
                GameRunner.frames(2);
        }
        assertEquals(9, MenuScreen.screenMode);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitUntil("the end of the script", () -> !scene().scriptRunner.isActive());
        // The task's 100 silver counts only once the titles page is closed and the script has
        // ended.
        assertEquals(silver + 100, GameData.silver);
        assertTrue(DrawUtil.contains(Task.finishedTaskIds, 1));
        assertFalse(Task.indexOfTask(GameData.tasks, 1) >= 0);
        assertNull(chief.taskMarker);
    }

    @Test
    public void e_walkingOntoTheWarpEntersTheSecondScene() {
        atEntry();
        // Walking up from entry 0 reaches the warp.
        walk(GameRunner.UP, "the second scene", () -> GameData.currentScene == 2);
        GameRunner.waitUntil("its entry script", () -> scene().dialog != null);
        assertEquals("1.终于出了村子。", scene().dialog.lines[0]);
        assertEquals(120, me().x);
        assertEquals(240, me().y);
        readOn();
        // The script waits for the left soft key; another key only shows the hint again.
        GameRunner.waitUntil("the key wait", () -> scene().scriptRunner.running);
        GameRunner.press(GameRunner.DOWN);
        assertTrue(scene().scriptRunner.running);
        // The down key neither ended the wait nor moved the player.
        assertEquals(240, me().y);
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitUntil("the menu", () -> scene().subState == 1 && !scene().scriptRunner.isActive());
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitUntil("the map", () -> scene().subState == 0);
        // Back through the warp the first scene is entered at (160,40), not at entry 0.
        walk(GameRunner.DOWN, "the first scene again", () -> GameData.currentScene == 1 && scene().sprites != null);
        assertEquals(160, me().x);
        assertEquals(40, me().y);
    }

    @Test
    public void f_theBoxesOfTheMapStopThePlayer() {
        atEntry();
        walk(GameRunner.LEFT, "x 100", () -> me().x <= 100);
        // The wall's box ends at y 76: the feet stop at the first step that would touch it.
        walk(GameRunner.UP, "the wall", () -> me().y <= 82);
        // Ten more frames held up prove the player stays at 82, not merely that the walk stopped.
        Game.ScreenSize.keyPressed(GameRunner.UP);
        GameRunner.frames(10);
        Game.ScreenSize.keyReleased(GameRunner.UP);
        assertEquals(82, me().y);
    }

    @Test
    public void g_aKeyHeldOverAPauseIsDropped() {
        atEntry();
        Game.ScreenSize.keyPressed(GameRunner.UP);
        GameRunner.waitUntil("a step", () -> me().y < 370);
        Main.instance.pauseApp();
        Main.instance.startApp();
        // Released while 按任意键继续 shows; fire goes back to the map.
        Game.ScreenSize.keyReleased(GameRunner.UP);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(5, Game.gameState);
        // With no key down, five frames must leave y as it was: the up key held over the pause was
        // dropped.
        int y = me().y;
        GameRunner.frames(5);
        assertEquals(y, me().y);
    }

    @Test
    public void h_aChapterTitledWithAnImageScrollsItsTextAndGoesOn() {
        atEntry();
        // The image path stands in for the chapter's title only while showChapter loads the text.
        String story = DrawUtil.readText("/data/story.txt").replace("title=第一章", "title=/sys/arrow11.png");
        GameRunner.withText("/data/story.txt", story, () -> assertTrue(scene().showChapter(1)));
        // Fire held speeds the text up; a press once it has passed leads into scene 1.
        for (int i = 0; scene().chapterScreen != null; i++) {
            // 100 rounds of 10 frames bound the wait.
            assertTrue("the chapter does not end", i < 100);
            Game.ScreenSize.keyPressed(GameRunner.FIRE);
            GameRunner.frames(10);
            Game.ScreenSize.keyReleased(GameRunner.FIRE);
        }
    }
}
