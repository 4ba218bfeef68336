import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The player's game state (money, bag, roles, tasks, counters), the role table and the save
 * slots. Everything is static.
 *
 * Role table /data/role.txt, rows between "role:" and "end", tab separated:
 * 0 role id · 1 name · 2 face file ("0" none) · 3 starting stats in the Hero.stats layout
 * ("a,b,..."; "0" = not a playable role) · 4 growth per level · 5 skill ids ("0" none) ·
 * 6 1 = in the party at a new game · 7 entry texts split by "|".
 * Loading tips: rows between "tips:" and "end" of the same file.
 *
 * Slot i is the record store saveStore + i, holding one record (see writeSlot).
 */
public final class GameData
{
    static Inventory[] items;
    // Unworn equipment, row = slot type - 1.
    static Equipment[][] equipBag;
    // The party, in order; its heroes are also in heroes.
    static Hero[] party;
    // Every playable role.
    static Hero[] heroes;
    static Task[] tasks;
    static int silver;
    static int reputation;
    static short[] ownedIds;
    static short[] unlocks;
    // Rage for artifacts: available = ragePool - rageSpent.
    static int ragePool;
    static int rageSpent;
    // Item stacks.
    static int bagCapacity;
    static int maxBagCapacity;
    // Equipment pieces.
    static int equipCapacity;
    static int maxEquipCapacity;
    static String startMusic;
    static String[] tips;
    // Record store whose existence lets the intro movie be skipped; also the slot store prefix.
    static String saveStore = "rpgsave";
    // One line per slot for the slot lists.
    static String[] saveNames;
    // Per slot summary label, null = empty slot.
    static String[] saveData;
    // The slot records as read by initCache; null = not read yet.
    static byte[][] cache;
    static boolean useCache = true;
    // Speaker/role table, index = findRole(id).
    static String[] roleNames;
    static String[] roleFaces;
    // Path of the emotion bubble animation when it exists.
    static Object emotions;
    static boolean useThumbRgb;
    static int battleRunTime;
    static short currentScene;
    static short nextScene;
    static short defaultBgm;
    // Record store of the shop data (ItemShop.saveData/loadData).
    static String shopRecord = "rpgshop";
    // The player's map place read from a slot, put back by restorePlace; placeX -1 = none.
    static short placeX = -1;
    static short placeY;
    static byte placeFacing;

    private static short[] roleIds;
    private static String[][] roleRows;
    // Event counters, index = event type (recordEvent/getStat).
    private static int[] counters;

    /**
     * Restores the new-game state: empty bag, money and counters, and the playable roles from the
     * role table with their starting values.
     */
    static void reset() {
        // The table is read only once; later calls keep the loaded rows.
        loadRoleTable();
        items = null;
        // One row per slot type 1 to 6, row = type - 1.
        equipBag = new Equipment[6][];
        tasks = null;
        Task.finishedTaskIds = null;
        silver = 0;
        reputation = 0;
        ownedIds = null;
        unlocks = null;
        ragePool = 0;
        rageSpent = 0;
        bagCapacity = 30;
        maxBagCapacity = 60;
        equipCapacity = 30;
        maxEquipCapacity = 60;
        counters = null;
        currentScene = 0;
        nextScene = 0;
        placeX = -1;
        MapLayer.warpPoints = null;
        MapLayer.switchIds = null;
        Switch.openedSwitches = null;
        SwitchDoor.openedSwitches = null;
        heroes = null;
        party = null;
        for (int i = 0; roleRows != null && i < roleRows.length; i++) {
            String[] row = roleRows[i];
            // Rows with fewer than 4 columns or stats "0" or "-1" are not playable and make no
            // hero.
            if (row.length < 4 || row[3].equals("0") || row[3].equals("-1"))
                continue;
            Hero h = new Hero();
            h.id = roleIds[i];
            h.name = roleNames[i];
            int[] start = DrawUtil.splitInts(row[3], ",");
            // Values beyond stats' length are ignored; missing ones keep their defaults.
            for (int j = 0; start != null && j < start.length && j < h.stats.length; j++)
                h.stats[j] = start[j];
            h.profile = new Hero.Profile();
            // The profile holds the parsed array itself, not the stats array.
            h.profile.baseValues = start;
            if (row.length > 4 && !row[4].equals("0"))
                h.growth = DrawUtil.splitInts(row[4], ",");
            if (row.length > 5 && !row[5].equals("0")) {
                int[] ids = DrawUtil.splitInts(row[5], ",");
                for (int j = 0; ids != null && j < ids.length; j++)
                    teachSkill(h, ids[j], 1);
            }
            h.inParty = row.length > 6 && row[6].equals("1");
            if (row.length > 7)
                h.entries = split(row[7], '|');
            else
                h.entries = new String[0];
            // A stats[2] of 0 or less is taken from the level in stats[0].
            if (h.stats[2] <= 0)
                h.stats[2] = GameState.expForLevel(h.stats[0]);
            // HP and MP start full.
            h.stats[3] = h.calcMaxHp();
            h.stats[5] = h.calcMaxMp();
            heroes = appendHero(heroes, h);
            // Party entries are the same objects as in heroes, so a change to one shows in both.
            if (h.inParty)
                party = appendHero(party, h);
        }
    }

