/*
 * Tests that drive one running game by key presses through GameRunner: fights start either through
 * script 4 (as the "battle" script line does) or straight through BattleScreen.begin, and each
 * outcome is checked afterwards. A won fight is checked for its MP cost, silver, exp and loot, a
 * flight and a defeat for the script branch they lead to, and there are also item use and a
 * shortened enemy row. All tests share the game state that newGameOnTheMap builds once, so each
 * fight first clears what the one before left through onTheMap and must end with the battle screen
 * closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fights started from the first map scene of a new game (as the script command "battle" does)
 * and played with the keys: won, fled and lost.
 */
public class BattleTest {
    /**
     * Key code for GameRunner.press; 57 is the character code of '9'.
     */
    private static final int NINE = 57;

    @BeforeClass
    public static void newGameOnTheMap() {
        // Runs once for the whole class, so every test plays on the same party, inventory and
        // silver.
        GameRunner.startToTitle();
        Main.instance.newGame();
        long end = System.currentTimeMillis() + 20000;
        // Ready means game state 5, a scene with its sprites loaded and no chapter screen; a
        // chapter that shows is advanced with FIRE, and after 20 seconds the setup fails.
        while (!(Game.gameState == 5 && Game.ScreenSize.scene != null && Game.ScreenSize.scene.chapterScreen == null
                && Game.ScreenSize.scene.sprites != null)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the first scene did not come");
            if (Game.ScreenSize.scene != null && Game.ScreenSize.scene.chapterScreen != null)
                GameRunner.press(GameRunner.FIRE);
            GameRunner.frames(2);
        }
        // The skills of /data/sk.txt, as the technique page teaches them.
        for (int i = 0; i < GameData.party.length; i++) {
            // Skill ids 1 and 2 at level 1, so the skill list reads 攻击 and then these two, which
            // the won-fight test walks with DOWN.
            GameData.teachSkill(GameData.party[i], 1, 1);
            GameData.teachSkill(GameData.party[i], 2, 1);
        }
    }

    // What a fight before left open (the script's last lines) is closed first.
    private static void onTheMap() {
        long end = System.currentTimeMillis() + 20000;
        // A dialog still open or a script still running would catch the test's key presses, so
        // FIRE is pressed until both are gone, failing after 20 seconds.
        while (Game.ScreenSize.scene.dialog != null || Game.ScreenSize.scene.scriptRunner.isActive()) {
            assertTrue("the script did not end", System.currentTimeMillis() < end);
            GameRunner.press(GameRunner.FIRE);
        }
    }

    /**
     * The bandit of the first scene (script 4 of /data/script.txt: say, battle 1, then a line for
     * each outcome): his line is closed and the fight begins.
     */
    private static BattleScreen fightTheBandit() {
        onTheMap();
        // start drops any run and loads script 4; FIRE closes its say window, and the battle line
        // that follows opens the fight.
        Game.ScreenSize.scene.scriptRunner.start(4);
        long end = System.currentTimeMillis() + 20000;
        while (Game.ScreenSize.scene.subScreen == null) {
            assertTrue("the bandit's fight did not start", System.currentTimeMillis() < end);
            GameRunner.press(GameRunner.FIRE);
        }
        BattleScreen battle = Game.ScreenSize.scene.subScreen;
        // subState 2 means a battle screen is up; the map is back at 0 once it closes.
        assertEquals(2, Game.ScreenSize.scene.subState);
        GameRunner.waitUntil("the battle music", () -> BattleScreen.MUSIC.equals(Main.musicName));
        return battle;
    }

    // The script goes on after the fight with the line for its outcome.
    private static void scriptSays(String words) {
        // Only the first dialog line is searched, where the script's outcome line shows.
        GameRunner.waitUntil("the bandit's " + words, () -> Game.ScreenSize.scene.dialog != null
                && Game.ScreenSize.scene.dialog.lines[0].indexOf(words) >= 0);
    }

    private static BattleScreen fight(int enemyId) {
        onTheMap();
        // Started without a script, so no phase branch and no outcome line follow this fight.
        BattleScreen.begin(new short[] {(short)enemyId});
        BattleScreen battle = Game.ScreenSize.scene.subScreen;
        assertNotNull(battle);
        assertEquals(2, Game.ScreenSize.scene.subState);
        GameRunner.waitUntil("the battle music", () -> BattleScreen.MUSIC.equals(Main.musicName));
        return battle;
    }

