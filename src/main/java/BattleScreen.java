import javax.microedition.lcdui.Graphics;

/**
 * The fight object in Game.ScreenSize.scene.subScreen (null outside a fight). Command input is
 * driven by BattleKeyHandler through GameState.phase/subPhase; target indexes 0.. address
 * heroes[i] (the player's heroes) and 10+i address monsters[i].
 *
 * A fight runs in GameState.phase order: 0 the battlers come in; 1 time runs: every living
 * battler's gauge (Hero.timer) fills with its speed, a hero whose gauge is full gets command
 * input (phase 2; auto battle picks the plain attack instead), a queued command charges for
 * Hero.animId frames (GameState.chargeFrames) and then plays, a monster whose gauge is full acts at
 * once; after each action the end checks run: no monster left is a victory (phase 5, then the
 * loot cards of phase 10), no hero left a defeat (phase 6).
 *
 * Monster stats (EnemyData.stats): [0] HP, [1] MP, [2] attack, [3] defence, [4] speed, [5] hit,
 * [6] dodge (also the flee comparison), [7] level, [9] exp; the hero attributes in the same order
 * are calcMaxHp, calcMaxMp, calcAttack, calcDefense, calcMagic (4, speed), calcSpeed (5, hit) and
 * calcLuck (6, dodge). Buffs: morale adds to attack (Hero.getPower), guard to defence, shield to
 * dodge.
 */
public final class BattleScreen
{
    /** One frame of the command selector's turn, in milliseconds; a turn lasts 3 frames. */
    private static final int FRAME_TIME = 50;
    /** The battle music, a file under /music/. */
    static final String MUSIC = "battle.mid";
    /** A full gauge. */
    private static final int TURN = 1000;
    /**
     * The intro lasts 8 ticks. Battlers slide in 12 px per remaining tick, so they start 96 px
     * away from their places.
     */
    private static final int INTRO_FRAMES = 8;
    /** Playback of one action: the effect lands on HIT_FRAME, the action ends after PLAY_FRAMES. */
    private static final int HIT_FRAME = 4;
    private static final int PLAY_FRAMES = 12;
    private static final String[] COMMANDS = { "技能", "法宝", "逃跑", "绝技", "商店", "物品" };
    private static final int TEXT_COLOR = 3618615;
    /** Rage (GameData.ragePool, spent on artifacts): each action a hero finishes adds this much. */
    private static final int RAGE_PER_ACTION = 5;

    /**
     * Starts a fight of the party against the given enemies (ids of /data/enemy.txt): the scene
     * shows it in subState 2. When it ends, scene.scriptRunner.phase holds the outcome (1 won,
     * 0 fled, -1 lost), the scene leaves the fight (exitScene) and the script resumes (jump(0)).
     * Nothing starts while a fight runs, without a hero in the party or without a known enemy.
     */
    static void begin(short[] enemyIds) {
        GameScene scene = Game.ScreenSize.scene;
        // A second begin while a fight runs is ignored, so the running fight keeps its state.
        if (scene == null || scene.subScreen != null || enemyIds == null) {
            return;
        }
        BattleScreen battle = new BattleScreen();
        Hero[] heroes = new Hero[0];
        // Only heroes in the party fight. Their order sets target indexes 0.. and the HUD rows.
        for (int i = 0; GameData.heroes != null && i < GameData.heroes.length; i++) {
            if (GameData.heroes[i] != null && GameData.heroes[i].inParty) {
                heroes = append(heroes, GameData.heroes[i]);
            }
        }
        Hero[] monsters = new Hero[0];
        for (int i = 0; i < enemyIds.length; i++) {
            EnemyData data = new EnemyData(enemyIds[i], null);
            // An id without data is skipped, so monster slots need not match positions in
            // enemyIds.
            if (data.stats == null) {
                continue;
            }
            Hero monster = new Hero();
            monster.id = enemyIds[i];
            monster.name = EnemyData.enemyNames[EnemyData.findIndex(enemyIds[i])];
            monster.battleState = data;
            monster.lootId = enemyIds[i];
            // The hero attributes mirror the monster's, so the skill formulas work for it too.
            monster.stats[13] = data.stats[0];
            // stats[13], set just above, keeps the starting HP: drawMonster uses it as the bar's
            // maximum while battleState.stats[0] falls.
            monster.stats[14] = data.stats[1];
            monster.stats[11] = data.stats[2];
            monster.stats[12] = data.stats[3];
            monster.stats[15] = data.stats[4];
            monster.stats[16] = data.stats[5];
            monster.stats[32] = data.stats[6];
            monster.stats[0] = data.stats[7];
            monster.inParty = true;
            monsters = append(monsters, monster);
        }
        // With no hero or no known monster nothing changes: the scene, GameState and the music
        // stay as they were.
        if (heroes.length == 0 || monsters.length == 0) {
            return;
        }
        battle.heroes = heroes;
        battle.monsters = monsters;
        battle.monsterCount = monsters.length;
        // These arrays run parallel to heroes and monsters; indexOf gives the index into them.
        battle.heroTurns = new int[heroes.length];
        battle.monsterTurns = new int[monsters.length];
        battle.heroHurt = new int[heroes.length];
        battle.monsterHurt = new int[monsters.length];
        battle.dissolves = new ChainEffect[monsters.length];
        // Gauges, queued commands and buffs left over from an earlier fight are cleared.
        for (int i = 0; i < heroes.length; i++) {
            Hero h = heroes[i];
            h.timer = 0;
            h.hasAction = 0;
            h.guard = 0;
            h.morale = 0;
            h.shield = 0;
            h.targetIndexes = null;
        }
        // place needs heroes set, because fieldHeight depends on their number.
        battle.place();
        // The music playing now comes back after the fight.
        battle.previousMusic = Main.music != null ? Main.musicName : null;
        // Phase 0 is the intro; the command cursor starts on command 1.
        GameState.phase = 0;
        GameState.subPhase = 0;
        GameState.menuAction = 1;
        GameState.skillTab = 0;
        GameState.refreshFlag = 0;
        if (scene.sprites != null && scene.sprites.length > 0 && scene.sprites[0] instanceof Hero) {
            Hero me = (Hero)scene.sprites[0];
            Hero.homeY = me.y;
            me.inBattle = true;
            scene.playerSprite = me;
        }
        scene.canMove = false;
        if (GameConfig.unloadBeforeBattle) {
            // The map is dropped; exitScene loads the same scene again.
            scene.sprites = null;
            scene.sceneSwitching = true;
            scene.releaseResources();
        }
        // Until prepare sets mode 1 the scene shows only the loader's progress.
        scene.subScreen = battle;
        scene.subState = 2;
        battle.loader = new SaveTask();
        battle.loader.startSaving();
    }

    /** Draws the fight and moves it on by one frame; the scene calls it every frame in subState 2. */
    final void paint(Graphics g) {
        int w = Game.ScreenSize.width;
        int h = Game.ScreenSize.height;
        // Until mode is 1, only the loader's progress shows, or black once the loader is gone.
        // update does not run, so tick starts counting only after loading.
        if (this.mode != 1) {
            SaveTask task = this.loader;
            if (task != null) {
                task.paintSaving(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, w, h);
            }
            return;
        }
        update();
        draw(g, w, h);
    }

