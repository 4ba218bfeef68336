import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The scripts of /data/script.txt that teach and reward, each from a new game: the master's
 * tutorial fight (script 6, under cheatAll), his hide task and the combo it gives, the chief's
 * artifact and the title (a kind-3 task) whose bonus later victories pay.
 */
public class ScriptTest {
    private static final int FIRE = GameRunner.FIRE, BACK = GameRunner.SOFT_RIGHT, RIGHT = GameRunner.RIGHT;

    private static GameScene scene() {
        return Game.ScreenSize.scene;
    }

    private static ScriptRunner runner() {
        return scene().scriptRunner;
    }

    private static void newGame() {
        if (Main.instance == null)
            GameRunner.startToTitle();
        Main.instance.newGame();
        // Starts only from an idle map: no script running and no dialog box left open.
        GameRunner.waitUntil("the map", () -> Game.gameState == 5 && scene().sprites != null
                && !runner().isActive() && Game.ScreenSize.dialogBox == null);
    }

    // Starts a character's script and plays it on (see readOn); returns the lines it showed.
    private static java.util.Set<String> talkTo(int script) {
        runner().start(script);
        GameRunner.waitUntil("the first line", () -> scene().dialog != null);
        return readOn();
    }

    // Fire through the lines and boxes until the script asks, opens a screen or ends; returns the
    // lines shown.
    private static java.util.Set<String> readOn() {
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0;; i++) {
            // Bounds the loop at 80 steps, so a script that never stops fails instead of hanging
            // the run.
            assertTrue("the script does not stop", i < 80);
            MessageWindow dialog = scene().dialog;
            if (dialog != null && dialog.lines != null)
                seen.addAll(java.util.Arrays.asList(dialog.lines));
            // Fire passes message boxes and plain lines. An option list is left for the caller to
            // answer.
            if (Game.ScreenSize.dialogBox != null || dialog != null && dialog.mode != MessageWindow.MODE_OPTIONS)
                GameRunner.press(FIRE);
            else if (dialog != null || !runner().isActive() || scene().subState != 0)
                return seen;
            else
                GameRunner.frames(2);
        }
    }

    // The second option of the dialogue, and on.
    private static java.util.Set<String> answerNo() {
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(FIRE);
        return readOn();
    }

    // The 技能 command's first entry, the plain attack, on the first target.
    private static void attack() {
        // Moves the command cursor left until it rests on command 1.
        while (GameState.menuAction != 1)
            GameRunner.press(GameRunner.LEFT);
        // Three presses: the command, its first entry, then the first target.
        GameRunner.press(FIRE, 3);
    }

    // Whoever's turn it is attacks, and the report and loot are closed, until the check holds.
    private static void playUntil(String what, GameRunner.Check check) {
        // Thirty seconds of wall-clock time for the whole fight, not a frame count.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Only the command choice (phase 2, subPhase 0) is acted on. Phases 5 and 10 are
            // closed with fire, and anything else just runs frames.
            if (GameState.phase == 2 && GameState.subPhase == 0)
                attack();
            else if (GameState.phase == 5 || GameState.phase == 10)
                GameRunner.press(FIRE);
            else
                GameRunner.frames(2);
        }
    }

    // The bandit of /data/enemy.txt, made to outlast the test's blows.
    private static BattleScreen fightABandit() {
        BattleScreen.begin(new short[] {1});
        BattleScreen battle = scene().subScreen;
        // The later checks compare the bandit's HP against this 5000.
        battle.monsters[0].battleState.stats[0] = 5000;
        return battle;
    }

    @Test
    public void theTutorialFightIsPlayedByTheScriptsKeys() {
        newGame();
        talkTo(6);
        GameRunner.press(FIRE); // 请赐教
        GameRunner.waitUntil("the first turn", () -> scene().subScreen != null && GameState.phase == 2);
        // During the fight the script still runs and decides which keys count.
        assertTrue(runner().running);
        // Another key only shows the hint again: the command cursor stays.
        GameRunner.press(GameRunner.DOWN);
        // DOWN does not move the cursor off command 1. It only repeats the hint.
        assertEquals(1, GameState.menuAction);
        assertEquals("按左软键选技能", Game.ScreenSize.noticeText);
        GameRunner.press(FIRE);
        assertEquals(1, GameState.subPhase);
        assertEquals("按左软键选攻击", Game.ScreenSize.noticeText);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, GameState.subPhase);
        GameRunner.press(FIRE);
        assertEquals(2, GameState.subPhase);
        GameRunner.press(FIRE);
        // After the third accepted key the script lets go, and the fight plays on normally.
        assertFalse(runner().running);
        playUntil("the end of the fight", () -> scene().subScreen == null);
        GameRunner.waitUntil("the master's line", () -> scene().dialog != null);
        assertEquals("105.出招便是如此。", scene().dialog.lines[0]);
        assertFalse(runner().cheatAll);
    }

    @Test
    public void theHideTaskIsRefusedThenDoneAndGivesACombo() {
        newGame();
        talkTo(6);
        // Task 3 asks for task 1 to be finished first: refused, the script takes its other branch.
        assertTrue(answerNo().contains("105.村东山贼猖獗，少侠先去帮村长吧。"));
        // After the refusal, task 3 is not in the held tasks.
        assertTrue(Task.indexOfTask(GameData.tasks, 3) < 0);
        Task.accept(1);
        Task.complete(1); // the bandit beaten, as script 4 does
        talkTo(6);
        assertTrue(answerNo().contains("105.山贼身上就有兽皮。"));
        Task task = GameData.tasks[Task.indexOfTask(GameData.tasks, 3)];

        // The hides count as they come into the bag; the third one completes the task.
        Inventory.addItem(4, 2);
        // Two hides are not enough. The task needs three.
        assertFalse(task.canComplete());
        Inventory.addItem(4, 1);
        assertTrue(task.canComplete());
        int silver = GameData.silver;
        talkTo(6);
        // The script pays 50 silver, takes all three hides, and opens the menu (subState 1).
        assertEquals(1, scene().subState);
        assertEquals(silver + 50, GameData.silver);
        assertEquals(0, Inventory.countOf(4));
        assertTrue(DrawUtil.contains(Task.finishedTaskIds, 3));
        Hero lead = GameData.party[0];
        assertEquals(1, lead.comboSkills.length);

        // The menu the script opened, closed from its home page with the back key: the map again.
        GameRunner.press(BACK);
        GameRunner.waitUntil("the map", () -> scene().subState == 0 && !runner().isActive());
        int y = scene().sprites[0].y;
        Game.ScreenSize.keyPressed(GameRunner.DOWN);
        GameRunner.frames(5);
        Game.ScreenSize.keyReleased(GameRunner.DOWN);
        assertTrue("the player walks", scene().sprites[0].y != y);

        // 连技: both moves set to 烈火掌 unlock it.
        GameRunner.press(GameRunner.SOFT_LEFT);
        // Four entries to the right of the home page's first entry.
        GameRunner.press(RIGHT, 4);
        GameRunner.press(FIRE);
        assertEquals(11, MenuScreen.screenMode);
        GameRunner.press(FIRE, 4);
        ComboSkill combo = lead.comboSkills[0];
        assertTrue(combo.unlocked);
        // Up to five back presses close the menu. More than that fails the test.
        for (int i = 0; scene().menuScreen != null; i++) {
            assertTrue("the menu does not close", i < 5);
            GameRunner.press(BACK);
        }

        // In battle, the 连技 tab: the combo costs its MP and strikes.
        BattleScreen battle = fightABandit();
        Hero boss = battle.monsters[0];
        // The check waits for the lead's own turn, since another hero's turn would spend someone
        // else's MP.
        playUntil("the lead's turn", () -> GameState.phase == 2 && GameState.subPhase == 0 && battle.hero == lead);
        int mp = lead.stats[5];
        // The cost is read before the combo is used, so the MP check compares before and after.
        int cost = combo.totalMpCost(lead);
        GameRunner.press(FIRE);
        // RIGHT moves to tab 1, 连技. The two FIREs choose the combo and its target.
        GameRunner.press(RIGHT);
        assertEquals(1, GameState.skillTab);
        GameRunner.press(FIRE, 2);
        // hasAction back at 0 means the action has been carried out.
        playUntil("the combo", () -> lead.hasAction == 0);
        assertEquals(mp - cost, lead.stats[5]);
        assertTrue(boss.battleState.stats[0] < 5000);
    }

    @Test
    public void theChiefsArtifactNeedsItsHideAndRageAndTheTitlePaysItsBonus() {
        newGame();
        // The title of /data/task.txt (kind 3) is held from the new game on.
        assertTrue(Task.indexOfTask(GameData.tasks, 2) >= 0);
        Task.accept(1);
        Task.complete(1);
        // Script 3, run with task 1 complete, finishes task 2 and gives the artifact.
        talkTo(3);
        assertTrue(DrawUtil.contains(Task.finishedTaskIds, 2));
        // The script shows it on the page of titles, among the finished ones.
        assertEquals(9, MenuScreen.screenMode);
        GameRunner.press(RIGHT);
        assertEquals("为民除害", scene().menuScreen.taskMenu.getSelectedName());
        GameRunner.press(BACK);
        GameRunner.waitUntil("the end of the script", () -> !runner().isActive());
        Hero lead = GameData.party[0];
        assertEquals(1, lead.artifacts.length);

        BattleScreen battle = fightABandit();
        Hero boss = battle.monsters[0];
        playUntil("the lead's turn", () -> GameState.phase == 2 && GameState.subPhase == 0 && battle.hero == lead);
        GameRunner.press(RIGHT); // 法宝
        GameRunner.press(FIRE);
        assertEquals(6, GameState.subPhase);
        GameRunner.press(FIRE);
        assertEquals("未激活，无法召唤", Game.ScreenSize.noticeText);
        // Item 4, the hide, activates the artifact. The next try fails only on rage.
        Inventory.addItem(4, 1);
        GameRunner.press(FIRE);
        assertEquals("怒气不足", Game.ScreenSize.noticeText);
        // The failed summons did not use up the lead's turn.
        assertEquals(0, lead.hasAction);
        // Every action a hero finishes adds rage.
        GameRunner.press(BACK);
        playUntil("the rage", () -> GameData.ragePool >= 10);
        playUntil("the lead's turn", () -> GameState.phase == 2 && GameState.subPhase == 0 && battle.hero == lead);
        int hp = boss.battleState.stats[0];
        GameRunner.press(RIGHT);
        GameRunner.press(FIRE, 2);
        // The summon takes 10 rage, the amount waited for above.
        assertEquals(10, GameData.rageSpent);
        playUntil("the summon", () -> lead.hasAction == 0);
        assertTrue(boss.battleState.stats[0] < hp);

        // The victory pays the title's bonus: exp and silver +50%, 30 HP and MP back.
        boss.battleState.stats[0] = 1;
        int silver = GameData.silver;
        lead.stats[2] = 100000;
        int exp = lead.stats[1];
        lead.stats[5] = 0;
        playUntil("the end of the fight", () -> scene().subScreen == null);
        // The bandit's base of 30 silver and 50 exp, each with 50% added, gives 45 and 75.
        assertEquals(silver + 45, GameData.silver);
        assertEquals(exp + 75, lead.stats[1]);
        // MP was set to 0, so the 30 restored shows on its own.
        assertEquals(30, lead.stats[5]);
    }

    @Test
    public void anEquipmentRewardTakesTheQualityOfItsRule() {
        newGame();
        // Task 1 also gives three swords of quality 2 (bonus type 4: id, count, quality).
        String rows = DrawUtil.readText("/data/task.txt").replace("\t2,100\n", "\t2,100|4,1,3,2\n");
        GameRunner.withText("/data/task.txt", rows, () -> {
            Task.reset();
            Task.loadTasks();
        });
        try {
            int before = GameData.countEquip(1);
            Task.accept(1);
            Task.submit(1);
            readOn();
            Equipment[] swords = GameData.equipBag[0];
            assertEquals(before + 3, GameData.countEquip(1));
            // The three newest entries of the group are the rewarded swords.
            for (int i = swords.length - 3; i < swords.length; i++)
                assertEquals(2, swords[i].quality);
        } finally {
            // Drops the tasks read from the changed text, also when an assertion fails.
            Task.reset();
        }
    }
}
