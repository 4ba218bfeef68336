/**
 * The fight object in Game.ScreenSize.scene.subScreen (null outside a fight). Command input is
 * driven by BattleKeyHandler through GameState.phase/subPhase; target indexes 0.. address
 * enemies (the player's heroes) and 10+i address party[i] (the monsters).
 */
public final class BattleScreen
{
    /** One frame of the command selector's turn, in milliseconds; a turn lasts 3 frames. */
    private static final int FRAME_TIME = 50;

    /**
     * Starts a fight of the party against the given enemies (ids of /data/enemy.txt): the scene
     * shows it in subState 2. When it ends, scene.scriptRunner.phase holds the outcome (1 won,
     * 0 fled, -1 lost), the scene leaves the fight (exitScene) and the script resumes (jump(0)).
     */
    static void begin(short[] enemyIds) {
    }

    /** Draws the fight; the scene calls it every frame in subState 2. */
    final void paint(javax.microedition.lcdui.Graphics g) {
    }

    /** Keys are handled only when this is 1 (set once prepare has loaded the battle). */
    byte mode;
    /** The hero whose command is being entered. */
    Hero hero;
    /** The player's heroes (targets 0..length-1). */
    Hero[] enemies;
    /** The monsters (targets 10+i); each has battleState (its EnemyData) and lootId. */
    Hero[] party;
    /** Number of monster slots. */
    int partyCount;
    /** One list, rebuilt for skills, combos, items, artifacts, and filled with loot cards. */
    MenuList menu = new MenuList();
    /** The command selector turned by the direction keys in subPhase 0. */
    Actor playerActor = new Actor();
    /** Auto battle is on. */
    boolean actionDone;
    /** This fight forbids fleeing. */
    boolean fleeBlocked;
    /** The victory/defeat report window of phases 5 and 6. */
    Canvas pendingCombo;
    /** Phase 10: a loot card has been revealed; the next confirm ends the battle. */
    boolean animRunning;

    /**
     * Loads the tables the battle reads; runs on the SaveTask loader thread. Keys are accepted
     * afterwards.
     */
    public final void prepare() {
        EnemyData.load();
        Skill.loadData();
        Inventory.loadTable();
        Equipment.loadData();
        mode = 1;
    }

    /**
     * Moves the command cursor (GameState.menuAction, commands 1..6) around the ring: up and left
     * step back, down and right step forward. The flag is not used.
     */
    public final void handleDirection(int key, boolean held) {
        if (key == 1 || key == 2) {
            GameState.menuAction = (byte) (GameState.menuAction <= 1 ? 6 : GameState.menuAction - 1);
        } else if (key == 6 || key == 5) {
            GameState.menuAction = (byte) (GameState.menuAction >= 6 ? 1 : GameState.menuAction + 1);
        }
    }

    /**
     * Rebuilds the list for tab GameState.pendingAction: 0 = the plain attack plus the hero's
     * active skills, 1 = the hero's unlocked combos. The hero's last cell is selected again.
     */
    public final void selectMenu() {
        menu = new MenuList();
        if (hero == null) return;
        if (GameState.pendingAction == 1) {
            for (int i = 0; hero.comboSkills != null && i < hero.comboSkills.length; i++) {
                if (hero.comboSkills[i] != null && hero.comboSkills[i].unlocked) {
                    menu.addSlot(hero.comboSkills[i]);
                }
            }
            select(hero.comboCell);
        } else {
            // A null skill is the plain attack ("攻击"); passive skills (effect kind 3) are left out.
            menu.addEquip(null);
            for (int i = 0; hero.skills != null && i < hero.skills.length; i++) {
                if (hero.skills[i] != null) {
                    byte kind = Skill.getEffectType(hero.skills[i].skillId)[0];
                    if (kind == 1 || kind == 2) {
                        menu.addEquip(hero.skills[i]);
                    }
                }
            }
            select(hero.skillCell);
        }
    }