    /** Keys are handled only when this is 1 (set once prepare has loaded the battle). */
    byte mode;
    /** The hero whose command is being entered. */
    Hero hero;
    /** The player's heroes (targets 0..length-1). */
    Hero[] heroes;
    /** The monsters (targets 10+i); each has battleState (its EnemyData) and lootId. */
    Hero[] monsters;
    /** Number of monster slots. */
    int monsterCount;
    /** One list, rebuilt for skills, combos, items, artifacts, and the loot cards after a victory. */
    MenuList menu = new MenuList();
    /** The loot cards gathered from the killed monsters (BattleLoot); null while none dropped. */
    MenuList loot;
    /** The command selector turned by the direction keys in subPhase 0. */
    Actor playerActor = new Actor();
    /** Auto battle is on. */
    boolean autoBattle;
    /** This fight forbids fleeing. */
    boolean fleeBlocked;
    /** The victory/defeat report window of phases 5 and 6. */
    Canvas report;
    /** Phase 10: a loot card has been revealed; the next confirm ends the battle. */
    boolean lootTaken;

    private SaveTask loader;
    private String previousMusic;
    private boolean left;
    private int tick;
    // Turns left of the buffs of each hero and monster.
    private int[] heroTurns;
    private int[] monsterTurns;
    // Frames left of the hurt pose and hit spark of each hero and monster.
    private int[] heroHurt;
    private int[] monsterHurt;
    private ChainEffect[] dissolves;
    private Player[] numbers;
    private LineParticles streaks;
    private int streakX;
    private int streakY;
    private int streakFrames;
    // The action being played.
    private Hero actor;
    private int playFrame;
    private Skill enemySkill;
    private Hero[] enemyTargets;

    /**
     * Loads the tables, the battlers' animations and the number images the battle reads, and
     * starts the battle music; runs on the SaveTask loader thread. Keys are accepted afterwards.
     */
    public final void prepare() {
        EnemyData.load();
        Skill.loadData();
        Inventory.loadTable();
        Equipment.loadData();
        setProgress(40);
        for (int i = 0; i < this.heroes.length; i++) {
            // Heroes load their battle look into altAnim, leaving anim for the map; monsters have
            // no map look and use anim.
            this.heroes[i].altAnim = loadLook("/battle/role", this.heroes[i].id);
        }
        for (int i = 0; i < this.monsters.length; i++) {
            this.monsters[i].anim = loadLook("/battle/enemy", this.monsters[i].lootId);
        }
        setProgress(80);
        MenuRenderer.loadNumberImages(7);
        MenuRenderer.loadNumberImages(8);
        Main.instance.playMusic(MUSIC, -1, GameConfig.barPercent);
        setProgress(100);
        this.loader = null;
        // Set last, so keys and update start only once everything is loaded.
        this.mode = 1;
    }

    private void setProgress(int percent) {
        SaveTask task = this.loader;
        if (task != null) {
            task.progress = (byte)percent;
        }
    }

    // The battle animation <prefix><id>.av, else <prefix>0.av; null when neither loads.
    // Animations: 0 standing, 1 acting, 2 hurt, 3 down.
    private static AnimationPlayer loadLook(String prefix, int id) {
        AnimationPlayer a = new AnimationPlayer();
        // An id without its own file falls back to id 0. If both are missing the result is null,
        // and drawBattler then draws a plain box.
        if (a.load(prefix + id + ".av", "/battle/pics", 0) || a.load(prefix + "0.av", "/battle/pics", 0)) {
            return a;
        }
        return null;
    }

    /**
     * Moves the command cursor (GameState.menuAction, commands 1..6) around the ring: up and left
     * step back, down and right step forward. The flag is not used.
     */
    public final void handleDirection(int key, boolean held) {
        if (key == 1 || key == 2) {
            // On the ring, stepping back from 1 goes to 6 and stepping forward from 6 goes to 1.
            GameState.menuAction = (byte) (GameState.menuAction <= 1 ? 6 : GameState.menuAction - 1);
        } else if (key == 6 || key == 5) {
            GameState.menuAction = (byte) (GameState.menuAction >= 6 ? 1 : GameState.menuAction + 1);
        }
    }

    /**
     * Rebuilds the list for tab GameState.skillTab: 0 = the plain attack plus the hero's
     * active skills, 1 = the hero's unlocked combos. The hero's last cell is selected again.
     */
    public final void showSkillList() {
        menu = new MenuList();
        if (hero == null) return;
        if (GameState.skillTab == 1) {
            for (int i = 0; hero.comboSkills != null && i < hero.comboSkills.length; i++) {
                if (hero.comboSkills[i] != null && hero.comboSkills[i].unlocked) {
                    menu.addCombo(hero.comboSkills[i]);
                }
            }
            select(hero.comboCell);
        } else {
            // A null skill is the plain attack ("攻击"); passive skills (effect kind 3) are left out.
            menu.addSkill(null);
            for (int i = 0; hero.skills != null && i < hero.skills.length; i++) {
                if (hero.skills[i] != null && hero.skills[i].isActive()) {
                    byte kind = Skill.getEffectType(hero.skills[i].skillId)[0];
                    if (kind == 1 || kind == 2) {
                        menu.addSkill(hero.skills[i]);
                    }
                }
            }
            select(hero.skillCell);
        }
    }

    /** Fills the list with the bag's battle items (category 1 for heroes, 2 for monsters). */
    public final void showItemList() {
        menu = new MenuList();
        for (int i = 0; GameData.items != null && i < GameData.items.length; i++) {
            Inventory item = GameData.items[i];
            if (item == null || item.count <= 0) continue;
            short row = Inventory.findIndex(item.itemId);
            // Items without a count, ids missing from the table and other categories are left out.
            if (row >= 0 && (Inventory.categories[row] == 1 || Inventory.categories[row] == 2)) {
                menu.addGoods(item);
            }
        }
        if (hero != null) select(hero.itemCell);
    }

    /** Fills the list with the hero's artifacts (summons). */
    public final void showArtifactList() {
        menu = new MenuList();
        if (hero == null) return;
        for (int i = 0; hero.artifacts != null && i < hero.artifacts.length; i++) {
            if (hero.artifacts[i] != null) {
                menu.addArtifact(hero.artifacts[i]);
            }
        }
        select(hero.artifactCell);
    }

    /** Selects the remembered cell if it still exists, else the first one (-1 when empty). */
    private void select(short cell) {
        int count = menu.getItemCount();
        // A remembered cell 5 in a list of 3 selects 0; an empty list gets -1.
        menu.selectedIndex = (short) (cell >= 0 && cell < count ? cell : (count > 0 ? 0 : -1));
    }