    private static void waitForCommand() {
        // Phase 2 with subPhase 0 is a hero choosing a top command; 5 and 6 are the won and lost
        // result screens; a closed battle also ends the wait.
        GameRunner.waitUntil("a hero's turn", () -> Game.ScreenSize.scene.subScreen == null
                || GameState.phase == 2 && GameState.subPhase == 0 || GameState.phase == 5 || GameState.phase == 6);
    }

    // The hero whose turn it is picks top command n (1 技能, 3 逃跑, ...) and confirms it.
    private static void command(int n) {
        while (GameState.menuAction != n)
            GameRunner.press(GameState.menuAction < n ? GameRunner.RIGHT : GameRunner.LEFT);
        GameRunner.press(GameRunner.FIRE);
    }

    // 技能 -> 攻击 -> the first living monster.
    private static void attack(BattleScreen battle) {
        command(1);
        // Index 0 of the skill list is 攻击; the first FIRE picks it, the second confirms the
        // target.
        while (battle.menu.selectedIndex > 0)
            GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
    }

    @Test
    public void aSkillCostsItsMpAndAttacksWinExpSilverAndLoot() {
        int silver = GameData.silver;
        int hides = Inventory.countOf(4);
        BattleScreen battle = fightTheBandit();
        int[] exp = new int[battle.heroes.length];
        int[] level = new int[exp.length];
        for (int i = 0; i < exp.length; i++) {
            exp[i] = battle.heroes[i].stats[1];
            // stats[1] is read as exp and stats[0] as level, kept to compare after the win.
            level[i] = battle.heroes[i].stats[0];
        }
        waitForCommand();
        Hero caster = battle.hero;
        int mp = caster.stats[5];
        // The expected price of skill 1 at level 1, checked against stats[5] once the caster has
        // acted.
        int cost = Skill.calcMpCost(caster, (short)1, (byte)1, (byte)1);
        // 技能 -> the list (攻击, 烈火掌, 回春术) -> 烈火掌 -> its target
        command(1);
        assertEquals(1, GameState.subPhase);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(2, GameState.subPhase);
        GameRunner.press(GameRunner.FIRE);
        long end = System.currentTimeMillis() + 60000;
        boolean paid = false;
        while (GameState.phase != 5) {
            assertTrue("the bandit outlived a minute", System.currentTimeMillis() < end);
            waitForCommand();
            // hasAction 0 is taken as the caster having acted; the MP check runs once, at the
            // first such turn.
            if (!paid && caster.hasAction == 0) {
                assertEquals(mp - cost, caster.stats[5]);
                paid = true;
            }
            if (GameState.phase == 2)
                attack(battle);
        }
        assertTrue(paid);
        assertNotNull("the result window", battle.report);
        // The bandit pays 30 silver and 50 exp to each hero; a hero who levelled up is let off the
        // exact exp check.
        assertEquals(silver + 30, GameData.silver);
        for (int i = 0; i < exp.length; i++)
            assertTrue("exp for " + battle.heroes[i].name, battle.heroes[i].stats[1] == exp[i] + 50
                    || battle.heroes[i].stats[0] > level[i]);
        GameRunner.press(GameRunner.FIRE);
        // FIRE on the result window leads to the loot cards (phase 10); the next FIRE turns a
        // card, which must be focused and add one of item 4.
        GameRunner.waitUntil("the loot cards", () -> GameState.phase == 10);
        GameRunner.press(GameRunner.FIRE);
        assertTrue(battle.menu.getSelectedItem().focused);
        assertEquals(hides + 1, Inventory.countOf(4));
        GameRunner.press(GameRunner.FIRE);
        // The last FIRE closes the fight; phase 1 is a win, and the script goes on with its
        // winning line.
        assertNull(Game.ScreenSize.scene.subScreen);
        assertEquals(0, Game.ScreenSize.scene.subState);
        assertEquals(1, Game.ScreenSize.scene.scriptRunner.phase);
        scriptSays("好汉饶命");
    }

