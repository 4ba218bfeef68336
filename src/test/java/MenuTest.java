import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * The in-game menu played with keys: opened from the map with the left soft key, its pages driven
 * as KeyHandler reads them (left/right 2/5, up/down 1/6, fire 8, soft keys SELECT/BACK).
 */
public class MenuTest {
    private static final int LEFT = GameRunner.LEFT, RIGHT = GameRunner.RIGHT, DOWN = GameRunner.DOWN,
            FIRE = GameRunner.FIRE, YES = GameRunner.SOFT_LEFT, BACK = GameRunner.SOFT_RIGHT;

    /** A new game on the map, the menu opened from the scene at its home page. */
    private static GameScene openMenu() {
        if (Main.instance == null)
            GameRunner.startToTitle();
        // A new game each time, so silver and bags start as a new game's and the sale below pays
        // exactly 40.
        Main.instance.newGame();
        // The entry script and any dialog box must be gone first, so the soft key reaches the
        // scene.
        GameRunner.waitUntil("the map", () -> Game.gameState == 5 && Game.ScreenSize.scene.sprites != null
                && !Game.ScreenSize.scene.scriptRunner.isActive() && Game.ScreenSize.dialogBox == null);
        GameScene scene = Game.ScreenSize.scene;
        GameRunner.press(YES);
        assertNotNull("the soft key opens the menu", scene.menuScreen);
        assertEquals(1, MenuScreen.screenMode);
        return scene;
    }

    private static String dialogText() throws Exception {
        // message is private in ConfirmDialog, so it is read by reflection.
        java.lang.reflect.Field f = ConfirmDialog.class.getDeclaredField("message");
        f.setAccessible(true);
        return (String) f.get(Game.ScreenSize.dialogBox);
    }

    @Test
    public void onlySomeEquipmentRowsNameTheRoleTheyFit() {
        if (Main.instance == null)
            GameRunner.startToTitle();
        // The sword's row has no tenth column; the cap's row names role 2.
        String rows = DrawUtil.readText("/data/equip.txt").replace("寻常铁剑\t100\t50\t0\t0", "寻常铁剑\t100\t50\t0")
                .replace("粗布帽子\t40\t20\t0\t0", "粗布帽子\t40\t20\t0\t2");
        // clearData before loading and again in finally, so later tests load the shipped file
        // rather than these rows.
        GameRunner.withText("/data/equip.txt", rows, () -> {
            Equipment.clearData();
            Equipment.loadData();
        });
        try {
            // Equipment(1,1) is the sword, whose row lacks the tenth column: role 0.
            assertEquals(0, new Equipment(1, 1).getRoleId());
            assertEquals(2, new Equipment(2, 1).getRoleId());
        } finally {
            Equipment.clearData();
        }
    }