    /** All living monsters as target indexes 10+i (empty when none lives). */
    public final byte[] buildTargets() {
        byte[] targets = new byte[0];
        // Both bounds are checked, so a monsterCount larger than the array stays in range.
        for (int i = 0; monsters != null && i < monsterCount && i < monsters.length; i++) {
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
        return monsters[i] != null && monsters[i].battleState != null && monsters[i].battleState.stats[0] > 0;
    }

    /** The hero's targetIndexes resolved to heroes (0..) and monsters (10..); null without targets. */
    public final Hero[] getTargets() {
        if (hero == null || hero.targetIndexes == null) return null;
        Hero[] targets = new Hero[hero.targetIndexes.length];
        for (int i = 0; i < targets.length; i++) {
            int index = hero.targetIndexes[i];
            targets[i] = index >= 10 ? monsters[index - 10] : heroes[index];
        }
        return targets;
    }

    /** Auto battle: the current hero queues a plain attack on the first living monster. */
    public final void startAutoBattle() {
        if (hero == null) return;
        byte[] living = buildTargets();
        if (living.length == 0) return;
        // The first living monster in slot order is attacked.
        hero.targetIndexes = new byte[] { living[0] };
        hero.menuType = 0;
        hero.actionType = 1;
        hero.hasAction = 1;
        // The charge time comes from stats[33].
        hero.animId = GameState.chargeFrames(hero.stats[33]);
        hero.frame = 0;
        hero.frameIndex = 0;
    }

    /**
     * Drops the battle's hint popup before the battle moves on or ends. Called by a successful
     * flee and by the confirm of the victory and defeat reports, it also leaves the fight: the
     * map's music plays again, unused item reservations are freed, buffs end, and a fallen hero
     * gets up with 1 HP.
     */
    public final void clearDialog() {
        MenuScreen.popupBox = null;
        // Phase 2 means a successful flee, and phases 5 and 6 are the reports. The left flag lets
        // leave run only once, so a second call does not restart the music.
        if (GameState.phase == 2 || GameState.phase == 5 || GameState.phase == 6) {
            leave();
        }
    }

    private void leave() {
        if (this.left) {
            return;
        }
        this.left = true;
        if (this.previousMusic != null) {
            Main.instance.playMusic(this.previousMusic, -1, GameConfig.barPercent);
        } else {
            Main.instance.stopMusic();
        }
        // Every reservation is reset to 0, since no queued item can run after the fight.
        for (int i = 0; GameData.items != null && i < GameData.items.length; i++) {
            if (GameData.items[i] != null) {
                GameData.items[i].state = 0;
            }
        }
        for (int i = 0; i < this.heroes.length; i++) {
            Hero h = this.heroes[i];
            h.guard = 0;
            h.morale = 0;
            h.shield = 0;
            h.timer = 0;
            h.hasAction = 0;
            // A fallen hero leaves the fight with 1 HP.
            if (h.stats[3] < 1) {
                h.stats[3] = 1;
            }
        }
    }

    /** True when loot cards wait to be picked (phase 10 follows the report). */
    public final boolean hasLoot() {
        // After a victory, menu is the loot list, the only list made detailed (by BattleLoot); the
        // command lists are new, plain MenuLists.
        return menu != null && menu.detailed && menu.getItemCount() > 0;
    }

    /**
     * Wipes out every monster (the paid ultimate, ItemShop ITEM_TABLE[27]): each living monster
     * drops its loot and counts as killed, then playback (phase 1) ends the fight.
     */
    public final void defeatAllMonsters() {
        for (int i = 0; monsters != null && i < monsters.length; i++) {
            if (isAlive(i)) {
                // HP goes to 0 before the drop, so damage cannot count this monster's kill again,
                // and update starts its dissolve.
                monsters[i].battleState.stats[0] = 0;
                BattleLoot.drop(monsters[i].lootId);
                GameData.recordEvent(8, monsters[i].battleState.stats[9], 0);
            }
        }
        // In phase 1, endCheck ends the fight in a victory once the dissolves finish.
        GameState.phase = 1;
    }

    // ---- the fight, frame by frame ----

    private void update() {
        this.tick++;
        // Removing a number does not advance i, so the one that moves into its slot is still
        // updated this tick.
        for (int i = 0; this.numbers != null && i < this.numbers.length; ) {
            this.numbers[i].update();
            if (!this.numbers[i].active) {
                this.numbers = Player.removeAt(this.numbers, i);
            } else {
                i++;
            }
        }
        for (int i = 0; i < this.heroHurt.length; i++) {
            if (this.heroHurt[i] > 0) this.heroHurt[i]--;
        }
        for (int i = 0; i < this.monsters.length; i++) {
            if (this.monsterHurt[i] > 0) this.monsterHurt[i]--;
            // However a monster fell (a hit, the cheat key, the ultimate), it dissolves once.
            if (!isAlive(i) && this.dissolves[i] == null) {
                // (without art there is nothing to dissolve: an inactive effect)
                this.dissolves[i] = this.monsters[i].anim != null ? new ChainEffect(this.monsters[i], false) : new ChainEffect();
            } else if (this.dissolves[i] != null && this.dissolves[i].active && this.tick % 2 == 0) {
                // Dissolves advance every second tick.
                this.dissolves[i].update();
            }
        }
        if (this.streakFrames > 0) this.streakFrames--;
        GameState.refreshFlag = 0;
        if (GameState.phase == 0) {
            if (this.tick >= INTRO_FRAMES) {
                GameState.phase = 1;
            }
        } else if (GameState.phase == 1) {
            runTime();
        } else if (GameState.phase == 5) {
            // Phase 5 moves to the loot cards only once the report is closed (report null) and at
            // least one card exists.
            if (this.report == null && hasLoot()) {
                GameState.phase = 10;
            }
        }
    }

    // Phase 1: one step of time.
    private void runTime() {
        // While an action plays, time stands still: no gauge fills and nobody else acts. perform
        // runs once, on frame 4, and the action ends on frame 12.
        if (this.actor != null) {
            this.playFrame++;
            if (this.playFrame == HIT_FRAME) {
                perform();
            }
            if (this.playFrame >= PLAY_FRAMES) {
                finishAction();
            }
            return;
        }
        // The end checks run only between actions, so a killing blow plays out before the report.
        if (endCheck()) {
            return;
        }
        // A queued command charges, then plays.
        for (int i = 0; i < this.heroes.length; i++) {
            Hero h = this.heroes[i];
            if (h.hasAction != 1) {
                continue;
            }
            // A fallen hero's queued command is dropped.
            if (h.stats[3] <= 0) {
                cancel(h);
            } else if (++h.frame >= h.animId) {
                startAction(h);
                return;
            }
        }
        for (int i = 0; i < this.heroes.length; i++) {
            Hero h = this.heroes[i];
            if (h.stats[3] > 0 && h.hasAction == 0 && h.timer < TURN) {
                // Each tick adds (10 + magic) * 5: magic 10 adds 100, filling the gauge in 10
                // ticks, and a negative value counts as 0, adding 50 a tick. A gauge can pass 1000
                // by one step, and it stops filling while a command is queued.
                h.timer += (10 + Math.max(0, h.calcMagic())) * 5;
            }
        }
        for (int i = 0; i < this.monsters.length; i++) {
            if (isAlive(i) && this.monsters[i].timer < TURN) {
                this.monsters[i].timer += (10 + Math.max(0, this.monsters[i].battleState.stats[4])) * 5;
            }
        }
        // Heroes are checked before monsters, in slot order, so when gauges fill together the hero
        // gets the turn.
        for (int i = 0; i < this.heroes.length; i++) {
            Hero h = this.heroes[i];
            if (h.stats[3] > 0 && h.hasAction == 0 && h.timer >= TURN) {
                this.hero = h;
                if (this.autoBattle) {
                    startAutoBattle();
                    // Without a living target, auto battle queues nothing and the command menu
                    // opens instead.
                    if (h.hasAction == 1) {
                        return;
                    }
                }
                GameState.phase = 2;
                GameState.subPhase = 0;
                // The hero's last command (subMode 1..6) is offered first, otherwise command 1.
                GameState.menuAction = h.subMode >= 1 && h.subMode <= 6 ? h.subMode : 1;
                return;
            }
        }
        for (int i = 0; i < this.monsters.length; i++) {
            if (isAlive(i) && this.monsters[i].timer >= TURN) {
                startEnemyAction(this.monsters[i]);
                return;
            }
        }
    }

    // A queued command that can no longer run is dropped, with its item reservation.
    private void cancel(Hero h) {
        // menuType 2 is an item, and its reserved use is released.
        if (h.menuType == 2 && h.usedItem != null && h.usedItem.state > 0) {
            h.usedItem.state--;
        }
        h.hasAction = 0;
        h.frame = 0;
    }

    // The end checks: true when the fight is over (or a fallen monster still dissolves).
    private boolean endCheck() {
        boolean monstersAlive = false;
        boolean dissolving = false;
        for (int i = 0; i < this.monsters.length; i++) {
            monstersAlive |= isAlive(i);
            dissolving |= this.dissolves[i] != null && this.dissolves[i].active;
        }
        boolean heroesAlive = false;
        for (int i = 0; i < this.heroes.length; i++) {
            heroesAlive |= this.heroes[i].stats[3] > 0;
        }
        // Monsters are checked first, so when both sides fall at once the fight is a victory. The
        // victory waits while a fallen monster is still dissolving.
        if (!monstersAlive) {
            if (!dissolving) {
                victory();
            }
            return true;
        }
        if (!heroesAlive) {
            defeat();
            return true;
        }
        return false;
    }

    private void startAction(Hero h) {
        this.actor = h;
        this.playFrame = 0;
        // Skills and combos show their streaks at once, and a skill aims at activeSkill.extraData.
        // retarget is off here, so the streaks may fall on a monster that is already down.
        if (h.menuType == 1 || h.menuType == 4) {
            Hero[] t = resolve(h.menuType == 1 && h.activeSkill != null ? h.activeSkill.extraData : h.targetIndexes, false);
            showStreaks(t);
        }
    }

    // The monster's action: a skill of its list (chosen by the skill's priority, in tens of
    // percent, when its MP allows) or the plain attack on a random living hero.
    private void startEnemyAction(Hero m) {
        EnemyData data = m.battleState;
        this.enemySkill = null;
        this.enemyTargets = null;
        if (data.skillIdList != null && data.skillIdList.length > 0) {
            // One skill of the list is drawn at random and used with a chance of priority * 10
            // percent, so priority 3 gives 30%. The monster also needs enough MP; otherwise it
            // attacks plainly.
            int k = random(data.skillIdList.length);
            short index = Skill.findSkillIndex(data.skillIdList[k]);
            if (index >= 0 && random(100) < Skill.priorities[index] * 10) {
                Skill skill = new Skill(data.skillIdList[k]);
                skill.level = (byte)data.skillLevelList[k];
                if (Skill.calcMpCost(m, (short)skill.skillId, skill.level, (byte)1) <= data.stats[1]) {
                    this.enemySkill = skill;
                }
            }
        }
        Hero[] side;
        // Kind 2 helps the monster's own side: itself when targetType is 1, otherwise every living
        // monster. Other skills hit every living hero unless targetType is 1. The plain attack and
        // single-target skills go to one random living hero.
        if (this.enemySkill != null && Skill.getEffectType(this.enemySkill.skillId)[0] == 2) {
            side = this.enemySkill.targetType == 1 ? new Hero[] { m } : living(this.monsters);
        } else {
            // endCheck found a standing hero this tick, so alive is never empty here.
            Hero[] alive = living(this.heroes);
            side = this.enemySkill != null && this.enemySkill.targetType != 1 ? alive
                    : new Hero[] { alive[random(alive.length)] };
        }
        this.enemyTargets = side;
        this.actor = m;
        this.playFrame = 0;
        if (this.enemySkill != null) {
            showStreaks(side);
        }
    }

    // The action lands.
    private void perform() {
        Hero a = this.actor;
        if (a.battleState != null) {
            if (this.enemySkill != null) {
                // The cost was checked against this MP when the skill was chosen.
                a.battleState.stats[1] -= Skill.calcMpCost(a, (short)this.enemySkill.skillId, this.enemySkill.level, (byte)1);
                cast(a, this.enemySkill, this.enemyTargets, 100);
            } else {
                hit(a, this.enemyTargets[0], a.getPower());
            }
            return;
        }
        if (a.menuType == 0) {
            Hero[] t = resolve(a.targetIndexes, true);
            if (t.length > 0) {
                hit(a, t[0], a.getPower());
            }
        } else if (a.menuType == 1 && a.activeSkill != null) {
            int cost = Skill.calcMpCost(a, (short)a.activeSkill.skillId, a.activeSkill.level, (byte)1);
            // cheatAll skips the MP cost. The floor at 0 keeps MP from going negative.
            if (!Game.ScreenSize.scene.scriptRunner.cheatAll) {
                a.stats[5] = Math.max(0, a.stats[5] - cost);
            }
            cast(a, a.activeSkill, resolve(a.activeSkill.extraData, true), 100);
        } else if (a.menuType == 4 && a.pendingCombo != null) {
            // A combo plays each of its skills on its targets, raised by the combo's rate.
            if (!Game.ScreenSize.scene.scriptRunner.cheatAll) {
                a.stats[5] = Math.max(0, a.stats[5] - a.pendingCombo.totalMpCost(a));
            }
            Skill[] skills = a.pendingCombo.findMatches(a);
            for (int i = 0; skills != null && i < skills.length; i++) {
                // The combo rate raises each skill: rate 20 casts at 120 percent.
                cast(a, skills[i], resolve(skills[i].extraData, true), 100 + a.pendingCombo.rate);
            }
        } else if (a.menuType == 2 && a.usedItem != null) {
            useItem(a);
        } else if (a.menuType == 5 && a.activated != null) {
            // A summoned artifact strikes every monster, with its attack bonus added.
            int power = a.getPower();
            if (a.activated.attributeBonus != null && a.activated.attributeBonus.length > 2) {
                power += a.activated.attributeBonus[2];
            }
            Hero[] t = living(this.monsters);
            showStreaks(t);
            for (int i = 0; i < t.length; i++) {
                hit(a, t[i], power);
            }
        }
    }

    // Skill effects: kind 1 damages, kind 2 raises an attribute of its targets (0 heals HP, 1 MP,
    // 2 morale, 3 guard, 4-6 shield) for calcDuration turns.
    private void cast(Hero caster, Skill skill, Hero[] targets, int percent) {
        byte[] effect = Skill.getEffectType(skill.skillId);
        if (effect[0] == 1) {
            // percent applies after the formula: 80 at 120 percent gives 96.
            int power = Skill.calcDamageValue(caster, (short)skill.skillId, skill.level, (byte)1) * percent / 100;
            for (int i = 0; i < targets.length; i++) {
                hit(caster, targets[i], power);
            }
        } else if (effect[0] == 2) {
            int bonus = Skill.calcStatBonus(caster, (short)skill.skillId, skill.level) * percent / 100;
            int turns = Skill.calcDuration((short)skill.skillId, skill.level);
            for (int i = 0; i < targets.length; i++) {
                // Without a second effect byte, the skill heals HP.
                buff(targets[i], effect.length > 1 ? effect[1] : 0, bonus, turns);
            }
        }
    }

    private void buff(Hero t, int attr, int bonus, int turns) {
        // Fallen targets are neither healed nor buffed.
        if (!alive(t)) {
            return;
        }
        if (attr == 0) {
            int before = hp(t);
            setHp(t, Math.min(hp(t) + bonus, t.calcMaxHp()));
            if (hp(t) != before) {
                addNumber(hp(t) - before, 2, t, false);
            }
            return;
        }
        if (attr == 1) {
            int before = t.stats[5];
            t.stats[5] = Math.min(t.stats[5] + bonus, t.calcMaxMp());
            if (t.stats[5] != before) {
                addNumber(t.stats[5] - before, 3, t, false);
            }
            return;
        }
        if (attr == 2) {
            // Buffs add up. All three share one turn counter per battler, which keeps the longer
            // of the turns left and the new duration, and at least 1: with 2 left, a new 1 keeps
            // 2.
            t.morale += bonus;
        } else if (attr == 3) {
            t.guard += bonus;
        } else {
            t.shield += bonus;
        }
        int[] turnsLeft = t.battleState != null ? this.monsterTurns : this.heroTurns;
        int index = indexOf(t);
        if (index >= 0) {
            turnsLeft[index] = Math.max(turnsLeft[index], Math.max(1, turns));
        }
        addNumber(bonus, 2, t, false);
    }

    // A blow of the given power: it may miss (90% + hit - dodge, at least 20%); it takes off
    // power - defence / 2 (at least 1), give or take 5%.
    private void hit(Hero attacker, Hero target, int power) {
        if (!alive(target)) {
            return;
        }
        // Hit 10 against dodge 30 gives 70%, and dodge 90 drops to the 20% floor. random(100)
        // returns 0..99, so a chance of 100 always hits.
        int chance = Math.max(20, Math.min(100, 90 + hitOf(attacker) - dodgeOf(target)));
        if (random(100) >= chance) {
            addNumber(0, 0, target, true);
            return;
        }
        // Power 50 against defence 30 gives 35, and the 95..105% spread then gives 33..36.
        int damage = Math.max(1, power - defenceOf(target) / 2);
        damage = Math.max(1, damage * (95 + random(11)) / 100);
        damage(target, damage);
    }

    private void damage(Hero target, int amount) {
        int before = hp(target);
        // HP never drops below 0, but the number still shows the full amount.
        setHp(target, Math.max(0, before - amount));
        addNumber(-amount, 1, target, false);
        int index = indexOf(target);
        if (target.battleState != null) {
            // Hurt lasts 4 ticks. The pose and the spark follow it, and monsters also blink.
            this.monsterHurt[index] = 4;
            // before > 0 limits the drop and the exp to the blow that kills.
            if (before > 0 && hp(target) <= 0) {
                // A killed monster drops its loot and counts its exp.
                BattleLoot.drop(target.lootId);
                GameData.recordEvent(8, target.battleState.stats[9], 0);
            }
        } else {
            this.heroHurt[index] = 4;
        }
    }

    // Items: category 1 restores the heroes (GameData.applyItem); category 2 is thrown at
    // monsters, its attribute-0 amount as damage and its attribute-1 amount off their MP.
    private void useItem(Hero a) {
        Inventory item = a.usedItem;
        // The reserved use is released first, even when the item turns out to be gone.
        if (item.state > 0) {
            item.state--;
        }
        // When none is left, nothing happens and nothing is removed.
        if (Inventory.countOf(item.itemId) <= 0) {
            return;
        }
        Hero[] targets = resolve(a.targetIndexes, true);
        short row = Inventory.findIndex(item.itemId);
        if (row >= 0 && Inventory.categories[row] == 2) {
            int[] effect = Inventory.getExtra(item.itemId);
            for (int i = 0; i < targets.length; i++) {
                // The extra data holds pairs of attribute and amount; an odd last entry is
                // ignored.
                for (int j = 0; effect != null && j + 1 < effect.length; j += 2) {
                    if (effect[j] == 0 && alive(targets[i])) {
                        damage(targets[i], effect[j + 1]);
                    } else if (effect[j] == 1 && targets[i].battleState != null) {
                        targets[i].battleState.stats[1] = Math.max(0, targets[i].battleState.stats[1] - effect[j + 1]);
                    }
                }
            }
            // One item is used up, however many targets it struck.
            Inventory.removeItem(item.itemId, 1);
            return;
        }
        int[] hpBefore = new int[targets.length];
        int[] mpBefore = new int[targets.length];
        for (int i = 0; i < targets.length; i++) {
            hpBefore[i] = targets[i].stats[3];
            mpBefore[i] = targets[i].stats[5];
        }
        GameData.applyItem(targets, item.itemId);
        for (int i = 0; i < targets.length; i++) {
            // Each target shows one number: the HP change, or the MP change if HP did not change.
            if (targets[i].stats[3] != hpBefore[i]) {
                addNumber(targets[i].stats[3] - hpBefore[i], 2, targets[i], false);
            } else if (targets[i].stats[5] != mpBefore[i]) {
                addNumber(targets[i].stats[5] - mpBefore[i], 3, targets[i], false);
            }
        }
    }

    private void finishAction() {
        Hero a = this.actor;
        this.actor = null;
        // The gauge restarts empty for heroes and monsters alike.
        a.timer = 0;
        int index = indexOf(a);
        if (a.battleState == null) {
            a.hasAction = 0;
            a.frame = 0;
            a.frameIndex = 0;
            // Rage grows only from heroes' actions.
            GameData.ragePool += RAGE_PER_ACTION;
            endTurn(a, this.heroTurns, index);
        } else {
            endTurn(a, this.monsterTurns, index);
        }
    }

    // The buffs of a battler last its next turns.
    private static void endTurn(Hero b, int[] turnsLeft, int index) {
        // The counter counts the battler's own finished actions; when it reaches 0, all three
        // buffs end together.
        if (index >= 0 && turnsLeft[index] > 0 && --turnsLeft[index] == 0) {
            b.morale = 0;
            b.guard = 0;
            b.shield = 0;
        }
    }

    /**
     * Victory: the exp of every monster (times the bought exp rate ItemShop.expTemp) goes to each
     * hero with the level-up rule of Task (stats[1] += exp; while stats[1] >= stats[2]: a level
     * up, stats[2] = GameState.expForLevel), their silver to the purse; the report shows it all,
     * and the loot cards follow. The handed-in tasks of kinds 3-5 add their bonuses
     * (Task.sumTaskValue): 13 exp +%, 15 silver +%, 14 HP and MP back to every standing hero.
     */
    private void victory() {
        int exp = 0;
        int silver = 0;
        for (int i = 0; i < this.monsters.length; i++) {
            // Every monster counts, since all of them have fallen by now.
            exp += this.monsters[i].battleState.stats[9];
            silver += this.monsters[i].battleState.goldReward;
        }
        // Multiplying before dividing: 50 exp with expTemp[2] of 2 and a +10% task gives 50 * 2 *
        // 110 / 100 = 110. An exp rate of 0 counts as 1.
        exp = exp * Math.max(1, ItemShop.expTemp[2]) * (100 + Task.sumTaskValue(13)) / 100;
        silver = silver * (100 + Task.sumTaskValue(15)) / 100;
        int regain = Task.sumTaskValue(14);
        GameData.addGold(silver);
        Canvas report = newReport();
        report.addLine("战斗胜利", null, 0xcc0000);
        report.addLine("获得经验<1>" + exp + "</>，银两<1>" + silver + "</>", null, TEXT_COLOR);
        for (int i = 0; i < this.heroes.length; i++) {
            Hero h = this.heroes[i];
            // Only standing heroes regain HP and MP; fallen heroes still get the exp.
            if (h.stats[3] > 0) {
                h.stats[3] = Math.min(h.stats[3] + regain, h.calcMaxHp());
                h.stats[5] = Math.min(h.stats[5] + regain, h.calcMaxMp());
            }
            h.stats[1] += exp;
            int oldLevel = h.stats[0];
            // One fight can raise several levels. Starting at 0/100, 250 exp gives one level with
            // 150 left; with the default rate of Balance the next threshold is 100 * 2 * 2 = 400,
            // so the loop stops.
            while (h.stats[1] >= h.stats[2]) {
                h.stats[0] += 1;
                GameData.recordEvent(1, 1, 0);
                h.stats[1] -= h.stats[2];
                h.stats[2] = GameState.expForLevel(h.stats[0]);
            }
            // The byte holds the number of levels gained.
            String text = Task.levelUp(h, (byte)(h.stats[0] - oldLevel), null, 1);
            if (text != null && text.length() > 0) {
                report.addLine(text, "|", TEXT_COLOR);
            }
        }
        GameData.saveHeroes(this.heroes);
        // menu becomes the loot list so that phase 10 picks from it; without loot the list is
        // empty and hasLoot stays false.
        this.menu = this.loot != null ? this.loot : new MenuList();
        this.report = report;
        GameState.phase = 5;
    }

    private void defeat() {
        Canvas report = newReport();
        report.addLine("战斗失败", null, 0xcc0000);
        report.addLine("全军覆没……", null, TEXT_COLOR);
        this.report = report;
        GameState.phase = 6;
    }

    private static Canvas newReport() {
        Canvas report = new Canvas();
        // The text sits 10 px inside the panel that drawReport draws at (20, 60).
        report.setPosition(30, 70);
        report.setSize(Game.ScreenSize.width - 60, 120);
        return report;
    }

    // ---- helpers ----

    private Hero[] resolve(byte[] indexes, boolean retarget) {
        Hero[] list = new Hero[0];
        for (int i = 0; indexes != null && i < indexes.length; i++) {
            int index = indexes[i];
            // Indexes outside both sides are dropped, so the list may be shorter than indexes.
            Hero t = index >= 10 ? (index - 10 < this.monsters.length ? this.monsters[index - 10] : null)
                    : (index >= 0 && index < this.heroes.length ? this.heroes[index] : null);
            if (t != null) {
                list = append(list, t);
            }
        }
        // A single blow at a monster that fell meanwhile goes to the first living one.
        if (retarget && list.length == 1 && list[0].battleState != null && !alive(list[0])) {
            Hero[] others = living(this.monsters);
            if (others.length > 0) {
                list[0] = others[0];
            }
        }
        return list;
    }

    private static Hero[] living(Hero[] side) {
        Hero[] list = new Hero[0];
        for (int i = 0; i < side.length; i++) {
            if (alive(side[i])) {
                list = append(list, side[i]);
            }
        }
        return list;
    }

    private int indexOf(Hero b) {
        Hero[] side = b.battleState != null ? this.monsters : this.heroes;
        for (int i = 0; i < side.length; i++) {
            if (side[i] == b) {
                return i;
            }
        }
        return -1;
    }

    private static boolean alive(Hero b) {
        return hp(b) > 0;
    }

    private static int hp(Hero b) {
        return b.battleState != null ? b.battleState.stats[0] : b.stats[3];
    }

    private static void setHp(Hero b, int value) {
        if (b.battleState != null) {
            b.battleState.stats[0] = value;
        } else {
            b.stats[3] = value;
        }
    }

    private static int hitOf(Hero b) {
        return b.battleState != null ? b.battleState.stats[5] : b.calcSpeed();
    }

    private static int dodgeOf(Hero b) {
        return (b.battleState != null ? b.battleState.stats[6] : b.calcLuck()) + b.shield;
    }

    private static int defenceOf(Hero b) {
        return (b.battleState != null ? b.battleState.stats[3] : b.calcDefense()) + b.guard;
    }

    private static int random(int n) {
        // The remainder may be negative, and abs turns it into 0..n-1. An n of 0 or 1 gives 0.
        return n <= 1 ? 0 : Math.abs(Game.random.nextInt() % n);
    }

    private static Hero[] append(Hero[] list, Hero h) {
        Hero[] grown = new Hero[list.length + 1];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[list.length] = h;
        return grown;
    }

    private void addNumber(int value, int kind, Hero t, boolean miss) {
        // The number rises from half the battler's height above its feet.
        this.numbers = Player.appendNumber(this.numbers, new Player(value, 0, kind, posX(t), posY(t) - t.height / 2, miss));
    }

    private void showStreaks(Hero[] targets) {
        if (targets == null || targets.length == 0) {
            return;
        }
        if (this.streaks == null) {
            this.streaks = new LineParticles();
        }
        // The streaks take a 60 x 70 box whose corner sits 30 px left of and 60 px above the first
        // target, and they last one action (12 frames).
        this.streaks.reset(0, 0, 60, 70, 12);
        this.streakX = posX(targets[0]) - 30;
        this.streakY = posY(targets[0]) - 60;
        this.streakFrames = PLAY_FRAMES;
    }

    // ---- layout and drawing ----

    private int fieldHeight() {
        // With a 320 px screen, a 16 px font and 3 heroes, 320 - 4 - 3 * 20 = 256 px go to the
        // field; the rest holds the HUD rows.
        return Game.ScreenSize.height - 4 - this.heroes.length * (DrawUtil.fontHeight + 4);
    }

    // Monsters stand on the left (x, y), heroes on the right (altX, altY, facing left).
    private void place() {
        int w = Game.ScreenSize.width;
        int field = fieldHeight() - 30;
        for (int i = 0; i < this.monsters.length; i++) {
            Hero m = this.monsters[i];
            m.width = 28;
            m.height = 32;
            // Monsters zigzag between x 50 and 74 and spread evenly down the field: with field 226
            // and two monsters, y is 50 + 62 + 16 = 128 and 190.
            m.setPosition(50 + (i % 2) * 24, 50 + (i + 1) * (field - 40) / (this.monsters.length + 1) + 16);
        }
        for (int i = 0; i < this.heroes.length; i++) {
            Hero h = this.heroes[i];
            // Heroes use altX and altY, so their map position stays untouched.
            h.altX = w - 50 - (i % 2) * 20;
            h.altY = 50 + (i + 1) * (field - 40) / (this.heroes.length + 1) + 16;
        }
    }

    private static int posX(Hero b) {
        return b.battleState != null ? b.x : b.altX;
    }

    private static int posY(Hero b) {
        return b.battleState != null ? b.y : b.altY;
    }

    private void draw(Graphics g, int w, int h) {
        int field = fieldHeight();
        g.setColor(0x233446);
        g.fillRect(0, 0, w, field);
        g.setColor(0x4a3b28);
        // The ground starts a third of the way down the field.
        g.fillRect(0, field / 3, w, field - field / 3);
        g.setColor(0x6b5436);
        g.drawLine(0, field / 3, w, field / 3);
        for (int i = 0; i < this.monsters.length; i++) {
            drawMonster(g, i);
        }
        for (int i = 0; i < this.heroes.length; i++) {
            drawHero(g, i);
        }
        if (this.streakFrames > 0 && this.streaks != null) {
            g.translate(this.streakX, this.streakY);
            this.streaks.paint(g);
            g.translate(-this.streakX, -this.streakY);
        }
        for (int i = 0; this.numbers != null && i < this.numbers.length; i++) {
            this.numbers[i].draw(g);
        }
        drawHud(g, w, h, field);
        if (this.autoBattle) {
            drawLabel(g, "自动", w - 4, 4, Graphics.TOP | Graphics.RIGHT, 0xffe25c);
        }
        if (GameState.phase == 2) {
            drawCommand(g, w, field);
        } else if (GameState.phase == 5 || GameState.phase == 6) {
            drawReport(g, w);
        } else if (GameState.phase == 10) {
            drawLoot(g, w, field);
        }
    }

    private void drawMonster(Graphics g, int i) {
        Hero m = this.monsters[i];
        ChainEffect dissolve = this.dissolves[i];
        // A dissolving monster shows only the effect; its bar, name and cursor are gone.
        if (dissolve != null) {
            if (dissolve.active) {
                dissolve.paint(g);
            }
            return;
        }
        int x = m.x;
        if (this.actor == m) {
            // The acting monster steps right, towards the heroes; an acting hero steps left.
            x += stepOffset();
        } else if (GameState.phase == 0) {
            x -= (INTRO_FRAMES - this.tick) * 12;
        }
        // While hurt, the monster disappears on every second tick.
        boolean blink = GameConfig.useEnemyFlash && this.monsterHurt[i] > 0 && this.tick % 2 == 0;
        if (!blink) {
            drawBattler(g, m.anim, x, m.y, m.width, m.height, pose(m, this.monsterHurt[i]), 0xb04848);
        }
        drawSpark(g, x, m.y - m.height / 2, this.monsterHurt[i]);
        int barW = 36;
        // The bar's maximum is the starting HP kept in stats[13].
        drawBar(g, x - barW / 2, m.y + 3, barW, 3, hp(m), m.stats[13], 0xd83030);
        drawLabel(g, m.name, x, m.y - m.height - 2, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff);
        drawCursor(g, i + 10, x, m.y - m.height - DrawUtil.fontHeight - 2);
    }

    private void drawHero(Graphics g, int i) {
        Hero hh = this.heroes[i];
        int x = hh.altX;
        if (this.actor == hh) {
            x -= stepOffset();
        } else if (GameState.phase == 0) {
            x += (INTRO_FRAMES - this.tick) * 12;
        } else if (GameState.phase == 2 && this.hero == hh) {
            // The hero entering a command stands 8 px forward.
            x -= 8;
        }
        int width = hh.width > 0 ? hh.width : 16;
        int height = hh.height > 0 ? hh.height : 24;
        drawBattler(g, hh.altAnim, x, hh.altY, width, height, pose(hh, this.heroHurt[i]), 0xe8c040);
        drawSpark(g, x, hh.altY - height / 2, this.heroHurt[i]);
        drawCursor(g, i, x, hh.altY - height - 2);
        if (GameState.phase == 2 && this.hero == hh && GameState.subPhase != 2 && GameState.subPhase != 4) {
            // the hero whose command is entered
            int y = hh.altY - height - 4;
            g.setColor(0xffffff);
            g.fillTriangle(x - 4, y - 6, x + 4, y - 6, x, y);
        }
    }

    // 0 standing, 1 acting, 2 hurt, 3 down.
    private int pose(Hero b, int hurt) {
        // Down takes priority over acting, and acting over hurt.
        return !alive(b) ? 3 : this.actor == b ? 1 : hurt > 0 ? 2 : 0;
    }

    // The actor steps towards the other side and back.
    private int stepOffset() {
        int f = this.playFrame;
        // The actor moves 5 px a frame, up to 20 px on the hit frame, then steps back: frame 5
        // gives 17 and frame 12 gives 0.
        return f <= HIT_FRAME ? f * 5 : Math.max(0, (PLAY_FRAMES - f) * 20 / (PLAY_FRAMES - HIT_FRAME));
    }

    private void drawBattler(Graphics g, AnimationPlayer a, int x, int y, int w, int h, int pose, int color) {
        if (a != null && a.data != null) {
            // A new pose restarts at frame 0; the same pose advances every second tick.
            if (a.getAnimIndex() != pose) {
                a.setAnimIndex(pose);
                a.setFrameIndex(0);
            } else if (this.tick % 2 == 0) {
                a.nextFrame(pose == 0);
            }
            a.setPosition(x, y);
            a.paint(g);
            return;
        }
        // No art: a box standing on the position, lying when down.
        g.setColor(pose == 3 ? 0x606060 : pose == 2 ? 0xffffff : color);
        if (pose == 3) {
            // When down, the box lies flat: h wide and w / 2 high, ending at y.
            g.fillRect(x - h / 2, y - w / 2, h, w / 2);
        } else {
            g.fillRect(x - w / 2, y - h, w, h);
        }
    }

    private static void drawSpark(Graphics g, int x, int y, int frames) {
        if (frames <= 0) {
            return;
        }
        // The radius grows as the hurt time runs out: 4 px with 4 ticks left, 13 px with 1.
        int r = 4 + (4 - frames) * 3;
        g.setColor(0xffffa0);
        g.drawLine(x - r, y, x + r, y);
        g.drawLine(x, y - r, x, y + r);
        g.drawLine(x - r * 2 / 3, y - r * 2 / 3, x + r * 2 / 3, y + r * 2 / 3);
        g.drawLine(x - r * 2 / 3, y + r * 2 / 3, x + r * 2 / 3, y - r * 2 / 3);
    }

    // The target cursor of subPhases 2 and 4 over every chosen target.
    private void drawCursor(Graphics g, int index, int x, int y) {
        if (GameState.phase != 2 || (GameState.subPhase != 2 && GameState.subPhase != 4)
                || this.hero == null || this.hero.targetIndexes == null) {
            return;
        }
        for (int i = 0; i < this.hero.targetIndexes.length; i++) {
            if (this.hero.targetIndexes[i] == index) {
                // The cursor bobs by 2 px every 2 ticks.
                int bob = this.tick % 4 < 2 ? 0 : 2;
                g.setColor(0xffe25c);
                g.fillTriangle(x - 5, y - 8 + bob, x + 5, y - 8 + bob, x, y - 2 + bob);
                return;
            }
        }
    }

    private void drawHud(Graphics g, int w, int h, int top) {
        int rowH = DrawUtil.fontHeight + 4;
        g.setColor(0x1a2a38);
        g.fillRect(0, top, w, h - top);
        g.setColor(0x9cdaf9);
        g.drawLine(0, top, w, top);
        for (int i = 0; i < this.heroes.length; i++) {
            Hero hh = this.heroes[i];
            int y = top + 2 + i * rowH;
            if (this.hero == hh && GameState.phase == 2) {
                g.setColor(0x34506a);
                g.fillRect(0, y, w, rowH);
            }
            drawLabel(g, hh.name != null ? hh.name : "", 4, y + 2, Graphics.TOP | Graphics.LEFT,
                    hh.stats[3] > 0 ? 0xffffff : 0x808080);
            int x = 52;
            drawBar(g, x, y + 2, 76, rowH - 4, hh.stats[3], hh.calcMaxHp(), 0xb02828);
            drawLabel(g, hh.stats[3] + "/" + hh.calcMaxHp(), x + 38, y + 2, Graphics.TOP | Graphics.HCENTER, 0xffffff);
            x += 80;
            drawBar(g, x, y + 2, 62, rowH - 4, hh.stats[5], hh.calcMaxMp(), 0x2848b0);
            drawLabel(g, hh.stats[5] + "/" + hh.calcMaxMp(), x + 31, y + 2, Graphics.TOP | Graphics.HCENTER, 0xffffff);
            x += 66;
            // While a command charges, the gauge shows the charge (frame out of animId) in green;
            // otherwise it shows the turn gauge, capped at 1000.
            int gauge = hh.hasAction == 1 ? Math.min(hh.frame, hh.animId) : (int)Math.min(hh.timer, TURN);
            int full = hh.hasAction == 1 ? Math.max(1, hh.animId) : TURN;
            drawBar(g, x, y + rowH / 2 - 2, w - x - 4, 4, gauge, full, hh.hasAction == 1 ? 0x40e0a0 : 0xe0c040);
        }
    }

    private static void drawBar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        g.setColor(0x101010);
        g.fillRect(x, y, w, h);
        if (max > 0 && value > 0) {
            g.setColor(color);
            // The fill is clamped to w, so a value above max fills the bar, and a value or max of
            // 0 leaves it empty.
            g.fillRect(x, y, Math.min(w, w * value / max), h);
        }
        g.setColor(0x808080);
        g.drawRect(x, y, w - 1, h - 1);
    }