    // Picks 逃跑 at every turn until a flight succeeds.
    private static void flee() {
        long end = System.currentTimeMillis() + 60000;
        while (Game.ScreenSize.scene.subScreen != null) {
            assertTrue("no flight in a minute", System.currentTimeMillis() < end);
            waitForCommand();
            if (Game.ScreenSize.scene.subScreen != null && GameState.phase == 2)
                command(3);
        }
    }

    @Test
    public void anEnemyRowMayLeaveOutItsAttributesAndItsFlag() {
        // The bandit's row names no attributes and has no flag column; the chief's row has one.
        String rows = DrawUtil.readText("/data/enemy.txt").replace("0,0\t30\t拦路抢劫的山贼", "0\t30\t拦路抢劫的山贼")
                .replace("力大无穷", "力大无穷\t7");
        GameRunner.withText("/data/enemy.txt", rows, () -> {
            EnemyData.reset();
            EnemyData.load();
        });
        try {
            // Enemy 2 is the chief, whose row now ends with the flag.
            assertEquals(7, new EnemyData(2, null).flag);
            fight(1);
            flee();
        } finally {
            // Reset in finally, so a failed assertion still drops the altered rows before the next
            // test.
            EnemyData.reset();
        }
    }

    @Test
    public void fleeingEndsTheFight() {
        fightTheBandit();
        flee();
        // Phase 0 is a flight, which takes the script's fled branch.
        assertEquals(0, Game.ScreenSize.scene.subState);
        assertEquals(0, Game.ScreenSize.scene.scriptRunner.phase);
        scriptSays("跑得倒快");
    }

    @Test
    public void anItemHealsTheChosenHeroAndIsUsedUp() {
        Inventory.addItem(1, 2); // 小还丹: category 1, one hero, HP +100 (/data/item.txt)
        BattleScreen battle = fight(1);
        waitForCommand();
        Hero user = battle.hero;
        Hero target = battle.heroes[0];
        // HP (stats[3]) is lowered to 30 so the +100 heal shows; the check only asks for more than
        // 80.
        target.stats[3] = 30;
        // Command 6 opens the items: subPhase 3 is the item list, 4 the hero it is used on.
        command(6);
        assertEquals(3, GameState.subPhase);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(4, GameState.subPhase);
        GameRunner.press(GameRunner.FIRE);
        // Other heroes' turns go to plain attacks until the user has acted.
        while (user.hasAction != 0) {
            waitForCommand();
            if (GameState.phase == 2 && user.hasAction != 0)
                attack(battle);
        }
        // Two were given and one used; fleeing afterwards leaves the map free for the next test.
        assertEquals(1, Inventory.countOf(1));
        assertTrue("healed: " + target.stats[3], target.stats[3] > 80);
        flee();
    }

    @Test
    public void aLostFightSendsThePartyBackToTheSceneAndTheScriptTakesItsBranch() {
        int scene = GameData.currentScene;
        BattleScreen battle = fightTheBandit();
        // The monster's stats[0] is raised and every hero left with 1 HP, so the heroes fall under
        // auto battle.
        battle.monsters[0].battleState.stats[0] = 5000;
        for (int i = 0; i < battle.heroes.length; i++)
            battle.heroes[i].stats[3] = 1;
        waitForCommand();
        // auto battle: the heroes attack the chief by themselves until they fall
        GameRunner.press(NINE);
        GameRunner.waitUntil("the defeat", () -> GameState.phase == 6);
        assertNotNull(Game.ScreenSize.scene.subScreen.report);
        GameRunner.press(GameRunner.FIRE);
        // The defeat sends the party back to the scene the fight began in, and phase -1 picks the
        // script's lost branch.
        assertEquals(scene, GameScene.returnSceneId);
        assertEquals(-1, Game.ScreenSize.scene.scriptRunner.phase);
        GameRunner.waitUntil("the scene again", () -> Game.ScreenSize.scene.subState == 0
                && Game.ScreenSize.scene.sprites != null && GameData.currentScene == scene);
        assertNull(Game.ScreenSize.scene.subScreen);
        // The party comes back with some HP left after the lost fight.
        assertTrue(GameData.party[0].stats[3] > 0);
        scriptSays("哈哈，不堪一击");
    }
}
