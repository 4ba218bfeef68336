/**
 * Battle drops. The loot is gathered as hidden cards in the battle's loot list (MenuList detailed
 * mode); after a victory it becomes the battle's list, and in phase 10 the player reveals one
 * card and gets it (BattleKeyHandler).
 */
public final class BattleLoot
{
    /**
     * Adds the drops of one killed monster as cards: lootId is its enemy id in /data/enemy.txt.
     * Each listed item becomes a stack of its count, tripled by the bought drop rate
     * (ItemShop.dropTemp); each listed equipment a piece of random quality.
     */
    public static void drop(int lootId) {
        BattleScreen battle = Game.ScreenSize.scene.subScreen;
        // Outside a fight nothing drops.
        if (battle == null) return;
        EnemyData enemy = new EnemyData(lootId, null);
        if (enemy.itemIdList == null) return;
        if (battle.loot == null) {
            // The list is created on the first drop, so loot stays null while nothing has dropped;
            // detailed mode shows the cards hidden.
            battle.loot = new MenuList();
            battle.loot.detailed = true;
        }
        for (int i = 0; i < enemy.itemIdList.length; i++) {
            int id = enemy.itemIdList[i];
            int count = enemy.itemCountList[i] * ItemShop.dropTemp[2];
            // A zero count, for example when the drop rate is 0, adds no card.
            if (count <= 0) continue;
            // The item table is checked first, so an id found in both tables drops as an item.
            if (Inventory.findIndex(id) >= 0) {
                battle.loot.addGoodsWithType(new Inventory(id, count), (byte) 0);
            } else if (Equipment.findIndex(id) >= 0) {
                Equipment piece = new Equipment(id, 0);
                // the card frame follows the quality (1..3 -> frames 0..2)
                battle.loot.addEquipmentWithType(piece, (byte) (piece.quality - 1));
            }
        }
        // The first card is selected so that phase 10 starts with a cursor.
        if (battle.loot.selectedIndex < 0 && battle.loot.getItemCount() > 0) {
            battle.loot.selectedIndex = 0;
        }
    }
}
