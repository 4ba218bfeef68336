/*
 * Keeps an item catalogue, read once from /data/item.txt, as parallel static arrays with one row
 * per item, and models each owned stack as an instance holding an item id and a count. findIndex
 * turns an id into a row index, and every per-item lookup goes through it, loading the table first
 * when needed. addItem and mergeItem grow or create stacks in GameData.items and report each unit
 * to Task. removeItem and removeItemOf shrink stacks and drop the empty ones. The lists are plain
 * arrays, rebuilt one element longer or shorter on each change.
 */
import java.io.DataInputStream;

public final class Inventory {
	/**
	 * Parallel catalogue columns: the same index reads one item's row in every one of these
	 * arrays, in file order.
	 */
	private static short[] ids = null;
	static String[] names = null;
	static byte[][] effectValues = null;
	static byte[] categories = null;
	private static int[][] extraValues = null;
	private static byte[] levels = null;
	static byte[] rarities = null;
	private static byte[] tiers = null;
	static byte[] weights = null;
	private static short[] basePrices = null;
	private static short[] sellPrices = null;
	static String[] descriptions = null;
	
	short itemId;
	int count = 0;
	int state = 0;
	
	/**
	 * Each constructor calls Equipment.nextId once, so even temporary instances made by addItem
	 * trigger it.
	 */
	public Inventory() {
			Equipment.nextId();
	}
	
	public Inventory(int example) {
		// Loads the catalogue before use so that findIndex can later resolve itemId.
		loadTable();
		itemId = (short) example;
		Equipment.nextId(); 
	}
	
	public Inventory(int example, int looks){
		loadTable();
		itemId = (short)example;
		Equipment.nextId();
		count = looks;
	}
	
	public static void loadTable() {
		String text = null;
		String[][] array;
		// The table loads only while names is null, so later calls do nothing. It needs
		// tab-separated rows between the item: and end markers, and it skips loading when parsing
		// yields null.
		if (names == null && (array = DrawUtil.parseSections(text = DrawUtil.readText("/data/item.txt"), "item:", "end", null, "\t")) != null) {
			// Clearing first makes every column start from null, so all columns are rebuilt
			// together and keep the same length.
			clearTables();
			// Columns by index: 0 id, 1 name, 2 comma list of bytes, 3 category, 4 comma list of
			// ints, 5 level, 6 rarity, 7 tier, 8 weight, 9 base price, 10 sell price, 11
			// description.
			for (short valueIndex = 0; valueIndex < array.length; ++valueIndex) {
				ids = DrawUtil.append(ids, DrawUtil.parseShort(array[valueIndex][0]));
				names = DrawUtil.append(names, array[valueIndex][1]);
				effectValues = DrawUtil.append(effectValues,
						DrawUtil.splitBytes(array[valueIndex][2], ","));
				categories = DrawUtil.append(categories,
						DrawUtil.parseByte(array[valueIndex][3]));
				extraValues = DrawUtil.append(extraValues,
						DrawUtil.splitInts(array[valueIndex][4], ","));
				levels = DrawUtil.append(levels, DrawUtil.parseByte(array[valueIndex][5]));
				rarities = DrawUtil.append(rarities, DrawUtil.parseByte(array[valueIndex][6]));
				tiers = DrawUtil.append(tiers, DrawUtil.parseByte(array[valueIndex][7]));
				weights = DrawUtil.append(weights, DrawUtil.parseByte(array[valueIndex][8]));
				basePrices = DrawUtil.append(basePrices, DrawUtil.parseShort(array[valueIndex][9]));
				sellPrices = DrawUtil.append(sellPrices, DrawUtil.parseShort(array[valueIndex][10]));
				descriptions = DrawUtil.append(descriptions, array[valueIndex][11]);
			}
		}
	}
	
	public static short findIndex(int id){
		short rowIndex = -1;
		loadTable();
		// An id of zero or less, or an empty table, gives -1; otherwise a linear scan returns the
		// first row whose id matches.
		for (int j = 0; id > 0 && ids != null && j < ids.length; ++j) {
			if (ids[j] != id)
				continue;
			rowIndex = (short)j;
			break;
		}
		return rowIndex;
	}
	
	public static short getPrice(int copy){
		short price = 0;
		short item;
		if ((item = findIndex(copy)) >= 0) {
			price = basePrices[item];
			if (Game.ScreenSize.scene.subScreen != null) {
				// While a sub-screen is open, 20 percent is added using integer division, so 150
				// becomes 180 and 7 becomes 8.
				price = (short) (price + (int) (price * 20 / 100));
			}
		}
		return price;
	}
	
	public final short getSellPrice() {
		short s = 0;
		short j = findIndex(this.itemId);
		if (j >= 0) {
			s = sellPrices[j];
			if (ItemShop.unlockedAttrD) {
				// The unlock adds half the sell price, rounded down, so 9 becomes 13.
				s = (short) (s + s / 2);
			}
		}
		return s;
	}
	
