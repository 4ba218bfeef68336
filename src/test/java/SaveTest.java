import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saves through the system page of the in-game menu, loads them back from the menu and from the
 * title, and the autosave after a purchase. The tests share one game; the last one leaves it in
 * the pay screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Rows on the system page, counted as DOWN presses from its first entry. LOAD is one row below
     * SAVE, which emptyAndExtraSlots relies on.
     */
    private static final int SHOP = 2, SAVE = 4, LOAD = 5, TO_TITLE = 8;

    @Test
    public void aSavedGameComesBackAsSaved() {
        newGameOnTheMap();
        walk(GameRunner.RIGHT, 4);
        // What fights, shops and menus give along the way.
        Hero lead = GameData.party[0];
        lead.skills[0].level = 3;
        lead.comboSkills = new ComboSkill[] { new ComboSkill(2) };
        Artifact.addArtifact(lead, 1);
        lead.artifacts[0].activated = true;
        lead.equipments[0] = new Equipment(1, 2);
        Switch.openedSwitches = new short[] { 3 };
        GameData.addEquipment(1, 3);
        Inventory.addItem(1, 3);
        GameData.addGold(250);
        systemPage(SAVE);
        GameRunner.press(GameRunner.FIRE);
        // Waits until the save task has finished and its message box is up, so the message and the
        // record are read only after the write.
        GameRunner.waitUntil("the save message", () -> Game.ScreenSize.scene.menuScreen.saveTask == null
                && Game.ScreenSize.dialogBox != null);
        assertEquals("player01 BT 存储完成，已保存到第 1 个记录，谢谢支持！", field(Game.ScreenSize.dialogBox, "message"));
        assertEquals("记录1：" + lead.name + " 1级", GameData.saveNames[0]);
        // The record is read right after the save. resaved() overwrites slot 1 later, so it cannot
        // be read again afterwards.
        byte[] saved = GameData.readRecord(GameData.saveStore + 0);
        GameRunner.press(GameRunner.FIRE);
        // Closes the message and backs out of the menu. The position is read only once the player
        // is back on the map.
        GameRunner.press(GameRunner.SOFT_RIGHT, 3);
        short x = player().x, y = player().y;
        int scene = GameData.currentScene;

        // State changed after the save: silver 250 to 150, item 1 from 3 to 8, and a new position.
        // Loading must undo all three.
        GameData.addGold(-100);
        Inventory.addItem(1, 5);
        walk(GameRunner.DOWN, 3);
        systemPage(LOAD);
        GameRunner.press(GameRunner.FIRE);
        onTheMap();
        assertEquals(250, GameData.silver);
        assertEquals(3, Inventory.countOf(1));
        assertEquals(x, player().x);
        assertEquals(y, player().y);
        assertEquals(scene, GameData.currentScene);
        assertEquals(3, GameData.party[0].skills[0].level);
        // Writing the loaded game again gives the same bytes, so every saved field survives a
        // round trip, not just the ones asserted.
        assertArrayEquals(saved, resaved());

        // Back to the title: 再续情缘 lands in the saved scene at the saved place.
        GameData.addGold(40);
        walk(GameRunner.LEFT, 2);
        toTitle();
        // DOWN moves to 再续情缘, the first FIRE chooses it, and the second FIRE loads slot 1.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
        onTheMap();
        assertEquals(scene, GameData.currentScene);
        assertArrayEquals(saved, resaved());
    }

    @Test
    public void aPurchaseSavesToTheFirstSlotOutsideTheHome() {
        newGameOnTheMap();
        // Row 2 costs 3000 silver: 8000 goes to 5000, then to 2000.
        GameData.addGold(8000);
        byte[] before = GameData.readRecord(GameData.saveStore + 0);
        // With the return point set, no autosave is expected. The first slot must keep the bytes
        // it had before the purchase.
        GameScene.hasReturnPoint = true;
        systemPage(SHOP);
        buyRow(2);
        assertEquals(5000, GameData.silver);
        assertArrayEquals(before, GameData.readRecord(GameData.saveStore + 0));
        GameScene.hasReturnPoint = false;
        // Backs out and opens the shop again, so the second purchase happens with hasReturnPoint
        // false.
        GameRunner.press(GameRunner.SOFT_RIGHT, 2);
        GameRunner.press(GameRunner.FIRE);
        buyRow(2);
        assertEquals(2000, GameData.silver);
        // This time the purchase wrote slot 1, matching what an explicit save writes now.
        assertArrayEquals(GameData.readRecord(GameData.saveStore + 0), resaved());
    }

    @Test
    public void emptyAndExtraSlots() {
        newGameOnTheMap();
        // An empty slot answers with its message.
        systemPage(LOAD);
        // The second slot has never been written in this game.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("没有存档数据", field(Game.ScreenSize, "noticeText"));
        // The extra slots stay closed until bought: the purchase frame opens and nothing is saved.
        GameRunner.press(GameRunner.SOFT_RIGHT);
        // From LOAD one row up is SAVE. Its second slot is one of the extra slots.
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertNotNull(Game.ScreenSize.scene.payScreen);
        assertEquals(6, Game.ScreenSize.scene.subState);
        assertNull(GameData.readRecord(GameData.saveStore + 1));
    }

    // The record the game writes now, as the autosave writes it.
    private static byte[] resaved() {
        // Overwrites slot 1 with the current game, so any earlier bytes must be read before this
        // call.
        GameData.saveSlot(0);
        return GameData.readRecord(GameData.saveStore + 0);
    }

    // A private field the screen shows (the message texts).
    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only the runtime class's own fields, not inherited ones.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Sprite player() {
        return Game.ScreenSize.scene.sprites[0];
    }

    private static void newGameOnTheMap() {
        // A game left on the map or in a menu by an earlier test is taken back to the title first.
        if (Main.instance != null && Game.gameState == 5)
            toTitle();
        GameRunner.startToTitle();
        Main.instance.newGameAllowed = true; // as 初涉江湖 sets it
        Main.instance.newGame();
        // The chapter screen may or may not appear. SOFT_RIGHT skips it if it does.
        GameRunner.waitUntil("the first chapter", () -> Game.ScreenSize.scene.chapterScreen != null
                || Game.ScreenSize.scene.sprites != null);
        GameRunner.press(GameRunner.SOFT_RIGHT); // 跳过
        onTheMap();
    }

    private static void onTheMap() {
        GameRunner.waitUntil("the map", () -> Game.gameState == 5 && Game.ScreenSize.scene.sprites != null
                && Game.ScreenSize.scene.subState == 0 && !Game.ScreenSize.scene.scriptRunner.isActive());
        GameRunner.frames(5);
    }

    private static void toTitle() {
        // Backs out of at most six screens. The bound stops the loop if a screen never returns to
        // subState 0.
        for (int i = 0; i < 6 && Game.ScreenSize.scene.subState != 0; i++)
            GameRunner.press(GameRunner.SOFT_RIGHT);
        systemPage(TO_TITLE);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.startToTitle();
    }

    private static void walk(int key, int frames) {
        // Holding the key for a number of frames sets the distance walked. The two frames after
        // release let the player stop before its position is read.
        Game.ScreenSize.keyPressed(key);
        GameRunner.frames(frames);
        Game.ScreenSize.keyReleased(key);
        GameRunner.frames(2);
    }

    // Opens the menu, its system page (the last home entry) and the entry in that row.
    private static void systemPage(int row) {
        // SOFT_LEFT opens the menu, and LEFT wraps from the first home entry to the last one.
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.press(GameRunner.LEFT);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.DOWN, row);
        GameRunner.press(GameRunner.FIRE);
    }

    // Buys the shop row with silver: the row, its description, confirm.
    private static void buyRow(int row) {
        GameRunner.press(GameRunner.DOWN, row);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
    }
}