    @Test
    public void aPlayerWearsUsesSellsAndSpendsPoints() throws Exception {
        GameScene scene = openMenu();
        Hero hero = GameData.party[0];
        GameData.addEquipment(1, 1); // 铁剑, quality 1: attack +10
        Inventory.addItem(1, 2); // 小还丹: HP +100, one role
        Inventory.addItem(4, 5); // 兽皮: sells at 8
        // HP set to 10 so the 小还丹's +100 shows as 110.
        hero.stats[3] = 10;

        // 装备: the weapon slot, the sword, 穿上.
        int attack = hero.calcAttack();
        GameRunner.press(RIGHT, 2);
        GameRunner.press(FIRE);
        assertEquals(4, MenuScreen.screenMode);
        GameRunner.press(FIRE);
        GameRunner.press(FIRE);
        assertEquals("穿上", MenuScreen.detailLines[0]);
        GameRunner.press(FIRE);
        assertEquals(attack + 10, hero.calcAttack());
        // The worn sword has left the bag.
        assertNull(GameData.equipBag[0]);
        GameRunner.press(BACK, 2);

        // 物品: the item tab, 小还丹, 使用 on the first role.
        GameRunner.press(RIGHT);
        GameRunner.press(FIRE);
        GameRunner.press(FIRE);
        GameRunner.press(FIRE);
        assertEquals("使用", MenuScreen.detailLines[0]);
        GameRunner.press(FIRE);
        // Sub mode 11 picks the role; fire takes the first.
        assertEquals(11, MenuScreen.subMode);
        GameRunner.press(FIRE);
        assertEquals(110, hero.stats[3]);
        // Two given, one used: one left.
        assertEquals(1, Inventory.countOf(1));

        // Then 兽皮, 出售: the prompt names the silver the sale gives.
        GameRunner.press(DOWN);
        GameRunner.press(FIRE);
        assertEquals("出售", MenuScreen.detailLines[0]);
        GameRunner.press(FIRE);
        // Five 兽皮 at 8 each: 40.
        assertEquals("出售该道具获取银两40，是否出售？", dialogText());
        GameRunner.press(YES);
        assertEquals(40, GameData.silver);
        assertEquals(0, Inventory.countOf(4));
        GameRunner.press(BACK, 2);

        // 状态, then its attribute points: two on 金, confirmed, kept after the menu is closed.
        int metal = hero.stats[24];
        int free = hero.stats[29];
        GameRunner.press(LEFT, 3);
        GameRunner.press(FIRE);
        GameRunner.press(FIRE);
        assertEquals(10, MenuScreen.screenMode);
        // Two presses of right put two points on 金; fire confirms them.
        GameRunner.press(RIGHT, 2);
        GameRunner.press(FIRE);
        // Three backs leave the points page, the 状态 page and the menu.
        GameRunner.press(BACK, 3);
        assertNull("BACK on the home page closes the menu", scene.menuScreen);
        assertEquals(metal + 2, GameData.party[0].stats[24]);
        assertEquals(free - 2, GameData.party[0].stats[29]);
    }

    @Test
    public void theAttributePageShowsTheRolesValuesAfterARefusedKey() {
        openMenu();
        Hero hero = GameData.party[0];
        // The five elements (stats 24..28) and the free points (29), as the page shows them.
        int[] values = Arrays.copyOfRange(hero.stats, 24, 30);
        GameRunner.press(FIRE, 2);
        assertEquals(10, MenuScreen.screenMode);
        assertArrayEquals(values, Arrays.copyOf(MenuScreen.pointChangesAlt, 6));
        // Left with no point added is refused.
        GameRunner.press(LEFT);
        assertArrayEquals(values, Arrays.copyOf(MenuScreen.pointChangesAlt, 6));
        GameRunner.press(BACK, 3);
    }

    @Test
    public void theSkillAndComboPagesListOnlyRolesThatHaveThem() {
        // The second role has no skill and no combo: switching to it would leave KeyHandler's
        // keys failing on that role (no upgrade, the player held on the combo page).
        GameScene scene = openMenu();
        // The second role loses its skills so the skill page must pass over it.
        GameData.party[1].skills = null;
        GameRunner.press(RIGHT);
        GameRunner.press(FIRE);
        // Raw 35 switches role; with the second role passed over, fire still raises the first
        // role's skill to level 2.
        GameRunner.press(35);
        GameRunner.press(FIRE);
        assertEquals(2, GameData.party[0].skills[0].level);
        GameRunner.press(FIRE);
        GameRunner.press(BACK);

        // Only the first role has a combo, so 35 on the combo page must stay on it and BACK still
        // leaves.
        GameData.party[0].comboSkills = new ComboSkill[] { new ComboSkill(2) };
        GameRunner.press(RIGHT, 3);
        GameRunner.press(FIRE);
        assertEquals(11, MenuScreen.screenMode);
        GameRunner.press(35);
        GameRunner.press(BACK, 2);
        assertNull(scene.menuScreen);
    }
}
