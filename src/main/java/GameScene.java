import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game in state 5 (Game.ScreenSize.scene): the map scene with its characters, warps and
 * scripts, and the screens opened over it. Paint and keys go by subState: 0 map, 1 in-game menu,
 * 2 battle, 3 ShopMenu, 6 ItemShop, 7 gift screen; the silver store (extraScreen) goes over them
 * while pendingSwitch is set, and the chapter screen over everything while it is set.
 *
 * Scenes are the blocks "scene<N>:" ... "scene<N>End" of /data/scene.txt:
 *   music=<file under /music/>     bgColor=0xRRGGBB     size=<w>,<h>
 *   map=<.av file>                 the ground (a MapLayer at 0,0; its boxes of type hitMode block)
 *   entry=<x>,<y>,<x>,<y>...       the player's start points, entry 0 first
 *   script=<id>                    run when the scene is entered from another scene
 *   people: ... peopleEnd          TAB rows: roleId, x, y, .av file (0 = none), script id (0 = none)
 *   switches: ... switchesEnd      TAB rows: switch id, x, y (art and links in /data/switchdoor.txt)
 *   doors: ... doorsEnd            TAB rows: door id, x, y
 *   props: ... propsEnd            TAB rows: x, y, .av file (props)
 *   decos: ... decosEnd            TAB rows: x, y, .png or .av file, boxes "x,y,w,h,..." relative to
 *                                  x,y (0 = the .av's own); Sprite2 decorations drawn under the
 *                                  characters, their boxes of type hitMode block and mirror them
 *   warps: ... warpsEnd            TAB rows: x, y, w, h, scene id, entry
 * /data/switchdoor.txt: imgPath rows "<key>=<.av file>"; switch rows id, art key, type (0), door
 * ids it opens; door rows id, art key, type (0), switch ids that must all be open, 0. A switch's
 * art has animations 0 closed, 1 open, 2 opening; a door's 0 closed (its boxes block), 1 open.
 * Map characters are Heroes; the player is the party leader. Their animations: 0-3 standing
 * facing down, up, left, right, 4-7 walking the same ways. With GameConfig.debug the hit boxes
 * are outlined.
 */
public final class GameScene
{
    /** In the home scene: saving is refused and purchases are not saved automatically. */
    static boolean hasReturnPoint;
    /** The store entries of the system menu are refused. */
    static boolean lockedScene;
    /** The scene a lost battle was fought in. */
    static short returnSceneId;
    /** Box type that blocks walking and that a glass floor reflects the characters into. */
    static int hitMode = 1;

    /** The battle; null outside a fight. */
    BattleScreen subScreen;
    ScriptRunner scriptRunner = new ScriptRunner();
    /** The in-game menu; null while it is closed. */
    MenuScreen menuScreen;
    /** The silver store, shown over everything while pendingSwitch is set. */
    SilverStore extraScreen;
    boolean pendingSwitch;
    PayScreen payScreen;
    ItemShop shopScreen;
    GiftRewardScreen giftScreen;
    /** 0 map, 1 in-game menu, 2 battle, 3 ShopMenu, 6 ItemShop, 7 gift screen. */
    byte subState;
    ShopMenu view;
    EnchantMenu subMenu;
    /** The function menu of the NPC talked to; null while none is open. */
    NpcMenu mainMenu;
    ItemBar itemBar = new ItemBar();
    BagInfo bag = new BagInfo();
    ChapterScene chapterScreen;
    SpriteLayer effectLayer = new SpriteLayer();
    /** The map characters, the player first; null while no map is loaded. */
    Sprite[] sprites;
    /** The emotion bubble over the speaker of the dialogue. */
    AnimationPlayer emotionBubble;
    /** The player's sprite while it stands in a battle. */
    Hero playerSprite;
    /** The sprite the player walks to. */
    Sprite targetSprite;
    /** The warp {scene, entry} the player is walking into. */
    short[] pendingRoom;
    /** The player walks (a direction key is held). */
    boolean canMove;
    boolean followingPath;
    /** The next enterScene loads even the scene already shown. */
    boolean needReload;
    /** After a battle that unloaded the map, come back to the same scene (not GameData.nextScene). */
    boolean sceneSwitching;
    /** The dialogue window of the script; null while closed. */
    MessageWindow dialog;

    private static final int STEP = 4;
    private static final int TALK_RANGE = 28;
    // Width of the player's feet, tested against the boxes that block.
    private static final int FOOT = 12;

    private SaveTask loader;
    private int loadId;
    private int loadEntry;
    private boolean loadScript;
    private short[] scriptIds;
    private short[][] warps;
    // The ground, and the decorations with their map positions (x, y pairs).
    private MapLayer ground;
    private Sprite2[] decos;
    private short[] decoPos;
    private short[] entries;
    private int bgColor;
    private int mapWidth;
    private int mapHeight;
    private int camX;
    private int camY;
    private int walkKey;
    private int fade;
    private int serviceShop;
    // A new game's first chapter is up; the first scene follows it.
    private boolean opening;

    // Falling flakes and twinkling stars of the title and chapter screens.
    private static short[] fallX;
    private static short[] fallY;
    private static byte[] fallDrift;
    private static short[] starX;
    private static short[] starY;
    private static byte[] starPhase;

    /**
     * New game (Main.newGameAllowed): the first chapter, which leads into its scene. Continue
     * (Main.continueFlag): the saved slot and its scene. Otherwise, after a lost battle: the scene
     * in GameData.nextScene.
     */
    public final void start() {
        // Whatever was open over the old scene is dropped.
        this.subScreen = null;
        this.menuScreen = null;
        this.extraScreen = null;
        this.pendingSwitch = false;
        this.payScreen = null;
        this.shopScreen = null;
        this.giftScreen = null;
        this.view = null;
        this.subMenu = null;
        this.mainMenu = null;
        this.subState = 0;
        if (Game.gameState != 5) {
            // From the title (new game, continue) the old run is dropped; after a lost battle the
            // script goes on with its branch for the defeat.
            this.scriptRunner.stop();
        }
        if (Main.instance.continueFlag) {
            GameData.loadSave();
            this.needReload = true;
            enterScene(GameData.currentScene, 0);
        } else if (Main.instance.newGameAllowed) {
            Main.instance.newGameAllowed = false;
            // No map, so update starts scene 1 once the opening chapter closes without one.
            this.sprites = null;
            this.opening = showChapter(1);
            if (!this.opening) {
                this.needReload = true;
                enterScene(1, 0);
            }
        } else {
            this.needReload = true;
            enterScene(GameData.nextScene > 0 ? GameData.nextScene : GameData.currentScene, 0);
        }
    }

    public final void enterScene(int id) {
        enterScene(id, 0);
    }

    /**
     * Enters scene id at its entry point. The scene already shown only moves the player, unless
     * needReload is set; any other is loaded on the loader thread behind the loading screen.
     */
    public final void enterScene(int id, int entry) {
        this.chapterScreen = null;
        closeDialog();
        this.walkKey = 0;
        this.canMove = false;
        this.pendingRoom = null;
        // The scene already shown is not reloaded: the player only moves to the entry and the
        // scene's script is not run.
        if (!this.needReload && this.sprites != null && id == GameData.currentScene) {
            placePlayer(entry);
            return;
        }
        this.needReload = false;
        this.loadId = id;
        this.loadEntry = entry;
        // The scene's own script runs only when the scene differs from GameData.currentScene, so
        // loading the scene already shown again does not run its script a second time.
        this.loadScript = id != GameData.currentScene;
        // The loader is set before its thread starts, so paint shows the loading screen and
        // keyPressed drops keys from the first frame on.
        this.loader = new SaveTask();
        this.loader.startSaving();
    }

    /** Loads the scene enterScene asked for; runs on the SaveTask thread. */
    public final void load() {
        try {
            SaveTask task = this.loader;
            int id = this.loadId;
            this.sprites = null;
            this.effectLayer.sprites = null;
            progress(task, 10);
            String block = DrawUtil.extractSection(DrawUtil.readText("/data/scene.txt"), "scene" + id + ":", "scene" + id + "End");
            this.bgColor = DrawUtil.parseColor(DrawUtil.readString(block, "bgColor"));
            short[] size = DrawUtil.readShortArray(block, "size");
            // A size needs two values; otherwise the map is the size of the screen.
            this.mapWidth = size != null && size.length >= 2 ? size[0] : Game.ScreenSize.width;
            this.mapHeight = size != null && size.length >= 2 ? size[1] : Game.ScreenSize.height;
            this.entries = DrawUtil.readShortArray(block, "entry");
            progress(task, 30);

            Hero player = GameData.party != null && GameData.party.length > 0 ? GameData.party[0] : null;
            if (player == null) {
                player = new Hero();
                player.id = 1;
            }
            setLook(player, "/av/role" + player.id + ".av");
            player.animator.setAnimIndex(0);
            // list and ids grow together, one id for every sprite appended, so scriptIds[i] is the
            // script of sprites[i]; the player, switches, doors and props get 0, which interact
            // never runs.
            Sprite[] list = { player };
            short[] ids = { 0 };
            String[][] rows = DrawUtil.parseSections(block, "people:", "peopleEnd", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                Hero npc = new Hero();
                npc.id = DrawUtil.parseShort(rows[i][0]);
                npc.setPosition(DrawUtil.parseShort(rows[i][1]), DrawUtil.parseShort(rows[i][2]));
                setLook(npc, rows[i].length > 3 && !rows[i][3].equals("0") ? rows[i][3] : null);
                list = MenuRenderer.appendButtonItem(list, npc);
                ids = DrawUtil.append(ids, rows[i].length > 4 ? DrawUtil.parseShort(rows[i][4]) : 0);
            }
            progress(task, 40);
            SwitchDoor.loadSwitchDoors();
            rows = DrawUtil.parseSections(block, "switches:", "switchesEnd", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                short key = DrawUtil.parseShort(rows[i][0]);
                int at = indexOf(SwitchDoor.switchIds, key);
                Switch lever = new Switch(loadAv(at < 0 ? null : artOf(SwitchDoor.switchValues[at])));
                lever.id = key;
                list = place(list, lever, rows[i][1], rows[i][2]);
                ids = DrawUtil.append(ids, 0);
            }
            rows = DrawUtil.parseSections(block, "doors:", "doorsEnd", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                short key = DrawUtil.parseShort(rows[i][0]);
                int at = indexOf(SwitchDoor.doorIds, key);
                SwitchDoor door = new SwitchDoor(loadAv(at < 0 ? null : artOf(SwitchDoor.doorTargets[at])));
                door.id = key;
                list = place(list, door, rows[i][1], rows[i][2]);
                ids = DrawUtil.append(ids, 0);
            }
            rows = DrawUtil.parseSections(block, "props:", "propsEnd", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                list = place(list, new PropSprite(loadAv(rows[i][2])), rows[i][0], rows[i][1]);
                ids = DrawUtil.append(ids, 0);
            }
            Sprite2[] decorations = null;
            short[] places = null;
            rows = DrawUtil.parseSections(block, "decos:", "decosEnd", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                String file = rows[i][2];
                short[] boxes = rows[i].length > 3 && !rows[i][3].equals("0") ? DrawUtil.splitShorts(rows[i][3], ",") : null;
                Sprite2 deco = file.endsWith(".av") ? new Sprite2(loadAv(file), boxes)
                        : new Sprite2(ImageLoader.loadImage(file, 0), boxes);
                Sprite2[] grown = new Sprite2[i + 1];
                if (decorations != null) {
                    System.arraycopy(decorations, 0, grown, 0, i);
                }
                grown[i] = deco;
                decorations = grown;
                // x then y for each decoration, read back as decoPos[i * 2] and decoPos[i * 2 +
                // 1].
                places = DrawUtil.append(DrawUtil.append(places, DrawUtil.parseShort(rows[i][0])), DrawUtil.parseShort(rows[i][1]));
            }
            String map = DrawUtil.readString(block, "map");
            MapLayer layer = new MapLayer(map == null || map.length() == 0 ? null : loadAv(map));
            layer.id = (short)id;
            layer.setPosition(0, 0);
            progress(task, 60);
            short[][] links = null;
            rows = DrawUtil.parseSections(block, "warps:", "warpsEnd", null, "\t");
            for (int i = 0; rows != null && i < rows.length; i++) {
                // Warp rows with fewer than six columns are skipped.
                if (rows[i].length >= 6) {
                    short[] w = new short[6];
                    for (int j = 0; j < 6; j++) {
                        w[j] = DrawUtil.parseShort(rows[i][j]);
                    }
                    links = DrawUtil.append(links, w);
                }
            }
            // The fields are set only after the whole block has been read, and sprites last, so a
            // map that paint or update can see always has the ground, decorations and warps of the
            // same scene.
            this.ground = layer;
            this.decos = decorations;
            this.decoPos = places;
            this.warps = links;
            this.scriptIds = ids;
            this.sprites = list;
            GameData.currentScene = (short)id;
            GameData.nextScene = (short)id;
            // The entry point is set first; GameData.restorePlace then gets the player.
            placePlayer(this.loadEntry);
            GameData.restorePlace(list[0]);
            updateSpriteStates();
            markTasks();
            progress(task, 100);
            String music = DrawUtil.readString(block, "music");
            if (music != null && music.length() > 0) {
                Main.instance.playMusic(music, -1, GameConfig.barPercent);
            }
            if (this.loadScript) {
                this.scriptRunner.start(DrawUtil.getInt(block, "script"));
            }
            // Starts the fade-in of eight frames on the new map.
            this.fade = 8;
        } catch (RuntimeException e) {
            // Bad scene data leaves an empty map rather than an endless loading screen.
            e.printStackTrace();
        } finally {
            // The loader is cleared even when loading fails, so the loading screen always closes.
            this.loader = null;
        }
    }

    /**
     * Leaves the battle for the map. When the battle unloaded the map, the scene is loaded again:
     * the same one if sceneSwitching is set, otherwise GameData.nextScene.
     */
    public final void exitScene() {
        this.subScreen = null;
        this.subState = 0;
        closeDialog();
        // No map and no load in progress means the battle unloaded the map.
        if (this.sprites == null && this.loader == null) {
            this.needReload = true;
            enterScene(this.sceneSwitching ? GameData.currentScene : GameData.nextScene, 0);
        }
        // The flag serves a single return to the map and is cleared whether or not a load was
        // started.
        this.sceneSwitching = false;
    }

    /**
     * Shows chapter n of /data/story.txt; false when the chapter is missing. A chapter that leads
     * into no scene is closed by the script runner when it ends (jump(0)).
     */
    final boolean showChapter(int n) {
        ChapterScene chapter = new ChapterScene();
        if (!chapter.loadChapter("/data/story.txt", n)) {
            return false;
        }
        this.chapterScreen = chapter;
        this.scriptRunner.waitChapter();
        return true;
    }

    /** Opens the dialogue window on lines ("<roleId>.<text>"), or on options when they are given. */
    final void showDialog(String[] lines, String[] options) {
        this.walkKey = 0;
        this.canMove = false;
        this.dialog = new MessageWindow();
        if (options != null) {
            this.dialog.options = options;
            this.dialog.mode = MessageWindow.MODE_OPTIONS;
        } else {
            this.dialog.lines = lines;
            this.dialog.lineIndex = 0;
            this.dialog.prepareText();
        }
        this.dialog.open = true;
    }

    /** Closes the dialogue window (on its last line or a chosen option); the script goes on with 3. */
    public final void closeMessageWindow() {
        MessageWindow window = this.dialog;
        // The field is cleared before reset, so the window no longer counts as open while it
        // closes.
        this.dialog = null;
        if (window != null) {
            window.reset();
        }
    }

    private void closeDialog() {
        this.dialog = null;
        this.emotionBubble = null;
    }

    /** Plays emotion anim of /emotion/em.av over the character roleId; false when it cannot. */
    final boolean showEmotion(int roleId, int anim) {
        Hero hero = findHero(roleId);
        AnimationPlayer bubble = new AnimationPlayer();
        if (hero == null || !bubble.load("/emotion/em.av", "/emotion/pics", 0)) {
            return false;
        }
        bubble.setAnimIndex(anim);
        this.effectLayer.add(new FollowSprite(hero, bubble));
        return true;
    }

    /** Opens an NPC's function menu; its shops use shop id shopId. */
    final void openServices(int shopId, String[] entries) {
        this.serviceShop = shopId;
        this.mainMenu = new NpcMenu(entries);
    }

    /**
     * Opens ShopMenu: label 买道具, 卖道具, 买装备 or 卖装备, shop shopId; subState goes back to
     * returnState when it closes (0 map, 2 battle, 6 ItemShop). ShopMenu shows no title.
     */
    public final void openStore(String label, int shopId, String title, byte returnState) {
        this.view = new ShopMenu();
        // ShopMenu's modes: 1 buy goods, 2 sell goods, 3 buy equipment, 4 sell equipment.
        this.view.mode = (byte)(label.equals("卖道具") ? 2 : label.equals("买装备") ? 3 : label.equals("卖装备") ? 4 : 1);
        this.view.selectedIndex = (byte)shopId;
        this.view.returnState = returnState;
        // The NPC menu is hidden only when the store returns to the map; update shows it again
        // once the store and the enchant menu are closed.
        if (this.mainMenu != null && returnState == 0) {
            this.mainMenu.hidden = true;
        }
        this.view.openMenu();
        this.subState = 3;
    }

    /**
     * Opens ItemShop on one purchase: item kind, its note, price (yuan), bonus silver, the subState
     * to return to and the pay type. A purchase that is refused at once closes it again.
     */
    public final void showFrame(byte kind, String note, int price, int bonusSilver, byte returnState, byte payType) {
        ItemShop shop = new ItemShop();
        shop.customNote = note;
        shop.payNum = price;
        shop.getMoney = bonusSilver;
        shop.resultCode = returnState;
        shop.payType = payType;
        this.shopScreen = shop;
        this.subState = 6;
        shop.showItemInfo(kind);
        // state 0 means the purchase was refused; if showItemInfo has already put another screen
        // in place, that screen is kept.
        if (shop.state == 0 && this.shopScreen == shop) {
            this.shopScreen = null;
            this.subState = returnState;
        }
    }

    /** The map character with this role id, or null. */
    public final Hero findHero(int id) {
        Sprite[] list = this.sprites;
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] instanceof Hero && list[i].id == id) {
                return (Hero)list[i];
            }
        }
        return null;
    }

    /** A task was accepted or completed: the map's markers follow. */
    public final void notifyChanged(int taskId) {
        updateSpriteStates();
        markTasks();
    }

    // Task.images over the character each held task goes back to (params[1]): 0 while it runs,
    // 1 once it can be handed in.
    private void markTasks() {
        Sprite[] list = this.sprites;
        if (Task.images == null) {
            Task.images = new Image[] { ImageLoader.loadImage("/map/task0.png", 0), ImageLoader.loadImage("/map/task1.png", 0) };
        }
        // The loop starts at 1, so the player's marker is never cleared here; the markers are all
        // cleared first, so a task that was handed in loses its marker.
        for (int i = 1; list != null && i < list.length; i++) {
            if (list[i] instanceof Hero) {
                ((Hero)list[i]).taskMarker = null;
            }
        }
        Task[] held = GameData.tasks;
        for (int i = 0; held != null && i < held.length; i++) {
            int at = Task.indexOf(held[i].taskId);
            Hero giver = at < 0 || Task.taskParams[at].length < 2 ? null : findHero(Task.taskParams[at][1]);
            // Even if the giver's role id matches the player, the player gets no marker.
            if (giver != null && giver != list[0]) {
                giver.taskMarker = Task.images[held[i].canComplete() ? 1 : 0];
            }
        }
    }

    /** Sets the switches and their doors from Switch.openedSwitches (every frame, after a menu, a load). */
    public final void updateSpriteStates() {
        Sprite[] list = this.sprites;
        for (int i = 0; list != null && i < list.length; i++) {
            if (list[i] instanceof Switch) {
                Switch lever = (Switch)list[i];
                // A switch that is playing its opening animation (2) keeps the state it had until
                // that animation is replaced.
                if (lever.animator == null || lever.animator.getAnimIndex() != 2) {
                    lever.state = (byte)(DrawUtil.contains(Switch.openedSwitches, lever.id) ? 1 : 0);
                }
            } else if (list[i] instanceof SwitchDoor) {
                ((SwitchDoor)list[i]).frame = (byte)(isOpen(list[i].id) ? 1 : 0);
            }
        }
    }

    // A door is open once every switch it names in /data/switchdoor.txt is open.
    private static boolean isOpen(int doorId) {
        int at = indexOf(SwitchDoor.doorIds, doorId);
        short[] links = at < 0 ? null : SwitchDoor.doorLinks[at];
        for (int i = 0; links != null && i < links.length; i++) {
            if (!DrawUtil.contains(Switch.openedSwitches, links[i])) {
                return false;
            }
        }
        // A door with no row in the table stays closed; a door whose row names no switches counts
        // as open.
        return links != null;
    }

    /** Fades the map in again (after a full-screen menu). */
    public final void fadeIn() {
        this.fade = 8;
    }

    /** Frees what the map can rebuild, before the in-game menu loads its images. */
    public final void releaseResources() {
        releaseEffects();
        MapLayer.clearCaches();
    }

    // ---- painting ----

    public final void paint(Graphics g) {
        try {
            // While the chapter or the loading screen is up, update is not reached, so the script
            // runner, walking and warps all stand still.
            if (this.chapterScreen != null) {
                this.chapterScreen.paint(g);
                return;
            }
            SaveTask task = this.loader;
            if (task != null) {
                task.paintSaving(g);
                return;
            }
            // All per-frame logic runs from paint, once for each painted frame and before anything
            // is drawn.
            update();
            if (this.pendingSwitch && this.extraScreen != null) {
                this.extraScreen.paint(g);
                return;
            }
            switch (this.subState) {
            case 1:
                if (this.menuScreen != null) {
                    this.menuScreen.paint(g);
                } else {
                    paintMap(g);
                }
                break;
            case 2:
                if (this.subScreen != null) {
                    this.subScreen.paint(g);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
                }
                break;
            case 3:
                if (this.view != null) {
                    this.view.paint(g);
                } else {
                    paintMap(g);
                }
                break;
            case 6:
                if (this.shopScreen != null) {
                    this.shopScreen.paint(g);
                } else {
                    paintMap(g);
                }
                break;
            case 7:
                if (this.giftScreen != null) {
                    this.giftScreen.render(g);
                } else {
                    paintMap(g);
                }
                break;
            default:
                paintMap(g);
                if (this.subMenu != null) {
                    this.subMenu.paint(g);
                } else if (this.mainMenu != null) {
                    this.mainMenu.paint(g);
                }
                break;
            }
            MessageWindow window = this.dialog;
            // The dialogue shows only over the map and the battle.
            if (window != null && (this.subState == 0 || this.subState == 2)) {
                window.paint(g);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void paintMap(Graphics g) {
        int w = Game.ScreenSize.width;
        int h = Game.ScreenSize.height;
        g.setColor(this.bgColor);
        g.fillRect(0, 0, w, h);
        Sprite[] list = this.sprites;
        if (list == null) {
            return;
        }
        // The camera centres on the player, clamped to the map. With a 240-pixel screen and a
        // 600-pixel map, x 50 gives 0 and x 580 gives 360; a map narrower than the screen gives 0.
        this.camX = Math.max(0, Math.min(list[0].x - w / 2, this.mapWidth - w));
        this.camY = Math.max(0, Math.min(list[0].y - h / 2, this.mapHeight - h));
        // The sort runs on a copy, because sprites must keep the player at index 0 and stay in
        // step with scriptIds, which interact reads by the same index.
        Sprite[] order = new Sprite[list.length];
        for (int i = 0; i < list.length; i++) {
            order[i] = list[i];
            list[i].offsetX = (short)(list[i].x - this.camX);
            list[i].offsetY = (short)(list[i].y - this.camY);
        }
        sortSprites(order, 0);
        boolean boxes = GameConfig.debug;
        // Ground, warps, characters and effects are drawn in map coordinates; decorations are
        // drawn between the translations with screen coordinates.
        g.translate(-this.camX, -this.camY);
        MapLayer layer = this.ground;
        if (layer != null) {
            layer.drawLayer(g);
            if (boxes) {
                layer.drawOverlay(g);
            }
        }
        g.translate(this.camX, this.camY);
        Sprite2[] decorations = this.decos;
        for (int i = 0; decorations != null && i < decorations.length; i++) {
            int x = this.decoPos[i * 2] - this.camX;
            int y = this.decoPos[i * 2 + 1] - this.camY;
            decorations[i].paint(g, x, y);
            if (boxes) {
                decorations[i].paintHitBoxes(g, x, y);
            }
        }
        g.translate(-this.camX, -this.camY);
        short[][] links = this.warps;
        g.setColor(0x808080);
        for (int i = 0; links != null && i < links.length; i++) {
            // The outline is drawn w by h pixels, so its right and bottom edges are the last
            // pixels inside the warp.
            g.drawRect(links[i][0], links[i][1], links[i][2] - 1, links[i][3] - 1);
        }
        for (int i = 0; i < order.length; i++) {
            paintSprite(g, order[i], order[i] == list[0], boxes);
        }
        this.effectLayer.paint(g);
        AnimationPlayer bubble = this.emotionBubble;
        if (bubble != null && bubble.visible) {
            bubble.paint(g);
            // The bubble advances every second frame.
            if (Game.ScreenSize.frameCount % 2 == 0) {
                bubble.nextFrame(true);
            }
        }
        // The translation is undone before the fade, which covers the screen and not the map.
        g.translate(this.camX, this.camY);
        if (this.fade > 0) {
            g.setColor(0);
            // The fade draws black bands fade pixels tall every 8 pixels: 8 is fully black, and
            // each frame the bands shrink by one until the map shows.
            for (int y = 0; y < h; y += 8) {
                g.fillRect(0, y, w, this.fade);
            }
            this.fade--;
        }
    }

    private static void paintSprite(Graphics g, Sprite s, boolean player, boolean boxes) {
        if (!s.visible || s.hidden) {
            return;
        }
        if (s instanceof Switch) {
            ((Switch)s).draw(g);
            if (boxes) {
                ((Switch)s).drawBack(g);
            }
        } else if (s instanceof SwitchDoor) {
            ((SwitchDoor)s).draw(g);
            if (boxes) {
                ((SwitchDoor)s).drawBack(g);
            }
        } else if (s instanceof PropSprite) {
            ((PropSprite)s).drawFrame(g);
            if (boxes) {
                ((PropSprite)s).drawOverlay(g);
            }
        } else if (s.animator != null && s.animator.data != null) {
            s.animator.setPosition(s.x, s.y);
            s.animator.paint(g);
            if (boxes) {
                s.animator.paintBoxes(g);
            }
        } else {
            // No art yet: a box standing on the sprite's position.
            g.setColor(player ? 0xFFE951 : 0x9CDAF9);
            // The box stands on the feet: centred on x, its bottom at y.
            g.fillRect(s.x - s.width / 2, s.y - s.height, s.width, s.height);
        }
        if (s instanceof Hero && ((Hero)s).taskMarker != null) {
            g.drawImage(((Hero)s).taskMarker, s.x, s.y - s.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // ---- keys ----

    public final void keyPressed(int key) {
        try {
            if (this.chapterScreen != null) {
                this.chapterScreen.onKey(key);
                return;
            }
            if (this.loader != null) {
                return;
            }
            if (this.pendingSwitch && this.extraScreen != null) {
                this.extraScreen.keyPressed(key);
                return;
            }
            switch (this.subState) {
            case 1:
                KeyHandler.handleKey(key);
                break;
            case 2:
                if (this.dialog != null) {
                    this.dialog.handleKey(key);
                } else {
                    BattleKeyHandler.handleKey(key);
                }
                break;
            case 3:
                if (this.view != null) {
                    this.view.handleKey(key);
                } else {
                    // With its screen gone, the state falls back to the map; the gift screen falls
                    // back to the menu (1).
                    this.subState = 0;
                }
                break;
            case 6:
                if (this.shopScreen != null) {
                    this.shopScreen.handleKey(key);
                } else {
                    this.subState = 0;
                }
                break;
            case 7:
                if (this.giftScreen != null) {
                    this.giftScreen.handleKey(key);
                } else {
                    this.subState = 1;
                }
                break;
            default:
                mapKey(key);
                break;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public final void keyReleased(int key) {
        if (key == this.walkKey) {
            this.walkKey = 0;
            this.canMove = false;
        }
    }

    private void mapKey(int key) {
        if (this.subMenu != null) {
            this.subMenu.handleKey(key);
        } else if (this.dialog != null) {
            this.dialog.handleKey(key);
        } else if (this.mainMenu != null) {
            serviceKey(key);
        } else if (this.scriptRunner.running) {
            // A script waiting for a certain key swallows any other key and shows its message.
            if (!this.scriptRunner.acceptsKey(key)) {
                Game.ScreenSize.showMessage(this.scriptRunner.message, true);
                return;
            }
            // The wait ends before the key is acted on.
            this.scriptRunner.running = false;
            if (key == KeyCodes.SELECT) {
                // The left soft key asked for opens the menu, where the script may name the next key.
                Player.openMenu(1);
            }
        } else if (this.scriptRunner.isActive() || this.sprites == null) {
            // A running script owns the scene; the player waits.
        } else if (key == 1 || key == 2 || key == 5 || key == 6) {
            this.walkKey = key;
            this.canMove = true;
            this.followingPath = false;
            this.targetSprite = null;
        } else if (key == 8) {
            interact();
        } else if (key == KeyCodes.SELECT) {
            this.walkKey = 0;
            this.canMove = false;
            Player.openMenu(1);
        }
    }

    private void serviceKey(int key) {
        int chosen = this.mainMenu.handleKey(key);
        // -2 closes the menu without a choice.
        if (chosen == -2) {
            this.mainMenu = null;
        } else if (chosen >= 0) {
            String entry = this.mainMenu.items[chosen];
            if (entry.equals("离开")) {
                this.mainMenu = null;
            } else if (entry.equals("镶嵌")) {
                this.mainMenu.hidden = true;
                this.subMenu = new EnchantMenu();
                this.subMenu.loadAssets();
            } else {
                openStore(entry, this.serviceShop, entry, (byte)0);
            }
        }
    }

    /** Fire: runs the script of the character in reach, or opens the switch in reach. */
    private void interact() {
        Sprite[] list = this.sprites;
        Sprite me = list[0];
        int best = -1;
        int bestDistance = TALK_RANGE + 1;
        for (int i = 1; i < list.length; i++) {
            // The distance is the larger of the x and y gaps, so the reach is a square of
            // TALK_RANGE on each side of the player.
            int d = Math.max(Math.abs(list[i].x - me.x), Math.abs(list[i].y - me.y));
            // Strict less-than: of equally near candidates, the first in the list wins.
            if (d < bestDistance && list[i].visible && (list[i] instanceof Hero || list[i] instanceof Switch)) {
                best = i;
                bestDistance = d;
            }
        }
        if (best < 0) {
            return;
        }
        Sprite other = list[best];
        if (other instanceof Switch) {
            // Only a closed switch starts its opening animation, from frame 0; its state is not
            // changed here.
            if (((Switch)other).state == 0 && other.animator != null) {
                other.animator.setAnimIndex(2);
                other.animator.setFrameIndex(0);
            }
        } else if (this.scriptIds != null && best < this.scriptIds.length && this.scriptIds[best] > 0) {
            // The NPC turns toward the player before its script starts.
            face(other, me.x - other.x, me.y - other.y, false);
            this.scriptRunner.start(this.scriptIds[best]);
        }
    }

    // ---- per frame ----

    private void update() {
        if (this.opening) {
            // The first chapter of a new game has closed without leading into a scene.
            this.opening = false;
            if (this.sprites == null) {
                this.needReload = true;
                enterScene(1, 0);
                return;
            }
        }
        // update folds state 1 back to 0 once the menu is gone.
        if (this.subState == 1 && this.menuScreen == null) {
            // KeyHandler closed the menu.
            this.subState = 0;
        }
        this.scriptRunner.update();
        // The NPC menu is shown again once the store and the enchant menu are closed.
        if (this.mainMenu != null && this.mainMenu.hidden && this.view == null && this.subMenu == null) {
            this.mainMenu.hidden = false;
        }
        Sprite[] list = this.sprites;
        if (this.subState != 0 || list == null || this.loader != null) {
            return;
        }
        updateSpriteStates();
        Sprite me = list[0];
        // Not walking: the player turns to its standing animation, facing the same way.
        if (!this.canMove || this.walkKey == 0 || this.dialog != null || this.mainMenu != null || this.subMenu != null
                || this.pendingSwitch || this.scriptRunner.isActive()) {
            face(me, 0, 0, false);
            return;
        }
        int dx = this.walkKey == 2 ? -STEP : this.walkKey == 5 ? STEP : 0;
        int dy = this.walkKey == 1 ? -STEP : this.walkKey == 6 ? STEP : 0;
        face(me, dx, dy, true);
        // The feet stay inside the map: x from half the width to mapWidth minus half the width, y
        // from the height to mapHeight, so the whole figure stays on the map.
        int x = Math.max(me.width / 2, Math.min(me.x + dx, this.mapWidth - me.width / 2));
        int y = Math.max(me.height, Math.min(me.y + dy, this.mapHeight));
        // A blocked step leaves the player where it was, yet it still turns, animates and is
        // tested against the warps.
        if (!blocked(list, x, y)) {
            me.setPosition(x, y);
        }
        short[][] links = this.warps;
        for (int i = 0; links != null && i < links.length; i++) {
            // A warp is a half-open rectangle tested at the player's feet; when warps overlap, the
            // last one in the list wins.
            if (me.x >= links[i][0] && me.x < links[i][0] + links[i][2] && me.y >= links[i][1] && me.y < links[i][1] + links[i][3]) {
                this.pendingRoom = new short[] { links[i][4], links[i][5] };
            }
        }
        if (this.pendingRoom != null) {
            // enterScene clears pendingRoom, so the warp fires once.
            enterScene(this.pendingRoom[0], this.pendingRoom[1]);
        }
    }

    // True when the player's feet at (x, y) would touch another character's feet or a box of type
    // hitMode: the ground's, a decoration's, a closed switch's or door's, a prop's.
    private boolean blocked(Sprite[] list, int x, int y) {
        // Feet box: with FOOT 12 and feet at (100, 200), fx, fy = 94, 194; touches tests x 95 to
        // 105 and y 195 to 199 (10 by 4 pixels), just above the feet line.
        int fx = x - FOOT / 2;
        int fy = y - FOOT / 2;
        for (int i = 1; i < list.length; i++) {
            Sprite s = list[i];
            short[] boxes = null;
            if (!s.visible) {
                continue;
            } else if (s instanceof Switch) {
                boxes = ((Switch)s).getFrame(hitMode);
            } else if (s instanceof SwitchDoor) {
                boxes = ((SwitchDoor)s).frame == 0 ? ((SwitchDoor)s).getFrame(hitMode) : null;
            } else if (s instanceof PropSprite) {
                boxes = ((PropSprite)s).getFrameData(hitMode);
            } else if (Math.abs(s.x - x) < (s.width + list[0].width) / 2 && Math.abs(s.y - y) < 8) {
                return true;
            }
            if (touches(boxes, fx, fy)) {
                return true;
            }
        }
        if (this.ground != null && touches(this.ground.getRow(hitMode), fx, fy)) {
            return true;
        }
        for (int i = 0; this.decos != null && i < this.decos.length; i++) {
            if (touches(this.decos[i].collectHitBoxes(this.decoPos[i * 2], this.decoPos[i * 2 + 1], hitMode), fx, fy)) {
                return true;
            }
        }
        return false;
    }

    private static boolean touches(short[] boxes, int x, int y) {
        // A trailing group of fewer than four values is ignored.
        for (int i = 0; boxes != null && i + 3 < boxes.length; i += 4) {
            // Inset by one pixel: feet that only touch an edge still slide along it.
            if (DrawUtil.rectsOverlap(boxes[i], boxes[i + 1], boxes[i + 2], boxes[i + 3], x + 1, y + 1, FOOT - 2, FOOT / 2 - 2)) {
                return true;
            }
        }
        return false;
    }

    // Turns a character the way (dx, dy) points ((0, 0) keeps its way), walking or standing.
    private static void face(Sprite s, int dx, int dy, boolean walking) {
        AnimationPlayer a = s.animator;
        if (a == null) {
            return;
        }
        // dir keeps the current facing when (dx, dy) is (0, 0).
        int dir = a.getAnimIndex() % 4;
        if (dx != 0 || dy != 0) {
            // The horizontal wins a tie, so a diagonal step (-4, 4) faces left.
            dir = Math.abs(dx) >= Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0);
        }
        int anim = (walking ? 4 : 0) + dir;
        // Changing the animation shows its start; the same animation advances every second frame.
        if (a.getAnimIndex() != anim) {
            a.setAnimIndex(anim);
        } else if (Game.ScreenSize.frameCount % 2 == 0) {
            a.nextFrame(true);
        }
    }

    private void placePlayer(int entry) {
        Sprite[] list = this.sprites;
        if (list == null) {
            return;
        }
        short[] points = this.entries;
        // An entry needs both coordinates; a missing one puts the player at the map's centre.
        if (points != null && entry >= 0 && entry * 2 + 1 < points.length) {
            list[0].setPosition(points[entry * 2], points[entry * 2 + 1]);
        } else {
            list[0].setPosition(this.mapWidth / 2, this.mapHeight / 2);
        }
    }

    // The animation of an .av file with its images from the "pics" folder beside it; null when missing.
    private static AnimationPlayer loadAv(String av) {
        AnimationPlayer a = new AnimationPlayer();
        return av != null && a.load(av, null, 0) ? a : null;
    }

    // The .av file under key in the imgPath table of /data/switchdoor.txt.
    private static String artOf(int key) {
        String[][] paths = SwitchDoor.imagePaths;
        for (int i = 0; paths != null && i < paths.length; i++) {
            // The key is compared as a decimal string against the table's first column.
            if (paths[i].length > 1 && paths[i][0].equals(String.valueOf(key))) {
                return paths[i][1];
            }
        }
        return null;
    }

    private static int indexOf(short[] ids, int id) {
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static Sprite[] place(Sprite[] list, Sprite s, String x, String y) {
        s.setPosition(DrawUtil.parseShort(x), DrawUtil.parseShort(y));
        return MenuRenderer.appendButtonItem(list, s);
    }

    // Gives a character its map animation (none when av is null or missing) and its size.
    private static void setLook(Sprite s, String av) {
        s.animator = new AnimationPlayer();
        s.visible = true;
        s.hidden = false;
        // Only a character with art is mirrored (Sprite2 reads its animation).
        s.active = av != null && s.animator.load(av, "/av/pics", 0);
        if (s.active) {
            short[] bounds = s.animator.getBounds();
            s.width = bounds[2];
            s.height = bounds[3];
        }
        // A character without art, or with empty bounds, is 16 by 24.
        if (s.width <= 0 || s.height <= 0) {
            s.width = 16;
            s.height = 24;
        }
    }

    private static void progress(SaveTask task, int percent) {
        if (task != null) {
            task.progress = (byte)percent;
        }
    }

    // ---- statics ----

    /** Sorts by y: mode 0 top first (drawing order), mode 1 bottom first (reflections). */
    static void sortSprites(Sprite[] list, int mode) {
        for (int i = 1; list != null && i < list.length; i++) {
            Sprite s = list[i];
            int j = i - 1;
            // Strict comparisons keep sprites with equal y in list order (a stable insertion
            // sort).
            while (j >= 0 && (mode == 0 ? list[j].y > s.y : list[j].y < s.y)) {
                list[j + 1] = list[j];
                j--;
            }
            list[j + 1] = s;
        }
    }

    /** The animation a reflection shows for anim: facing down and facing up swap. */
    static int toAnimId(int anim) {
        int dir = anim % 4;
        // 0 and 1 swap, and so do 4 and 5 (walking down and up); left and right stay.
        return dir == 0 ? anim + 1 : dir == 1 ? anim - 1 : anim;
    }

    /** Drops the falling flakes and the stars. */
    static void releaseEffects() {
        fallX = null;
        fallY = null;
        fallDrift = null;
        starX = null;
        starY = null;
        starPhase = null;
    }

    /** count flakes falling through the rectangle, step pixels a frame; type 1 snow, 0 petals. */
    static void drawFallingImages(Graphics g, int x, int y, int w, int h, int count, int type, int step) {
        // The arrays are shared by every caller; a different count scatters new flakes.
        if (fallX == null || fallX.length != count) {
            fallX = new short[count];
            fallY = new short[count];
            fallDrift = new byte[count];
            for (int i = 0; i < count; i++) {
                // w and h must be positive; nextInt() % w lies in -(w - 1) to w - 1, so its
                // absolute value is 0 to w - 1.
                fallX[i] = (short)(x + Math.abs(Game.random.nextInt() % w));
                fallY[i] = (short)(y + Math.abs(Game.random.nextInt() % h));
                // Drift is -1, 0 or 1 pixel a frame.
                fallDrift[i] = (byte)(Game.random.nextInt() % 2);
            }
        }
        g.setColor(type == 1 ? 0xFFFFFF : 0xFFB7D5);
        for (int i = 0; i < count; i++) {
            // Flakes fall at step to step + 2 pixels a frame, by index.
            fallY[i] += step + i % 3;
            fallX[i] += fallDrift[i];
            // A flake that leaves the rectangle starts again at the top, at a new x.
            if (fallY[i] > y + h || fallX[i] < x || fallX[i] > x + w) {
                fallX[i] = (short)(x + Math.abs(Game.random.nextInt() % w));
                fallY[i] = (short)y;
            }
            int size = 2 + i % 2;
            g.fillArc(fallX[i], fallY[i], size, size, 0, 360);
        }
    }

    /** count stars in the rectangle, each lit for part of its cycle of 8 * step frames. */
    static void drawTitleStars(Graphics g, int x, int y, int w, int h, int count, int type, int step) {
        if (starX == null || starX.length != count) {
            starX = new short[count];
            starY = new short[count];
            starPhase = new byte[count];
            for (int i = 0; i < count; i++) {
                starX[i] = (short)(x + Math.abs(Game.random.nextInt() % w));
                // Stars fill only the top half; h must be at least 2.
                starY[i] = (short)(y + Math.abs(Game.random.nextInt() % (h / 2)));
                starPhase[i] = (byte)Math.abs(Game.random.nextInt() % 8);
            }
        }
        // The phase moves once every step frames; a step of 0 counts as 1.
        int frame = Game.ScreenSize.frameCount / Math.max(1, step);
        g.setColor(type == 1 ? 0xFFE951 : 0xFFFFFF);
        for (int i = 0; i < count; i++) {
            // A star is lit for 3 of its 8 phases, with phase 1 the largest (radius 2).
            int lit = (frame + starPhase[i]) % 8;
            if (lit < 3) {
                int r = lit == 1 ? 2 : 1;
                g.drawLine(starX[i] - r, starY[i], starX[i] + r, starY[i]);
                g.drawLine(starX[i], starY[i] - r, starX[i], starY[i] + r);
            }
        }
    }

    /** The map's bar of the gift items bought in the shop (ItemShop.gifts). */
    static final class ItemBar
    {
        short[] items;
        int selected;

        final void select(int index) {
            this.items = ItemShop.gifts;
            // An index past the end selects 0.
            this.selected = this.items != null && index < this.items.length ? index : 0;
        }
    }

    /** The bag's capacities as shown; refreshed when a purchase raises them. */
    static final class BagInfo
    {
        int capacity;
        int equipCapacity;

        final void refresh() {
            this.capacity = GameData.bagCapacity;
            this.equipCapacity = GameData.equipCapacity;
        }

        /** The in-game menu builds its bag lists again, with the new capacity. */
        final void layout() {
            MenuScreen menu = Game.ScreenSize.scene.menuScreen;
            if (menu != null) {
                menu.itemBag = null;
                menu.equipBag = null;
            }
        }
    }
}
