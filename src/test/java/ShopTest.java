/*
 * Drives the shop screens with simulated key presses through GameRunner and then checks silver,
 * bag contents and which screen is open. Each test starts from newGame, which sets the silver
 * directly. atShopkeeper also opens a service menu of six entries, and the tests count cursor
 * steps from its first entry. Prices follow the data named above: 金创药 costs 20 and sells for 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shops as a player meets them: a shopkeeper's menu on the map (ShopMenu, EnchantMenu) and
 * the system page of the in-game menu (ItemShop, GiftRewardScreen). Data: /data/shop.txt,
 * item.txt (1 金创药 20/10, 3 攻击晶石, a weapon gem), equip.txt (1 铁剑), buybymoney.txt, gift.txt.
 */
public class ShopTest {
    /**
     * Soft-right serves as back or cancel and soft-left as confirm throughout these tests.
     */
    private static final int FIRE = GameRunner.FIRE, BACK = GameRunner.SOFT_RIGHT, OK = GameRunner.SOFT_LEFT;

    /** A new game with this much silver, standing at a shopkeeper whose menu is open. */
    private static GameScene atShopkeeper(int silver) {
        GameScene scene = newGame(silver);
        // The order of this array fixes every DOWN and UP count below: one down is 卖道具 and three
        // down is 卖装备. Two up, wrapping past 离开, is 镶嵌.
        scene.openServices(1, new String[] {"买道具", "卖道具", "买装备", "卖装备", "镶嵌", "离开"});
        return scene;
    }

    /**
     * Starts the title first if no MIDlet exists yet. Silver is set only after the wait, once the
     * new game's own setup has run.
     */
    static GameScene newGame(int silver) {
        if (Main.instance == null)
            GameRunner.startToTitle();
        Main.instance.newGame();
        GameRunner.waitUntil("the first scene", () -> Game.gameState == 5 && Game.ScreenSize.scene.sprites != null);
        GameData.silver = silver;
        return Game.ScreenSize.scene;
    }

    /** Opens the in-game menu, its system page, and the entry that many rows down. */
    static void systemPageEntry(int row) {
        // Soft-left opens the in-game menu and left moves to the system page, which the assert
        // identifies as screen mode 8.
        GameRunner.press(OK);
        GameRunner.press(GameRunner.LEFT);
        GameRunner.press(FIRE);
        assertEquals(8, MenuScreen.screenMode);
        GameRunner.press(GameRunner.DOWN, row);
        GameRunner.press(FIRE);
    }

    @Test
    public void buyingTakesThePriceAndSellingPaysTheSellPrice() {
        GameScene scene = atShopkeeper(100);
        // The first fire opens the buy list (subState 3), and the next two pick and confirm the
        // item: 100 - 20 = 80.
        GameRunner.press(FIRE);
        assertEquals(3, scene.subState);
        GameRunner.press(FIRE, 2);
        assertEquals(80, GameData.silver);
        assertEquals(1, Inventory.countOf(1));
        // Back leaves the list for the service menu itself, with no view and the main menu shown
        // again.
        GameRunner.press(BACK);
        assertEquals(0, scene.subState);
        assertNull(scene.view);
        assertFalse(scene.mainMenu.hidden);

        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(FIRE);
        // Selling the one item back pays its sell price: 80 + 10 = 90.
        GameRunner.press(FIRE, 2);
        assertEquals(90, GameData.silver);
        assertEquals(0, Inventory.countOf(1));
    }

    @Test
    public void soldEquipmentLeavesTheBagForItsSellPrice() {
        GameScene scene = atShopkeeper(0);
        GameData.addEquipment(1, 1);
        // The price is read before the sale, while the sword is still in the bag. Silver starts at
        // 0, so the final silver must equal it exactly.
        int price = GameData.equipBag[0][0].getSellPrice();
        GameRunner.press(GameRunner.DOWN, 3);
        GameRunner.press(FIRE);
        GameRunner.press(FIRE, 2);
        assertEquals(price, GameData.silver);
        assertEquals(0, GameData.countEquip(1));
        assertEquals(3, scene.subState);
    }

    @Test
    public void tooLittleSilverOffersSilverAndChangesNothing() {
        // 10 silver is less than the price of 20, so the third fire brings up a dialog box instead
        // of buying. Accepting it with soft-left switches to an extra screen, and back returns to
        // the buy list with silver untouched.
        GameScene scene = atShopkeeper(10);
        GameRunner.press(FIRE, 3);
        assertNotNull(Game.ScreenSize.dialogBox);
        assertEquals(10, GameData.silver);
        assertEquals(0, Inventory.countOf(1));
        GameRunner.press(OK);
        assertTrue(scene.pendingSwitch);
        assertEquals(1, scene.extraScreen.state);
        GameRunner.press(BACK);
        assertNull(scene.extraScreen);
        assertEquals(3, scene.subState);
        assertEquals(10, GameData.silver);
    }

    @Test
    public void gemPutIntoEquipmentRaisesItsAttribute() {
        GameScene scene = atShopkeeper(0);
        GameData.addEquipment(1, 1);
        Inventory.addItem(3, 2);
        Equipment sword = GameData.equipBag[0][0];
        // The sword's attribute and the gem count are read first. Setting one of the two gems
        // raises the attribute by 10 and leaves one gem, and the same sword object stays in bag
        // slot 0.
        int attack = sword.getAttribute2();
        GameRunner.press(GameRunner.UP, 2);
        GameRunner.press(FIRE);
        assertNotNull(scene.subMenu);
        // Choose the sword, go to its first hole, choose the gem, set it.
        GameRunner.press(FIRE, 2);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(FIRE, 2);
        assertEquals(attack + 10, sword.getAttribute2());
        assertEquals(1, Inventory.countOf(3));
        GameRunner.press(FIRE);
        GameRunner.press(BACK);
        assertNull(scene.subMenu);
        assertEquals(sword, GameData.equipBag[0][0]);
    }

    @Test
    public void serviceShopSellsForSilver() {
        GameScene scene = newGame(5000);
        // expTemp[2] is read before the purchase and should rise by one with it. The third entry
        // of the 藏经阁 shop takes 3000 of the 5000 silver.
        short times = ItemShop.expTemp[2];
        systemPageEntry(2);
        assertEquals("藏经阁", scene.shopScreen.title);
        GameRunner.press(GameRunner.DOWN, 2);
        GameRunner.press(FIRE, 2);
        assertEquals(2000, GameData.silver);
        assertEquals(times + 1, ItemShop.expTemp[2]);
        assertEquals(2, scene.shopScreen.state);
        GameRunner.press(BACK, 2);
        assertNull(scene.shopScreen);
        assertEquals(1, scene.subState);
    }

    @Test
    public void spendingGiftIsGrantedOnce() {
        GameScene scene = newGame(0);
        // totalExp of 2 and a cleared claim record make the gift claimable. The first claim pays
        // 1000 silver and five of item 1, and the second pays nothing.
        ItemShop.totalExp = 2;
        GiftRewardScreen.claimedIds = null;
        systemPageEntry(3);
        assertEquals(7, scene.subState);
        GameRunner.press(FIRE, 2);
        assertEquals(1000, GameData.silver);
        GameRunner.press(FIRE, 2);
        assertEquals(1000, GameData.silver);
        assertEquals(5, Inventory.countOf(1));
        GameRunner.press(FIRE);
        assertNull(Game.ScreenSize.dialogBox);
    }
}