	public final void readFrom(DataInputStream obj) {
		try {
			// Only the count is read; if the read fails, the old count stays and the error is
			// printed.
			count = obj.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	public static void addItem(int item, int number) {
		loadTable();
		// Ids missing from the catalogue are ignored, with no stack and no Task event.
		short i = findIndex(item);
		if (i >= 0) {
			if (GameData.items == null) {
				Inventory res1 = new Inventory(item, number);
				GameData.items = appendItem(GameData.items, res1);
			}
			else {
				boolean found = false;
				// The first stack with the same id absorbs the amount; a new stack is made only
				// when none matches, even for a number of zero.
				for (int j = 0; GameData.items != null && j < GameData.items.length; ++j) {
					if (GameData.items[j].itemId != item)
						continue;
					GameData.items[j].count = GameData.items[j].count + number;
					found = true;
					break;
				}
				if (!found) {
					Inventory res2 = new Inventory(item, number);
					GameData.items = appendItem(GameData.items, res2);
				}
			}
			// Task is told once per unit, so adding 3 makes three onItemObtained calls.
			for (int n = 0; n < number; n++)
				Task.onItemObtained((short) item);
		}
	}

	public static void mergeItem(Inventory item) {
		if (item == null) {
			return;
		}
		short index;
		if ((index = Inventory.findIndex(item.itemId)) >= 0) {
			if (GameData.items == null) {
				// The passed object itself is stored, so the caller's instance becomes the stack.
				GameData.items = appendItem(GameData.items, item);
			} else {
				boolean gotItem = false;
				for (int i = 0; GameData.items != null && i < GameData.items.length; i++) {
					if (GameData.items[i].itemId == item.itemId) {
						GameData.items[i].count += item.count;
						gotItem = true;
						break;
					}
				}
				if (!gotItem) {
					GameData.items = appendItem(GameData.items, item);
				}
			}
			for (int n = 0; n < item.count; n++)
				Task.onItemObtained(item.itemId);
		}
	}
	
	private static Inventory[] appendItem(Inventory[] items, Inventory item) {
		Inventory[] result = null;
		if (items == null) {
			result = new Inventory[1];
			result[0] = item;
		} else {
			// Each append allocates a new array one element longer, so callers must keep the
			// returned array.
			result = new Inventory[items.length + 1];
			System.arraycopy(items, 0, result, 0, items.length);
			result[result.length - 1] = item;
		}
		return result;
	}
	
	// 每个匹配的物品堆都扣除 number 个
	public static void removeItem(int item, int number) {
		if (GameData.items == null) {
			return;
		}
		short slot = 0;
		// number is never reduced here, so each matching stack loses up to number units; stacks of
		// 5 and 2 with number 4 end at 1 and 0.
		while (number > 0 && slot < GameData.items.length) {
			if (GameData.items[slot].itemId == item) {
				if (GameData.items[slot].count > number) {
					GameData.items[slot].count = GameData.items[slot].count - number;
				}
				else {
					GameData.items[slot].count = 0;
				}
			}
			++slot;
		}
		// Walking backward means a removal only shifts entries already checked. Stacks at zero or
		// below are dropped, and removing the last one leaves GameData.items null.
		for (int i = GameData.items.length - 1; i >= 0; --i) {
			if (GameData.items[i].count > 0) continue;
			GameData.items = removeAt(GameData.items, i);
		}
	}
	
	public static void removeItemOf(Inventory item, int number) {
		if (GameData.items == null) {
			return;
		}
		short counter = 0;
		while (number > 0 && counter < GameData.items.length) {
			// Matching is by the given stack's id, so every stack of that item is reduced, not
			// only the passed object.
			if (GameData.items[counter].itemId == item.itemId) {
				if (GameData.items[counter].count > number) {
					GameData.items[counter].count = GameData.items[counter].count - number;
				}
				else {
					GameData.items[counter].count = 0;
				}
			}
			++counter;
		}
		for (int k = GameData.items.length - 1; k >= 0; --k) {
			if (GameData.items[k].count > 0) continue;
			GameData.items = removeAt(GameData.items, k);
		}
	}
	
	public static Inventory[] removeAt(Inventory[] items, int index) {
		// Emptying a one-element array yields null rather than an empty array. The passed array is
		// shifted in place before the shorter copy is made.
		if (items == null || items.length == 1)
			return null;
		for (int i = index; i < items.length - 1; ++i) {
			items[i] = items[i + 1];
		}
		Inventory[] res = new Inventory[items.length - 1];
		System.arraycopy(items, 0, res, 0, items.length - 1);
		return res;
	}
	
	public static short countOf(int copy) {
		short total = 0;
		for (short j = 0; GameData.items != null && j < GameData.items.length; ++j) {
			if (GameData.items[j] == null || GameData.items[j].itemId != copy)
				continue;
			// The sum is kept in a short, so totals above 32767 wrap around.
			total = (short)(total + GameData.items[j].count);
		}
		return total;
	}
	
	public static short countKinds() {
		short kindCount = 0;
		short index;
		for (short i = 0; GameData.items != null && i < GameData.items.length; ++i) {
			// Stacks with unknown ids, and those in category 4 or 7, are not counted.
			if ((index = findIndex(GameData.items[i].itemId)) < 0 || categories[index] == 4 || categories[index] == 7)
				continue;
			kindCount = (short)(kindCount + 1);
		}
		return kindCount;
	}
	
	public static void clearTables() {
		ids = null;
		names = null;
		effectValues = null;
		categories = null;
		extraValues = null;
		levels = null;
		rarities = null;
		tiers = null;
		weights = null;
		basePrices = null;
		sellPrices = null;
		descriptions = null;

	}
	
	/**
	 * Returns 0 for unknown ids, as getSubtype does; getExtra returns null instead.
	 */
	public static byte getEffect(int copy) {
		short item;
		if ((item = findIndex(copy)) >= 0) {
			// The value comes from column 7 of item.txt.
			return tiers[item];
		}
		return 0;
	}

	// Column 5 of item.txt; 1 = the item targets a single role (which column is meant is not in the code).
	public static byte getSubtype(int copy) {
		short item;
		if ((item = findIndex(copy)) >= 0) {
			return levels[item];
		}
		return 0;
	}

	public static int[] getExtra(int copy) {
		short item;
		if ((item = findIndex(copy)) >= 0) {
			// The stored array is returned directly, so changes to it alter the catalogue row.
			return extraValues[item];
		}
		return null;
	}
}