    private static void drawLabel(Graphics g, String s, int x, int y, int anchor, int color) {
        DrawUtil.drawText(g, s, x, y, color, 0x000000, anchor);
    }

    // Phase 2: the command row (subPhase 0), the lists (1, 3, 6) and the target hint (2, 4).
    private void drawCommand(Graphics g, int w, int field) {
        int sub = GameState.subPhase;
        if (sub == 0) {
            // Six cells share the width: 240 px gives 38 px each.
            int cell = (w - 8) / COMMANDS.length;
            int y = field - DrawUtil.fontHeight - 10;
            for (int i = 0; i < COMMANDS.length; i++) {
                int x = 4 + i * cell;
                boolean on = GameState.menuAction == i + 1;
                g.setColor(on ? 0xf3c36b : 0x2a3c50);
                g.fillRect(x + 1, y, cell - 2, DrawUtil.fontHeight + 6);
                g.setColor(on ? 0xb5651d : 0x9cdaf9);
                g.drawRect(x + 1, y, cell - 3, DrawUtil.fontHeight + 5);
                g.setColor(on ? 0x000000 : 0xffffff);
                g.drawString(COMMANDS[i], x + cell / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (sub == 1 || sub == 3 || sub == 6) {
            String title = sub == 3 ? "物品" : sub == 6 ? "法宝" : GameState.skillTab == 1 ? "《 连技 》" : "《 技能 》";
            drawList(g, w, field, title);
        } else if (sub == 2 || sub == 4) {
            drawLabel(g, "选择目标", w / 2, 4, Graphics.TOP | Graphics.HCENTER, 0xffe25c);
        }
    }

    private void drawList(Graphics g, int w, int field, String title) {
        int cellH = DrawUtil.fontHeight + 4;
        int rows = 4;
        int boxH = DrawUtil.fontHeight + 8 + rows * (cellH + 2) + 6;
        int x = 4;
        int y = field - boxH - 2;
        drawPanel(g, x, y, w - 8, boxH);
        g.setColor(0xb5651d);
        g.drawString(title, w / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
        if (this.menu.getItemCount() == 0) {
            g.setColor(0x808080);
            g.drawString("无", w / 2, y + DrawUtil.fontHeight + 12, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        this.menu.setCellSize(w - 30, cellH);
        this.menu.setBounds(x + 2, y + DrawUtil.fontHeight + 4, w - 12, rows * (cellH + 2) + 6);
        this.menu.paint(g);
        // The clip is reset to the whole screen for whatever is drawn after the list.
        g.setClip(0, 0, w, Game.ScreenSize.height);
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xf4e8c8);
        g.fillRect(x, y, w, h);
        g.setColor(0x8b5a2b);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    private void drawReport(Graphics g, int w) {
        Canvas report = this.report;
        if (report == null) {
            return;
        }
        drawPanel(g, 20, 60, w - 40, 150);
        report.drawContent(g, 2);
        g.setColor(0xb5651d);
        g.drawString("确定", 30, 60 + 150 - 6, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void drawLoot(Graphics g, int w, int field) {
        drawList(g, w, field, this.lootTaken ? "获得战利品" : "战利品：选取一件");
        if (this.lootTaken) {
            drawLabel(g, "按确定键离开", w / 2, 4, Graphics.TOP | Graphics.HCENTER, 0xffe25c);
        }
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
            // A turn ends 150 ms (3 frames) after it started, and getDirection then reports 0
            // again.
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
            // Frame 1 moves the start back by 50 ms, leaving 100 ms of the turn.
            turnStart = System.currentTimeMillis() - frame * (long) FRAME_TIME;
        }
    }
}