    /** Fills the list with the bag's battle items (category 1 for heroes, 2 for monsters). */
    public final void showSkillList() {
        menu = new MenuList();
        for (int i = 0; GameData.items != null && i < GameData.items.length; i++) {
            Inventory item = GameData.items[i];
            if (item == null || item.count <= 0) continue;
            short row = Inventory.findIndex(item.itemId);
            if (row >= 0 && (Inventory.categories[row] == 1 || Inventory.categories[row] == 2)) {
                menu.addGoods(item);
            }
        }
        if (hero != null) select(hero.itemCell);
    }

    /** Fills the list with the hero's artifacts (summons). */
    public final void openMenu() {
        menu = new MenuList();
        if (hero == null) return;
        for (int i = 0; hero.artifacts != null && i < hero.artifacts.length; i++) {
            if (hero.artifacts[i] != null) {
                menu.addOption(hero.artifacts[i]);
            }
        }
        select(hero.artifactCell);
    }

    /** Selects the remembered cell if it still exists, else the first one (-1 when empty). */
    private void select(short cell) {
        int count = menu.getItemCount();
        menu.selectedIndex = (short) (cell >= 0 && cell < count ? cell : (count > 0 ? 0 : -1));
    }

    /** All living monsters as target indexes 10+i (empty when none lives). */
    public final byte[] buildTargets() {
        byte[] targets = new byte[0];
        for (int i = 0; party != null && i < partyCount && i < party.length; i++) {
            if (isAlive(i)) {
                byte[] grown = new byte[targets.length + 1];
                System.arraycopy(targets, 0, grown, 0, targets.length);
                grown[targets.length] = (byte) (10 + i);
                targets = grown;
            }
        }
        return targets;
    }

    private boolean isAlive(int i) {
        return party[i] != null && party[i].battleState != null && party[i].battleState.stats[0] > 0;
    }

    /** The hero's targetIndexes resolved to heroes (0..) and monsters (10..); null without targets. */
    public final Hero[] getTargets() {
        if (hero == null || hero.targetIndexes == null) return null;
        Hero[] targets = new Hero[hero.targetIndexes.length];
        for (int i = 0; i < targets.length; i++) {
            int index = hero.targetIndexes[i];
            targets[i] = index >= 10 ? party[index - 10] : enemies[index];
        }
        return targets;
    }

    /** Auto battle: the current hero queues a plain attack on the first living monster. */
    public final void startAutoBattle() {
        if (hero == null) return;
        byte[] living = buildTargets();
        if (living.length == 0) return;
        hero.targetIndexes = new byte[] { living[0] };
        hero.menuType = 0;
        hero.actionType = 1;
        hero.hasAction = 1;
        hero.animId = GameState.buildAnim(hero.stats[33]);
        hero.frame = 0;
        hero.frameIndex = 0;
    }

    /** Drops the battle's hint popup before the battle moves on or ends. */
    public final void clearDialog() {
        MenuScreen.popupBox = null;
    }

    /** True when loot cards wait to be picked (phase 10 follows the report). */
    public final boolean isReady() {
        return menu != null && menu.detailed && menu.getItemCount() > 0;
    }

    /**
     * Wipes out every monster (the paid ultimate, ItemShop ITEM_TABLE[27]): each living monster
     * drops its loot and counts as killed, then playback (phase 1) ends the fight.
     */
    public final void refresh() {
        for (int i = 0; party != null && i < party.length; i++) {
            if (isAlive(i)) {
                party[i].battleState.stats[0] = 0;
                BattleLoot.drop(party[i].lootId);
                GameData.recordEvent(8, party[i].battleState.stats[9], 0);
            }
        }
        GameState.phase = 1;
    }

    /**
     * The command selector. A direction key turns it (1 left, 2 up, 3 right, 4 down); the turn
     * lasts 3 frames, after which it faces no direction (0) and the same key turns it again.
     */
    static final class Actor
    {
        private int direction;
        private long turnStart;

        final int getDirection() {
            if (direction != 0 && System.currentTimeMillis() - turnStart >= 3 * FRAME_TIME) {
                direction = 0;
            }
            return direction;
        }

        final void setDirection(int direction) {
            this.direction = direction;
        }

        /** Restarts the turn at the given frame (0 = its start). */
        final void setFrame(int frame) {
            turnStart = System.currentTimeMillis() - frame * (long) FRAME_TIME;
        }
    }
}