    /**
     * Runs once when the scene is first built: loads the data tables.
     */
    static void init() {
        loadRoleTable();
        Inventory.loadTable();
        Equipment.loadData();
        Skill.loadData();
        Artifact.loadArtifacts();
        Task.loadTasks();
        if (emotions == null) {
            // The stream is opened only to see whether the file exists; emotions keeps just the
            // path.
            InputStream in = GameData.class.getResourceAsStream("/emotion/em.av");
            if (in != null) {
                emotions = "/emotion/em.av";
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Sizes the slot lists; 0 or less gives 3 slots.
     */
    static void applyRmsCount(byte count) {
        if (count <= 0)
            count = 3;
        saveNames = new String[count];
        saveData = new String[count];
        for (int i = 0; i < count; i++)
            saveNames[i] = slotName(i, null);
        // The cache may not match the new slot count, so it is read again.
        cache = null;
    }

    /**
     * Reads every slot record and its summary label into cache, saveData and saveNames.
     */
    static void initCache() {
        // Gives the default 3 slots if the count was never applied.
        if (saveNames == null)
            applyRmsCount((byte)0);
        byte[][] records = new byte[saveNames.length][];
        for (int i = 0; i < records.length; i++) {
            records[i] = readRecord(saveStore + i);
            saveData[i] = readLabel(records[i]);
            saveNames[i] = slotName(i, saveData[i]);
        }
        cache = records;
    }

    /**
     * Loads slot Main.saveSlot when a continue was chosen (Main.continueFlag), then clears the
     * flag. The scene calls it when it starts.
     */
    static void loadSave() {
        if (Main.instance == null || !Main.instance.continueFlag)
            return;
        int slot = Main.instance.saveSlot;
        byte[] record = null;
        // A cached record is used; an empty cache entry falls back to the store.
        if (cache != null && slot >= 0 && slot < cache.length)
            record = cache[slot];
        if (record == null)
            record = readRecord(saveStore + slot);
        // The flag is cleared even when the slot is empty; the current state then stays as it is.
        Main.instance.continueFlag = false;
        if (record != null)
            readSlot(record);
    }

    /**
     * Writes the whole game state to slot n; the store saveStore is made too, so the intro movie
     * can be skipped from then on.
     */
    static void saveSlot(int n) {
        byte[] record = writeSlot();
        // writeSlot gives null after an IOException, and the slot is then left as it was.
        if (record == null)
            return;
        writeRecord(saveStore + n, record);
        try {
            // Opening with create true makes the marker store; it gets no record.
            RecordStore.openRecordStore(saveStore, true).closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (saveNames == null)
            applyRmsCount((byte)0);
        // The record is written for any n, but the lists change only for a slot they hold.
        if (n >= 0 && n < saveNames.length) {
            saveData[n] = slotLabel();
            saveNames[n] = slotName(n, saveData[n]);
            if (cache != null)
                cache[n] = record;
        }
    }

    /**
     * Puts the map player at the place the loaded slot holds, facing its way, once; the scene
     * calls it after placing the player at the scene's entry.
     */
    static void restorePlace(Sprite player) {
        if (placeX < 0 || player == null)
            return;
        player.setPosition(placeX, placeY);
        if (player.animator != null)
            player.animator.setAnimIndex(placeFacing);
        // Cleared so the place is applied once, not on every scene start.
        placeX = -1;
    }

    /**
     * Before going back to the title: keeps the shop record and drops the slot cache so the
     * slot list is read again.
     */
    static void saveProgress() {
        ItemShop.saveData();
        // The next initCache reads every slot from the stores again.
        cache = null;
    }

    /**
     * The slot list of the title menu, the selected slot highlighted.
     */
    static void drawSaveList(Graphics g, int selected, int x, int y, int w) {
        if (saveNames == null)
            return;
        // A 16 px font gives 24 px rows, 22 px of highlight and a 21 px border.
        int rowHeight = DrawUtil.fontHeight + 8;
        for (int i = 0; i < saveNames.length; i++) {
            int top = y + i * rowHeight;
            if (i == selected) {
                g.setColor(0x996633);
                g.fillRect(x, top, w, rowHeight - 2);
            }
            g.setColor(0xffffff);
            g.drawRect(x, top, w - 1, rowHeight - 3);
            DrawUtil.drawText(g, saveNames[i], x + w / 2, top + 4, i == selected ? 0xffff00 : 0xffffff,
                    0x000000, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The party for the menus; null when there is none.
     */
    static Hero[] copyParty() {
        if (party == null || party.length == 0)
            return null;
        Hero[] roles = new Hero[party.length];
        // A new array, but the heroes in it are the party's own.
        System.arraycopy(party, 0, roles, 0, party.length);
        return roles;
    }

    /**
     * A new piece (quality 0 or less = random) goes into its bag row.
     */
    static void addEquipment(int id, int quality) {
        addToBag(new Equipment(id, quality));
    }

    static Equipment[] addEquipment(Equipment[] row, Equipment e) {
        int n = row != null ? row.length : 0;
        // Every add makes a new array one longer; the old array is left unchanged.
        Equipment[] grown = new Equipment[n + 1];
        if (n > 0)
            System.arraycopy(row, 0, grown, 0, n);
        grown[n] = e;
        return grown;
    }

    /**
     * The row without that piece (same object); null when it becomes empty.
     */
    static Equipment[] removeEquipment(Equipment[] row, Equipment e) {
        if (row == null)
            return null;
        int index = -1;
        for (int i = 0; i < row.length; i++) {
            // Matched by identity, so an equal piece that is another object is not removed.
            if (row[i] == e) {
                index = i;
                break;
            }
        }
        // A piece not in the row gives back the same array.
        if (index < 0)
            return row;
        if (row.length == 1)
            return null;
        Equipment[] less = new Equipment[row.length - 1];
        System.arraycopy(row, 0, less, 0, index);
        System.arraycopy(row, index + 1, less, index, row.length - index - 1);
        return less;
    }

    static int getEquipCount() {
        int n = 0;
        for (int i = 0; equipBag != null && i < equipBag.length; i++)
            for (int j = 0; equipBag[i] != null && j < equipBag[i].length; j++)
                if (equipBag[i][j] != null)
                    n++;
        return n;
    }

    static int countEquip(int id) {
        int n = 0;
        for (int i = 0; equipBag != null && i < equipBag.length; i++)
            for (int j = 0; equipBag[i] != null && j < equipBag[i].length; j++)
                if (equipBag[i][j] != null && equipBag[i][j].equipId == id)
                    n++;
        return n;
    }

    /**
     * Puts that piece into the bag row of its slot type.
     */
    static void addToBag(Equipment e) {
        if (e == null)
            return;
        // The row is getLevel() - 1; levels below 1 or above the row count are dropped silently,
        // and no capacity is checked.
        int row = e.getLevel() - 1;
        if (row < 0)
            return;
        if (equipBag == null)
            equipBag = new Equipment[6][];
        if (row >= equipBag.length)
            return;
        equipBag[row] = addEquipment(equipBag[row], e);
    }

    static void addGold(int amount) {
        silver += amount;
    }

    /**
     * Adds n to the counter of that event type (1 levels gained, 4 skill levels, 5 artifacts
     * activated, 7 tasks done, 8 battle exp, 10 combos made). extra is the task id for type 7.
     */
    static void recordEvent(int type, int n, int extra) {
        if (type < 0)
            return;
        // Grows to type + 1 entries; a first recordEvent(10, ...) makes 11 counters.
        if (counters == null || counters.length <= type) {
            int[] grown = new int[type + 1];
            if (counters != null)
                System.arraycopy(counters, 0, grown, 0, counters.length);
            counters = grown;
        }
        counters[type] += n;
    }

    static int getStat(int type) {
        if (counters == null || type < 0 || type >= counters.length)
            return 0;
        return counters[type];
    }

    /**
     * The score: every recorded event counts.
     */
    static int getScore() {
        int score = 0;
        // Every counter is summed as it is, so 500 battle exp add 500 to the score.
        for (int i = 0; counters != null && i < counters.length; i++)
            score += counters[i];
        return score;
    }

    /**
     * Writes changed heroes back into heroes and party (matched by id) and keeps their current
     * HP and MP within the maximums.
     */
    static void saveHeroes(Hero[] changed) {
        for (int i = 0; changed != null && i < changed.length; i++) {
            Hero h = changed[i];
            if (h == null)
                continue;
            // The passed hero replaces any hero and party entry with the same id.
            for (int j = 0; heroes != null && j < heroes.length; j++)
                if (heroes[j] != null && heroes[j].id == h.id)
                    heroes[j] = h;
            for (int j = 0; party != null && j < party.length; j++)
                if (party[j] != null && party[j].id == h.id)
                    party[j] = h;
            int max;
            // Run after the write-back, so the clamp uses the hero now held.
            if (h.stats[3] > (max = h.calcMaxHp()))
                h.stats[3] = max;
            if (h.stats[5] > (max = h.calcMaxMp()))
                h.stats[5] = max;
        }
    }

    /**
     * Checks an item use on the targets: null = usable, "" = stop silently, else the message.
     */
    static String useItem(Hero[] targets, int id) {
        if (targets == null || targets.length == 0)
            return "";
        if (Inventory.countOf(id) <= 0)
            return "物品数量不足";
        short index = Inventory.findIndex(id);
        if (index < 0)
            return "";
        byte kind = Inventory.categories[index];
        // Only categories 1, 2 and 5 are usable.
        if (kind != 1 && kind != 2 && kind != 5)
            return "该物品不能使用";
        return null;
    }

    /**
     * Applies the item to each target and uses one. Its effect column holds pairs of attribute
     * and amount; attribute 0 restores HP and 1 restores MP up to the maximum.
     */
    static void applyItem(Hero[] targets, int id) {
        int[] effect = Inventory.getExtra(id);
        for (int i = 0; targets != null && i < targets.length; i++) {
            Hero h = targets[i];
            // Values go in pairs; an odd last value is ignored and attributes other than 0 and 1
            // do nothing here.
            for (int j = 0; h != null && effect != null && j + 1 < effect.length; j += 2) {
                if (effect[j] == 0)
                    h.stats[3] = Math.min(h.stats[3] + effect[j + 1], h.calcMaxHp());
                else if (effect[j] == 1)
                    h.stats[5] = Math.min(h.stats[5] + effect[j + 1], h.calcMaxMp());
            }
        }
        // One item is used per call however many targets there are.
        Inventory.removeItem(id, 1);
    }

    /**
     * Index of the role id in the role table (roleNames, roleFaces), or -1.
     */
    static short findRole(int id) {
        loadRoleTable();
        for (short i = 0; roleIds != null && i < roleIds.length; i++)
            if (roleIds[i] == id)
                return i;
        return -1;
    }

    /**
     * The role record of the hero with that role id. Its arrays are the hero's own, so a change
     * to them changes the hero.
     */
    static EquipSave findEquipSave(int id) {
        for (int i = 0; heroes != null && i < heroes.length; i++) {
            Hero h = heroes[i];
            if (h == null || h.id != id)
                continue;
            EquipSave save = new EquipSave();
            // level carries the role id here; setEquipSaves matches heroes on it.
            save.level = h.id;
            save.attributes = h.stats;
            save.gemValues = h.growth;
            save.skillSlots = h.skills;
            save.gemSlots = h.comboSkills;
            save.attachedItems = h.artifacts;
            save.equipments = h.equipments;
            return save;
        }
        return null;
    }

    /**
     * Puts the records back into their heroes (by role id).
     */
    static void setEquipSaves(EquipSave[] saves) {
        for (int i = 0; saves != null && i < saves.length; i++) {
            EquipSave save = saves[i];
            for (int j = 0; save != null && heroes != null && j < heroes.length; j++) {
                Hero h = heroes[j];
                if (h == null || h.id != save.level)
                    continue;
                h.stats = save.attributes;
                h.growth = save.gemValues;
                h.skills = save.skillSlots;
                h.comboSkills = save.gemSlots;
                h.artifacts = save.attachedItems;
                h.equipments = save.equipments;
            }
        }
    }

    /**
     * Gives the hero the skill at that level unless it already has it.
     */
    static void teachSkill(Hero hero, int skillId, int level) {
        // A skill the hero already has keeps its level.
        if (hero == null || findSkill(hero.skills, skillId) >= 0)
            return;
        Skill skill = new Skill(skillId);
        skill.level = (byte)level;
        hero.skills = appendSkill(hero.skills, skill);
    }

    static Skill[] appendSkill(Skill[] skills, Skill skill) {
        int n = skills != null ? skills.length : 0;
        Skill[] grown = new Skill[n + 1];
        if (n > 0)
            System.arraycopy(skills, 0, grown, 0, n);
        grown[n] = skill;
        return grown;
    }

    static short findSkill(Skill[] skills, int id) {
        for (short i = 0; skills != null && i < skills.length; i++)
            if (skills[i] != null && skills[i].skillId == id)
                return i;
        return -1;
    }

    /**
     * The store ends up holding just this record.
     */
    static void writeRecord(String store, byte[] data) {
        if (data == null)
            return;
        RecordStore rs = null;
        try {
            try {
                // The store is dropped and made again so it ends with exactly this record; a
                // missing store is not an error.
                RecordStore.deleteRecordStore(store);
            } catch (RecordStoreNotFoundException e) {
            }
            rs = RecordStore.openRecordStore(store, true);
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The first record of the store; null when there is none.
     */
    static byte[] readRecord(String store) {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // create false: a slot never written gives null and no store is made.
            rs = RecordStore.openRecordStore(store, false);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            if (en.hasNextElement())
                data = rs.getRecord(en.nextRecordId());
            en.destroy();
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return data;
    }

    private static void loadRoleTable() {
        // A missing file leaves roleIds null, so the next call tries to read it again.
        if (roleIds != null)
            return;
        String text = DrawUtil.readText("/data/role.txt");
        if (text == null)
            return;
        roleRows = DrawUtil.parseSections(text, "role:", "end", null, "\t");
        int n = roleRows != null ? roleRows.length : 0;
        roleIds = new short[n];
        roleNames = new String[n];
        roleFaces = new String[n];
        for (int i = 0; i < n; i++) {
            roleIds[i] = DrawUtil.parseShort(roleRows[i][0]);
            // A row without a name gets "".
            roleNames[i] = roleRows[i].length > 1 ? roleRows[i][1] : "";
            // Face "0" leaves the entry null.
            if (roleRows[i].length > 2 && !roleRows[i][2].equals("0"))
                roleFaces[i] = roleRows[i][2];
        }
        String[][] tipRows = DrawUtil.parseSections(text, "tips:", "end", null, "\t");
        if (tipRows != null) {
            tips = new String[tipRows.length];
            for (int i = 0; i < tipRows.length; i++)
                tips[i] = tipRows[i][0];
        }
    }

    private static String slotName(int slot, String label) {
        // Slots are shown numbered from 1; a null label shows as an empty slot.
        return "记录" + (slot + 1) + "：" + (label != null ? label : "空");
    }

    // Lead hero and level.
    private static String slotLabel() {
        if (party != null && party.length > 0 && party[0] != null)
            return party[0].name + " " + party[0].stats[0] + "级";
        return "";
    }

    private static String readLabel(byte[] record) {
        if (record == null)
            return null;
        try {
            // The label is the first field, so it is read without parsing the rest.
            return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Slot record: UTF label · money, reputation, rage, capacities (int) · currentScene,
     * nextScene, defaultBgm (short) · counters · ownedIds · unlocks · heroes · party ids ·
     * items · equipBag · Task.writeState · MapLayer.save · Switch.saveState ·
     * SwitchDoor.saveState · the player's map place (short x, y, -1 = none; byte facing).
     * readSlot reads the same order.
     */
    private static byte[] writeSlot() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeUTF(slotLabel());
            out.writeInt(silver);
            out.writeInt(reputation);
            out.writeInt(ragePool);
            out.writeInt(rageSpent);
            out.writeInt(bagCapacity);
            out.writeInt(maxBagCapacity);
            out.writeInt(equipCapacity);
            out.writeInt(maxEquipCapacity);
            out.writeShort(currentScene);
            out.writeShort(nextScene);
            out.writeShort(defaultBgm);
            writeInts(out, counters);
            writeShorts(out, ownedIds);
            writeShorts(out, unlocks);
            int n = heroes != null ? heroes.length : 0;
            // Hero and party counts are single bytes read back signed, so they must stay at 127 or
            // fewer.
            out.writeByte(n);
            for (int i = 0; i < n; i++)
                writeHero(out, heroes[i]);
            n = party != null ? party.length : 0;
            out.writeByte(n);
            // Only ids are written; readSlot links them to the heroes it has just read.
            for (int i = 0; i < n; i++)
                out.writeShort(party[i].id);
            n = items != null ? items.length : 0;
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                out.writeShort(items[i].itemId);
                out.writeInt(items[i].count);
            }
            n = equipBag != null ? equipBag.length : 0;
            out.writeByte(n);
            for (int i = 0; i < n; i++)
                writeEquipments(out, equipBag[i]);
            Task.writeState(out);
            MapLayer.save(out);
            Switch.saveState(out);
            SwitchDoor.saveState(out);
            // The place is last; readSlot reads it last too.
            writePlace(out);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void readSlot(byte[] record) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // reset comes first so fields that fail to read keep new-game values, and so readHero
        // finds the role-table heroes by id.
        reset();
        try {
            in.readUTF();
            silver = in.readInt();
            reputation = in.readInt();
            ragePool = in.readInt();
            rageSpent = in.readInt();
            bagCapacity = in.readInt();
            maxBagCapacity = in.readInt();
            equipCapacity = in.readInt();
            maxEquipCapacity = in.readInt();
            currentScene = in.readShort();
            nextScene = in.readShort();
            defaultBgm = in.readShort();
            counters = readInts(in);
            ownedIds = readShorts(in);
            unlocks = readShorts(in);
            int n = in.readByte();
            Hero[] loaded = null;
            for (int i = 0; i < n; i++)
                loaded = appendHero(loaded, readHero(in));
            // heroes is replaced only after all are read, so readHero still searches the
            // role-table heroes meanwhile.
            heroes = loaded;
            n = in.readByte();
            party = null;
            for (int i = 0; i < n; i++) {
                short id = in.readShort();
                for (int j = 0; heroes != null && j < heroes.length; j++)
                    if (heroes[j].id == id)
                        party = appendHero(party, heroes[j]);
            }
            n = in.readShort();
            items = null;
            for (int i = 0; i < n; i++) {
                // The id is read here; Inventory.readFrom reads what follows it, which writeSlot
                // writes as one int count.
                Inventory stack = new Inventory(in.readShort());
                stack.readFrom(in);
                Inventory[] grown = new Inventory[i + 1];
                if (items != null)
                    System.arraycopy(items, 0, grown, 0, i);
                grown[i] = stack;
                items = grown;
            }
            n = in.readByte();
            // At least 6 rows, so every row addToBag uses exists even after a shorter record.
            equipBag = new Equipment[Math.max(n, 6)][];
            for (int i = 0; i < n; i++)
                equipBag[i] = readEquipments(in);
            Task.readState(in);
            MapLayer.load(in);
            Switch.loadState(in);
            SwitchDoor.loadState(in);
            placeX = in.readShort();
            placeY = in.readShort();
            placeFacing = in.readByte();
        } catch (IOException e) {
            // After a read error what was read so far stays; the rest keeps the values from reset.
            e.printStackTrace();
        }
    }

    // The map player, unless no map is shown or a battle is on (its sprites stand elsewhere then).
    private static void writePlace(DataOutputStream out) throws IOException {
        GameScene scene = Game.ScreenSize != null ? Game.ScreenSize.scene : null;
        // Sprite 0 is taken as the player; with a sub screen up -1 is written for no place.
        Sprite[] list = scene != null && scene.subScreen == null ? scene.sprites : null;
        Sprite player = list != null && list.length > 0 ? list[0] : null;
        out.writeShort(player != null ? player.x : -1);
        out.writeShort(player != null ? player.y : 0);
        // % 4 keeps the facing within 0 to 3.
        out.writeByte(player != null && player.animator != null ? player.animator.getAnimIndex() % 4 : 0);
    }

    /**
     * Hero record: id, name, inParty, stats, growth, skills, passives, combos (ComboSkill.write),
     * artifacts (id, activated), then each equipment slot (present flag + Equipment.save).
     */
    private static void writeHero(DataOutputStream out, Hero h) throws IOException {
        out.writeShort(h.id);
        out.writeUTF(h.name != null ? h.name : "");
        out.writeBoolean(h.inParty);
        writeInts(out, h.stats);
        writeInts(out, h.growth);
        writeSkills(out, h.skills);
        writeSkills(out, h.passives);
        int n = h.comboSkills != null ? h.comboSkills.length : 0;
        out.writeByte(n);
        for (int i = 0; i < n; i++)
            h.comboSkills[i].write(out);
        n = h.artifacts != null ? h.artifacts.length : 0;
        out.writeByte(n);
        for (int i = 0; i < n; i++) {
            out.writeShort(h.artifacts[i].artifactId);
            out.writeBoolean(h.artifacts[i].activated);
        }
        n = h.equipments != null ? h.equipments.length : 0;
        out.writeByte(n);
        for (int i = 0; i < n; i++) {
            // An empty slot is written as false, so the slots keep their positions.
            out.writeBoolean(h.equipments[i] != null);
            if (h.equipments[i] != null)
                h.equipments[i].save(out);
        }
    }

    // Keeps the role-table hero (name, profile, entries) when one has that id.
    private static Hero readHero(DataInputStream in) throws IOException {
        short id = in.readShort();
        Hero h = null;
        for (int i = 0; heroes != null && i < heroes.length; i++)
            if (heroes[i].id == id)
                h = heroes[i];
        if (h == null) {
            h = new Hero();
            h.id = id;
            h.entries = new String[0];
        }
        String name = in.readUTF();
        // The name in the record is used only when the hero has none from the role table.
        if (h.name == null)
            h.name = name;
        h.inParty = in.readBoolean();
        h.stats = readInts(in);
        // Padded to 34 so later stat indexes fit; a record with 20 stats gets 14 zeros.
        if (h.stats == null || h.stats.length < 34) {
            int[] full = new int[34];
            if (h.stats != null)
                System.arraycopy(h.stats, 0, full, 0, h.stats.length);
            h.stats = full;
        }
        h.growth = readInts(in);
        h.skills = readSkills(in);
        h.passives = readSkills(in);
        int n = in.readByte();
        h.comboSkills = null;
        if (n > 0) {
            h.comboSkills = new ComboSkill[n];
            for (int i = 0; i < n; i++) {
                h.comboSkills[i] = new ComboSkill();
                h.comboSkills[i].read(in);
            }
        }
        n = in.readByte();
        h.artifacts = null;
        if (n > 0) {
            h.artifacts = new Artifact[n];
            for (int i = 0; i < n; i++) {
                h.artifacts[i] = new Artifact();
                h.artifacts[i].readState(in);
            }
        }
        n = in.readByte();
        // At least 6 slots whatever the record holds.
        h.equipments = new Equipment[Math.max(n, 6)];
        for (int i = 0; i < n; i++) {
            if (in.readBoolean()) {
                h.equipments[i] = new Equipment(in.readShort());
                h.equipments[i].load(in);
            }
        }
        return h;
    }

    // The same four bytes Skill.readFrom reads.
    private static void writeSkills(DataOutputStream out, Skill[] skills) throws IOException {
        int n = skills != null ? skills.length : 0;
        out.writeByte(n);
        for (int i = 0; i < n; i++) {
            // writeByte keeps only the low 8 bits of each value.
            out.writeByte(skills[i].skillId);
            out.writeByte(skills[i].level);
            out.writeByte(skills[i].maxLevel);
            out.writeByte(skills[i].targetType);
        }
    }

    private static Skill[] readSkills(DataInputStream in) throws IOException {
        int n = in.readByte();
        // A count of 0 reads back as null, as a null array is written with count 0.
        if (n <= 0)
            return null;
        Skill[] skills = new Skill[n];
        for (int i = 0; i < n; i++) {
            skills[i] = new Skill();
            skills[i].readFrom(in);
        }
        return skills;
    }

    // Equipment.save writes the id first, so the reader takes it before load.
    private static void writeEquipments(DataOutputStream out, Equipment[] row) throws IOException {
        int n = row != null ? row.length : 0;
        out.writeShort(n);
        for (int i = 0; i < n; i++)
            row[i].save(out);
    }

    private static Equipment[] readEquipments(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n <= 0)
            return null;
        Equipment[] row = new Equipment[n];
        for (int i = 0; i < n; i++) {
            row[i] = new Equipment(in.readShort());
            row[i].load(in);
        }
        return row;
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        int n = values != null ? values.length : 0;
        out.writeShort(n);
        for (int i = 0; i < n; i++)
            out.writeInt(values[i]);
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n <= 0)
            return null;
        int[] values = new int[n];
        for (int i = 0; i < n; i++)
            values[i] = in.readInt();
        return values;
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        int n = values != null ? values.length : 0;
        out.writeShort(n);
        for (int i = 0; i < n; i++)
            out.writeShort(values[i]);
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n <= 0)
            return null;
        short[] values = new short[n];
        for (int i = 0; i < n; i++)
            values[i] = in.readShort();
        return values;
    }

    private static Hero[] appendHero(Hero[] list, Hero h) {
        int n = list != null ? list.length : 0;
        Hero[] grown = new Hero[n + 1];
        if (n > 0)
            System.arraycopy(list, 0, grown, 0, n);
        grown[n] = h;
        return grown;
    }

    private static String[] split(String text, char sep) {
        String[] parts = new String[0];
        int start = 0;
        int end;
        // Adjacent separators give an empty part; text after the last separator is always added.
        while ((end = text.indexOf(sep, start)) >= 0) {
            parts = DrawUtil.append(parts, text.substring(start, end));
            start = end + 1;
        }
        return DrawUtil.append(parts, text.substring(start));
    }
}
