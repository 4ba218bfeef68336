import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The in-game menu, open while scene.subState is 1. Its page state is static (KeyHandler,
 * ConfirmDialog and MenuList read it); the lists of the open page live in the instance in
 * scene.menuScreen. KeyHandler handles every key; this class builds the lists and draws the pages.
 *
 * screenMode: 1 home, 2 role, 3 techniques, 4 equipment, 5 bag, 6 entries, 7 and 9 tasks,
 * 8 system, 10 attribute points, 11 combos. subMode: 3 slot, 4 candidates, 5 equipment info
 * (mode 4); 6 tab bar, 7 equipment, 8 items, 9 third tab, 10 equip target, 11 item target
 * (mode 5); 12 system list, 13 settings, 14 help topics, 15 save, 16 load, 17 help text
 * (mode 8); 20 combo, 21 skill picker (mode 11); 23 task list, 24 task detail (modes 7, 9).
 *
 * The static drawing helpers (background, panels, boxes, hint bubble) are shared with the title
 * menu, the shops and the dialogs.
 */
public final class MenuScreen implements CommandListener
{
    static byte screenMode;
    static byte subMode;
    // The party while the menu is open (GameData.copyParty); null after close.
    static Hero[] roles;
    /**
     * Index into roles; hero() returns null when it is out of range.
     */
    static byte roleIndex;
    // Last role an item or a piece was given to from the bag.
    static byte lastTargetRole;
    // Cursor over the roles while an item targets all of them.
    static byte selectedListIndex;
    // Entries of the open action popup; null = no popup.
    static String[] detailLines;
    static byte detailSelected;
    static byte techniqueIndex;
    // Row 0..4 of the attribute page: the five elements (Hero.attrNames 7..11, stats 24..28).
    static byte pointIndex;
    // Points added per element on the attribute page; null until the first change.
    static int[] attrDeltas;
    // Bars of the attribute page (updatePointBar): [0..4] the elements with the added points,
    // [5] points left, [6] the bar scale.
    static int[] pointChangesAlt;
    /**
     * Task tab: 0 in progress, 1 done, 2 all (page 9 only).
     */
    static byte submenuIndex;
    static byte entryIndex;
    static byte comboIndex;
    static byte comboStep;
    // Set once the role page has started its bar animation; resetBars starts it again.
    static boolean barsStarted;
    // Cached hint text of drawHint; null makes the next draw build it again.
    static Canvas popupBox;
    // Cached detail text of the page; null makes the next draw build it again.
    static Canvas targetX;
    // One row per gem hole of an equipment (state 1 = filled); null for a piece without holes.
    static MenuList equipInfoList;
    // The list of showMenuList: system menu, help topics, promo titles, gift tiers.
    static MenuList helpList;
    // 3 on one frame per blinkPeriod: the bob of the shops' arrows.
    static byte blinkFrame;
    static int blinkPeriod = 6;

    // The game's text colour.
    private static final int TEXT = 0x373737;
    /**
     * Parallel to HOME_MODES: entry i opens page HOME_MODES[i], so the fifth entry opens page 11.
     * paintHome lays them out four to a row.
     */
    private static final String[] HOME_NAMES = { "状态", "武学", "装备", "物品", "连技", "任务", "列传", "系统" };
    private static final byte[] HOME_MODES = { 2, 3, 4, 5, 11, 7, 6, 8 };
    // Left/right arrow, two halves.
    private static Image arrows;
    // What popupBox was built for.
    private static String hintText;
    private static boolean hintBubble;
    // Page key targetX was built for (page, sub page, slot).
    private static int detailKey;
    // Role page bar animation, 0..100.
    private static int barProgress;

    // An inactive menu swallows keys (KeyHandler, MessageWindow).
    boolean active;
    // The running save; KeyHandler drops keys while it is set and SaveTask clears it.
    SaveTask saveTask;
    byte saveSlot;
    // Candidates per equipment slot (Equipment.ModelDt): the worn piece first (a null row), then
    // the bag pieces sorted by sortMode.
    MenuList[] equipSlots;
    byte slotIndex;
    // Attribute 0..6 the candidates are sorted by (Hero.sortKeys).
    byte sortMode;
    byte bagTab;
    String[] tabNames = { "道具", "装备", "任务" };
    // Bag tab 0: items that can be used or sold (kinds 1, 2, 3, 5, 6).
    MenuList itemBag;
    // Bag tab 1: the equipment.
    MenuList equipBag;
    // Bag tab 2: the other items (task items), neither used nor sold.
    MenuList taskItemBag;
    // Role indexes the selected item or piece goes to.
    byte[] targetRoles;
    // Skill picker of the combo page: value = skill id, count = level.
    MenuList learnedSkills;
    boolean skillPending;
    // Task list of the open tab, value = index in GameData.tasks; null = no task.
    MenuList taskMenu;
    // Captions of the system list.
    String[] infoLines;
    // Text of the open help topic.
    Canvas infoHandler;

    private byte homeIndex;
    // Portrait of the shown role and its role id.
    private Image face;
    /**
     * -1: no portrait loaded yet.
     */
    private short faceId = -1;
    // Texts of the help topics (openHelp).
    private String[] helpTexts;

    // === Static state helpers ===

    /** Closes the action popup; subMode is kept (ConfirmDialog reads it afterwards). */
    static void resetDetail() {
        detailLines = null;
        detailSelected = 0;
    }

    /** Starts the role page's bar animation again. */
    static void resetBars() {
        barProgress = 0;
        barsStarted = false;
    }

    /**
     * 0 while no points were added.
     */
    static int sumPoints() {
        int sum = 0;
        for (int i = 0; attrDeltas != null && i < attrDeltas.length; i++)
            sum += attrDeltas[i];
        return sum;
    }

    /** The attribute page's bars from the role and the added points. */
    static void updatePointBar() {
        Hero h = hero();
        if (h == null)
            return;
        // Allocated on first use, or after openPointsPage or applyPoints drops it.
        if (pointChangesAlt == null || pointChangesAlt.length < 7)
            pointChangesAlt = new int[7];
        // Starts at 1, so the scale is never 0. The bars are scaled to the largest element: with
        // 12, 20 and 8, the 20 fills its bar.
        int max = 1;
        for (int i = 0; i < 5; i++) {
            int v = h.stats[24 + i] + (attrDeltas != null ? attrDeltas[i] : 0);
            pointChangesAlt[i] = v;
            if (v > max)
                max = v;
        }
        // Free points still left after the added ones.
        pointChangesAlt[5] = h.stats[29] - sumPoints();
        pointChangesAlt[6] = max;
    }

    /** Builds equipInfoList: one row per gem hole of the piece, state 1 when filled. */
    static void showEquipmentInfo(Equipment eq) {
        equipInfoList = null;
        if (eq == null || eq.gems == null || eq.gems.length == 0)
            return;
        MenuList list = new MenuList();
        for (int i = 0; i < eq.gems.length; i++) {
            short[] gem = eq.gems[i];
            boolean filled = gem != null && gem[1] > 0;
            String caption = "孔" + (i + 1) + "：";
            // gem[0] is an index into Hero.attrNames and gem[1] the value. A hole is filled when
            // the value is above 0. An index out of range shows the value alone.
            if (filled && gem[0] >= 0 && gem[0] < Hero.attrNames.length)
                caption += Hero.attrNames[gem[0]] + "+" + gem[1];
            else
                caption += filled ? "+" + gem[1] : "未镶嵌";
            list.addItem(caption, null, 0, 0, 0, i, 0, filled ? 0x0050c8 : TEXT);
            // The list is new, so row i is the hole added just above.
            list.items[i].state = (byte) (filled ? 1 : 0);
        }
        list.selectedIndex = 0;
        // Not highlighted until its owner gives it the focus.
        list.wrapCursor = false;
        equipInfoList = list;
    }

    /** helpList with one row per caption. */
    static void showMenuList(String[] items, boolean textMode, boolean centre) {
        MenuList list = new MenuList();
        for (int i = 0; items != null && i < items.length; i++)
            list.addItem(items[i], null, 0, 0, 0, i, 0, TEXT);
        list.textMode = textMode;
        list.autoVerticalCentering = centre;
        if (list.getItemCount() > 0)
            list.selectedIndex = 0;
        helpList = list;
    }

    static void releaseImages() {
        arrows = null;
    }

    // === Static drawing helpers ===

    /** The full-screen menu background; the panel, when given, is drawn on it. */
    static void drawBackground(Graphics g, boolean full, Canvas panel) {
        int w = Game.ScreenSize.width;
        int h = Game.ScreenSize.height;
        if (full) {
            g.setClip(0, 0, w, h);
            g.setColor(0xe8d9b0);
            g.fillRect(0, 0, w, h);
            // A darker band behind the title.
            g.setColor(0xd9c391);
            g.fillRect(0, 0, w, DrawUtil.fontHeight + 12);
        }
        g.setColor(0x8b5a2b);
        g.drawRect(1, 1, w - 3, h - 3);
        g.setColor(0xc9a66b);
        g.drawRect(3, 3, w - 7, h - 7);
        if (panel != null)
            panel.paint(g);
    }

    /** Highlight of the selected cell, drawn before its content. */
    static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xf3c36b);
        g.fillRect(x, y, w, h);
        g.setColor(0xb5651d);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** The box behind the saving notice. */
    static void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h, 2);
    }

    /** A framed panel: style 1 plain, 2 with an inner line, other styles as 1. */
    static void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(style == 2 ? 0xf4e7c5 : 0xfaf1d8);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(0x8b5a2b);
        g.drawRoundRect(x, y, w - 1, h - 1, 8, 8);
        // The inner line needs more than 8 pixels each way.
        if (style == 2 && w > 8 && h > 8) {
            g.setColor(0xc9a66b);
            g.drawRoundRect(x + 3, y + 3, w - 7, h - 7, 6, 6);
        }
    }

    /** A panel with helpList laid out inside, rows cellHeight tall. */
    static void drawFramedBox(Graphics g, int x, int y, int w, int h, int cellHeight) {
        drawPanel(g, x, y, w, h, 2);
        if (helpList == null)
            return;
        int innerW = w - 8;
        // One column: the cell fills the width left by MenuList's inset, scrollbar and gap.
        helpList.setCellSize(innerW - 6 - MenuRenderer.frameWidth - 8, cellHeight);
        helpList.setBounds(x + 4, y + 4, innerW, h - 8);
        helpList.paint(g);
    }

    /**
     * A box framed with an image cut in 3 x 3 cells (corners, edges, middle); without
     * the image the plain panel of that style.
     */
    static void drawFramedBox(Graphics g, int x, int y, int w, int h, int style, Image img) {
        int tw = img != null ? img.getWidth() / 3 : 0;
        int th = img != null ? img.getHeight() / 3 : 0;
        // The image is cut into 3 x 3 tiles, numbered row by row: 0 to 2 top, 3 to 5 middle, 6 to
        // 8 bottom. A box narrower or lower than two tiles has no room for the corners and falls
        // back to the plain panel.
        if (tw <= 0 || th <= 0 || w < 2 * tw || h < 2 * th) {
            drawPanel(g, x, y, w, h, style);
            return;
        }
        // The caller's clip, restored after each pass and before the corners.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x + tw, y + th, w - 2 * tw, h - 2 * th);
        // Tiles are drawn whole and the clip cuts the last one in each row and column, so the
        // middle never spills onto the edges. The clip is restored between passes because clipRect
        // only narrows it.
        for (int ty = y + th; ty < y + h - th; ty += th)
            for (int tx = x + tw; tx < x + w - tw; tx += tw)
                DrawUtil.drawImageFrame(g, img, tw, th, 4, tx, ty, 20, 0);
        g.setClip(cx, cy, cw, ch);
        g.clipRect(x + tw, y, w - 2 * tw, h);
        for (int tx = x + tw; tx < x + w - tw; tx += tw) {
            DrawUtil.drawImageFrame(g, img, tw, th, 1, tx, y, 20, 0);
            DrawUtil.drawImageFrame(g, img, tw, th, 7, tx, y + h - th, 20, 0);
        }
        g.setClip(cx, cy, cw, ch);
        g.clipRect(x, y + th, w, h - 2 * th);
        for (int ty = y + th; ty < y + h - th; ty += th) {
            DrawUtil.drawImageFrame(g, img, tw, th, 3, x, ty, 20, 0);
            DrawUtil.drawImageFrame(g, img, tw, th, 5, x + w - tw, ty, 20, 0);
        }
        g.setClip(cx, cy, cw, ch);
        DrawUtil.drawImageFrame(g, img, tw, th, 0, x, y, 20, 0);
        DrawUtil.drawImageFrame(g, img, tw, th, 2, x + w - tw, y, 20, 0);
        DrawUtil.drawImageFrame(g, img, tw, th, 6, x, y + h - th, 20, 0);
        DrawUtil.drawImageFrame(g, img, tw, th, 8, x + w - tw, y + h - th, 20, 0);
    }

    /**
     * A hint text kept in popupBox: a speech bubble at (x, y, w, h) when bubble is set, else a box
     * at the bottom of the screen.
     */
    static void drawHint(Graphics g, String s, int x, int y, int w, int h, boolean bubble) {
        if (s == null || s.length() == 0)
            return;
        if (!bubble) {
            // The bottom box takes the screen width less 5-pixel margins and has room for two
            // lines.
            w = Game.ScreenSize.width - 10;
            h = 2 * DrawUtil.fontHeight + 10;
            x = 5;
        }
        // Rebuilt only when the text or the style changes. A new page also rebuilds it because
        // openPage drops it.
        if (popupBox == null || !s.equals(hintText) || bubble != hintBubble) {
            popupBox = new Canvas();
            popupBox.setSize(w - 12, h - 10);
            popupBox.addLine(s, "|", TEXT);
            popupBox.layout();
            // The box grows to the text where the height asked for is too low for it.
            popupBox.maxHeight = Math.max(h - 10, popupBox.getTextHeight());
            hintText = s;
            hintBubble = bubble;
        }
        // The height is taken from the cached text, so a grown box stays grown while the text is
        // shown.
        h = popupBox.maxHeight + 10;
        if (!bubble)
            y = Game.ScreenSize.height - h - 20;
        drawPanel(g, x, y, w, h, 1);
        if (bubble) {
            // The tail points left, at the speaker.
            int ty = y + h / 2;
            g.setColor(0xfaf1d8);
            // The tail is filled in the panel colour first, then its two outer sides are drawn.
            g.fillTriangle(x + 1, ty - 5, x + 1, ty + 5, x - 8, ty + 9);
            g.setColor(0x8b5a2b);
            g.drawLine(x, ty - 5, x - 8, ty + 9);
            g.drawLine(x, ty + 5, x - 8, ty + 9);
        }
        popupBox.setPosition(x + 6, y + 5);
        popupBox.paint(g);
    }

    /** One equipment row: quality-coloured name and its gem holes, highlighted when focused. */
    static void drawEquipment(Graphics g, Equipment eq, int x, int y, int w, int h, boolean focused) {
        if (eq == null)
            return;
        if (focused)
            drawBox(g, x - 2, y - 2, w + 4, h + 4);
        int ty = y + (h - DrawUtil.fontHeight) / 2;
        int q = eq.quality;
        // Qualities 1 to 3 pick their colour; any other quality draws white.
        DrawUtil.drawText(g, equipName(eq), x + 2, ty, q >= 1 && q <= 3 ? Equipment.qualityColors[q - 1] : 0xffffff, 0, 20);
        if (eq.gems != null) {
            g.setColor(TEXT);
            // Filled holes over all holes, right-aligned.
            g.drawString("孔" + eq.countGems() + "/" + eq.gems.length, x + w - 2, ty, 24);
        }
    }

    // === Pages: opening and the home page ===

    /** Sets up the page of screenMode (Player.openMenu opens the menu with it). */
    public final void loadAssets() {
        // The system page (8) works without roles.
        if (roles == null && screenMode != 8)
            roles = GameData.copyParty();
        if (roles != null && lastTargetRole > roles.length - 1)
            lastTargetRole = 0;
        // Loaded once. releaseImages drops it and the next open loads it again.
        if (arrows == null)
            arrows = ImageLoader.loadImage("/sys/240menuar01.png", 0);
        MenuRenderer.loadNumberImages(8);
        openPage();
        this.active = true;
    }

    public final void onLeft() {
        // Adding the length keeps the dividend positive, because Java's % keeps the sign. Left
        // from entry 0 gives 7.
        this.homeIndex = (byte) ((this.homeIndex + HOME_MODES.length - 1) % HOME_MODES.length);
    }

    public final void onRight() {
        this.homeIndex = (byte) ((this.homeIndex + 1) % HOME_MODES.length);
    }

    /** Opens the page of the selected home entry. */
    public final void onSelect() {
        byte mode = HOME_MODES[this.homeIndex];
        roleIndex = 0;
        // The system page needs no roles. screenMode changes only after the checks pass, so a
        // refused entry leaves the home page shown.
        if (mode != 8) {
            // The party as it is now (the combo page keeps only roles with combos).
            roles = GameData.copyParty();
            if (roles == null) {
                Game.ScreenSize.showMessage("没有可查看的角色", true);
                return;
            }
            // The party may have shrunk since the last target was chosen.
            if (lastTargetRole > roles.length - 1)
                lastTargetRole = 0;
            // The combo page is refused when no role has a combo.
            if (mode == 11 && rolesWith(true) == null) {
                Game.ScreenSize.showMessage("尚未领悟连技", true);
                return;
            }
        }
        screenMode = mode;
        openPage();
    }

    private void openPage() {
        // The caches are dropped so the new page does not draw the text, hint or popup of the
        // previous page.
        subMode = 0;
        targetX = null;
        popupBox = null;
        resetDetail();
        MenuRenderer.resetScrollState();
        switch (screenMode) {
        case 2:
            resetBars();
            break;
        case 3:
            // As on the combo page below: only roles with skills are listed, so KeyHandler's keys
            // always find one; with none the home page stays.
            roles = rolesWith(false);
            if (roles == null) {
                roles = GameData.copyParty();
                screenMode = 1;
                Game.ScreenSize.showMessage("尚未习得武学", true);
                break;
            }
            techniqueIndex = 0;
            selectHero(hero());
            break;
        case 4:
            subMode = 3;
            this.slotIndex = 0;
            // Fresh, empty lists per slot. Each is built on its first paint (paintEquipment calls
            // refresh).
            this.equipSlots = new MenuList[Equipment.ModelDt.length];
            break;
        case 5:
            subMode = 6;
            this.bagTab = 0;
            // Nulled before the builds so keepState finds no old list: the lists start at row 0,
            // unfocused while the tab bar has the focus.
            this.itemBag = null;
            this.equipBag = null;
            this.taskItemBag = null;
            buildBagList();
            buildEquipList();
            break;
        case 6:
            entryIndex = 0;
            refreshEntry();
            break;
        case 7:
        case 9:
            subMode = 23;
            submenuIndex = 0;
            // Page 9 lists the tasks of kind 3 and up.
            buildTaskList(screenMode == 9 ? 1 : 0);
            break;
        case 8:
            subMode = 12;
            this.infoLines = new String[] { "购买银两", "超值服务", "随身商店", "礼包奖励", "储存记录", "读取记录", "游戏设置", "游戏帮助", "返回标题" };
            showMenuList(this.infoLines, true, true);
            break;
        case 10:
            openPointsPage();
            break;
        case 11:
            // KeyHandler reads the combos of every role it switches to, so only roles with combos
            // are listed; with none the home page stays.
            roles = rolesWith(true);
            if (roles == null) {
                roles = GameData.copyParty();
                screenMode = 1;
                Game.ScreenSize.showMessage("尚未领悟连技", true);
                break;
            }
            subMode = 20;
            comboIndex = 0;
            comboStep = 0;
            this.skillPending = false;
            selectHero(hero());
            break;
        }
    }

    /** Enters the attribute page (mode 10) with no points added. */
    public final void openPointsPage() {
        pointIndex = 0;
        attrDeltas = null;
        // updatePointBar builds it again on the next paint.
        pointChangesAlt = null;
        popupBox = null;
    }

    /** Shows that role on the page: its portrait, and the detail text built again. */
    public final void selectHero(Hero h) {
        // The detail text is rebuilt for the new role.
        targetX = null;
        loadFace(h);
    }

    // === Roles and attribute points ===

    /** Adds the points to the elements and takes them from the role's free points. */
    public final void applyPoints() {
        Hero h = hero();
        int sum = sumPoints();
        // Nothing is applied when no points were added or when they exceed the free points. sum >
        // 0 also means attrDeltas is not null.
        if (h == null || sum <= 0 || sum > h.stats[29])
            return;
        for (int i = 0; i < 5; i++)
            h.stats[24 + i] += attrDeltas[i];
        h.stats[29] -= sum;
        GameData.saveHeroes(new Hero[] { h });
        attrDeltas = null;
        pointChangesAlt = null;
        popupBox = null;
        Game.ScreenSize.showMessage("修为点分配完成", true);
    }

    // === Equipment ===

    /** Builds the candidate list of the current slot for the current role. */
    public final void refresh() {
        // Rebuilt when the number of slots no longer matches ModelDt.
        if (this.equipSlots == null || this.equipSlots.length != Equipment.ModelDt.length)
            this.equipSlots = new MenuList[Equipment.ModelDt.length];
        if (this.slotIndex < 0 || this.slotIndex >= this.equipSlots.length)
            return;
        MenuList list = this.equipSlots[this.slotIndex];
        if (list == null)
            list = this.equipSlots[this.slotIndex] = new MenuList();
        else
            list.clear();
        Equipment worn = worn(hero(), this.slotIndex);
        // A worn piece puts a null row first. selectedCandidate returns null there, so the worn
        // row cannot be equipped again. Pieces with equipId 0 count as empty.
        if (worn != null && worn.equipId > 0)
            list.addEquipment(null);
        // equipBag holds one row per slot.
        Equipment[] row = GameData.equipBag != null && this.slotIndex < GameData.equipBag.length ? GameData.equipBag[this.slotIndex] : null;
        if (row != null) {
            // Sorted by the attribute of sortMode, highest first.
            Equipment[] sorted = new Equipment[row.length];
            int n = 0;
            for (int i = 0; i < row.length; i++) {
                if (row[i] == null)
                    continue;
                int j = n++;
                // An insertion sort, highest first. The strict < keeps pieces of equal value in
                // bag order. Null bag entries are skipped, so only the first n cells of sorted are
                // filled.
                while (j > 0 && attribute(sorted[j - 1], this.sortMode) < attribute(row[i], this.sortMode)) {
                    sorted[j] = sorted[j - 1];
                    j--;
                }
                sorted[j] = row[i];
            }
            for (int i = 0; i < n; i++)
                list.addEquipment(sorted[i]);
        }
        clampSelection(list);
    }

    /**
     * False on the worn row, where there is no candidate.
     */
    public final boolean canEquipSelected() {
        Hero h = hero();
        Equipment eq = selectedCandidate();
        return h != null && eq != null && equipRefusal(h, eq) == null;
    }

    /** Wears the selected candidate; the piece worn before goes back into the bag. */
    public final void equip() {
        Hero h = hero();
        Equipment eq = selectedCandidate();
        if (h == null || eq == null)
            return;
        String refusal = equipRefusal(h, eq);
        if (refusal != null) {
            Game.ScreenSize.showMessage(refusal, (byte) 0, 0);
            return;
        }
        wear(h, this.slotIndex, eq);
        refresh();
        // Row 0 is now the worn-piece row of the piece just put on.
        this.equipSlots[this.slotIndex].selectedIndex = 0;
    }

    /** Takes the worn piece of the slot off into the bag. */
    public final void unequip() {
        Hero h = hero();
        Equipment old = worn(h, this.slotIndex);
        if (old == null)
            return;
        // An equipCapacity of 0 or less means no limit. A full bag keeps the piece on the role.
        if (GameData.equipCapacity > 0 && GameData.getEquipCount() >= GameData.equipCapacity) {
            Game.ScreenSize.showMessage("装备包已满", true);
            return;
        }
        h.equipments[this.slotIndex] = null;
        GameData.addToBag(old);
        GameData.saveHeroes(new Hero[] { h });
        refresh();
        // The worn row is gone: the detail shows the newly selected piece.
        targetX = null;
        // With no rows left, the cursor goes back to the slot list.
        if (this.equipSlots[this.slotIndex].getItemCount() <= 0)
            subMode = 3;
    }

    /** Bag page, subMode 10: puts the selected bag piece on the target role. */
    public final boolean tryEquip() {
        Equipment eq = this.equipBag != null ? this.equipBag.getSelectedEquipment() : null;
        // targetRoles[0] is the role the piece goes to.
        if (eq == null || roles == null || this.targetRoles == null || this.targetRoles.length == 0)
            return false;
        int t = this.targetRoles[0];
        // The slot is taken from the piece's level: level 1 goes to slot 0. A level outside the
        // role's slots refuses the equip.
        int slot = eq.getLevel() - 1;
        if (t < 0 || t >= roles.length || slot < 0 || slot >= roles[t].equipments.length)
            return false;
        String refusal = equipRefusal(roles[t], eq);
        if (refusal != null) {
            Game.ScreenSize.showMessage(refusal, (byte) 0, 0);
            return false;
        }
        wear(roles[t], slot, eq);
        return true;
    }

    /** After an equip from the bag: remembers the role and rebuilds the equipment tab. */
    public final void finishEquip() {
        // Only an equip from the bag sets the remembered role.
        if (this.targetRoles != null && this.targetRoles.length > 0)
            lastTargetRole = this.targetRoles[0];
        buildEquipList();
        targetX = null;
    }

    // === Bag ===

    /** The bag's equipment tab from GameData.equipBag. */
    public final void buildEquipList() {
        MenuList old = this.equipBag;
        MenuList list = new MenuList();
        for (int i = 0; GameData.equipBag != null && i < GameData.equipBag.length; i++)
            for (int j = 0; GameData.equipBag[i] != null && j < GameData.equipBag[i].length; j++)
                if (GameData.equipBag[i][j] != null)
                    list.addEquipment(GameData.equipBag[i][j]);
        // subMode 7 (the list) and 10 (its target picker) mean the equipment tab has the focus.
        keepState(old, list, subMode == 7 || subMode == 10);
        this.equipBag = list;
    }

    /** The bag's item tab and third tab from GameData.items. */
    public final void buildBagList() {
        MenuList items = new MenuList();
        MenuList others = new MenuList();
        items.displayMode = 1;
        others.displayMode = 1;
        for (int i = 0; GameData.items != null && i < GameData.items.length; i++) {
            Inventory it = GameData.items[i];
            if (it == null || it.count <= 0)
                continue;
            short index = Inventory.findIndex(it.itemId);
            // An item missing from the item table counts as kind 0 and goes to the third tab.
            byte kind = index >= 0 && Inventory.categories != null ? Inventory.categories[index] : 0;
            if (kind == 1 || kind == 2 || kind == 3 || kind == 5 || kind == 6)
                items.addGoods(it);
            else
                others.addGoods(it);
        }
        // subMode 8 and 11 belong to the item tab, 9 to the third tab.
        keepState(this.itemBag, items, subMode == 8 || subMode == 11);
        keepState(this.taskItemBag, others, subMode == 9);
        this.itemBag = items;
        this.taskItemBag = others;
    }

    /** The roles the selected item or piece goes to. */
    public final Hero[] getTargets() {
        if (this.targetRoles == null || roles == null)
            return null;
        Hero[] targets = new Hero[this.targetRoles.length];
        for (int i = 0; i < targets.length; i++)
            if (this.targetRoles[i] >= 0 && this.targetRoles[i] < roles.length)
                targets[i] = roles[this.targetRoles[i]];
        return targets;
    }

    /** After an item use: keeps the changed roles and rebuilds the item tabs. */
    public final void finishItemUse() {
        // Only a single-target use is remembered; an item for all roles leaves it.
        if (this.targetRoles != null && this.targetRoles.length == 1)
            lastTargetRole = this.targetRoles[0];
        GameData.saveHeroes(getTargets());
        buildBagList();
        targetX = null;
    }

    /** Leaves the target picker (subMode 10 or 11) for its list, or the tab bar when it is empty. */
    public final void closeTargetPicker() {
        // Read before subMode changes below.
        boolean equipping = subMode == 10;
        this.targetRoles = null;
        selectedListIndex = 0;
        targetX = null;
        popupBox = null;
        MenuList list = equipping ? this.equipBag : this.itemBag;
        // An empty list cannot take the focus, so the tab bar gets it back.
        if (list == null || list.getItemCount() <= 0) {
            if (list != null)
                list.wrapCursor = false;
            subMode = 6;
        } else {
            subMode = equipping ? (byte) 7 : (byte) 8;
        }
    }

    // === Entries, tasks, help ===

    public final void refreshEntry() {
        Hero h = hero();
        // A role with fewer entries than the last one starts again at its first entry.
        if (h == null || h.entries == null || entryIndex < 0 || entryIndex >= h.entries.length)
            entryIndex = 0;
        targetX = null;
        MenuRenderer.resetScrollState();
    }

    /**
     * Task list of tab submenuIndex: mode 0 (page 7) the tasks of kinds 1 and 2, tabs in progress
     * and done; mode 1 (page 9) the tasks of kind 3 and up, tabs in progress, done and all.
     */
    public final void buildTaskList(int mode) {
        this.taskMenu = null;
        for (int i = 0; GameData.tasks != null && i < GameData.tasks.length; i++) {
            Task t = GameData.tasks[i];
            // Mode 1 takes the kinds 3 and up and mode 0 the rest.
            if (t == null || (t.kind >= 3) != (mode == 1))
                continue;
            boolean done = t.canComplete();
            // Tab 2 takes every task, tab 1 those that can be completed, tab 0 the others.
            if (submenuIndex == 2 || (submenuIndex == 1) == done) {
                if (this.taskMenu == null)
                    this.taskMenu = new MenuList();
                this.taskMenu.addItem(t.getName(), null, 0, 0, 0, i, 0, done ? 0x808080 : TEXT);
            }
        }
        // With no task, taskMenu stays null and the page shows the empty notice.
        if (this.taskMenu != null)
            this.taskMenu.selectedIndex = 0;
        targetX = null;
    }

    /** The help topics of /data/about.txt, as on the title menu, in helpList. */
    public final void openHelp() {
        String text = DrawUtil.readText("/data/about.txt");
        String help = DrawUtil.extractSection(text, "help:", "helpEnd");
        // SmsConfig.aboutUs, when set, replaces the file's section.
        String about = SmsConfig.aboutUs != null ? SmsConfig.aboutUs : DrawUtil.extractSection(text, "aboutUs:", "aboutUsEnd");
        // A missing section becomes an empty text. The order matches the captions below: topic 0
        // help, topic 1 about.
        this.helpTexts = new String[] { help != null ? help : "", about != null ? about : "" };
        showMenuList(new String[] { "游戏帮助", "关于我们" }, true, true);
        this.infoHandler = null;
    }

    // === Combos ===

    /** The skill picker: the role's learned skills, "name lv level". */
    public final void buildSkillList() {
        this.learnedSkills = new MenuList();
        this.learnedSkills.displayMode = 1;
        Hero h = hero();
        for (int i = 0; h != null && h.skills != null && i < h.skills.length; i++) {
            Skill s = h.skills[i];
            if (s != null && s.level > 0)
                this.learnedSkills.addItem(Skill.getSkillName(s.skillId), null, 0, 0, 0, s.skillId, s.level, TEXT);
        }
        if (this.learnedSkills.getItemCount() > 0)
            this.learnedSkills.selectedIndex = 0;
    }

    /** Renames the current combo in a text box. */
    public final void confirmSkill() {
        ComboSkill combo = combo();
        if (combo == null || Main.display == null)
            return;
        String name = combo.description != null ? combo.description : "";
        // The maximum size is at least the current name's length: MIDP's TextBox rejects initial
        // text longer than its maximum.
        TextBox box = new TextBox("连技名称", name, Math.max(8, name.length()), TextField.ANY);
        box.addCommand(new Command("确定", Command.OK, 1));
        box.addCommand(new Command("取消", Command.BACK, 1));
        box.setCommandListener(this);
        Main.display.setCurrent(box);
    }

    /** The rename box's keys; either one returns to the game. */
    public final void commandAction(Command c, Displayable d) {
        ComboSkill combo = combo();
        if (c.getCommandType() == Command.OK && d instanceof TextBox && combo != null) {
            // A blank name keeps the old one.
            String name = ((TextBox) d).getString().trim();
            if (name.length() > 0) {
                combo.description = name;
                GameData.saveHeroes(new Hero[] { hero() });
            }
        }
        targetX = null;
        // OK and cancel both return to the game canvas.
        Main.display.setCurrent(Game.ScreenSize);
    }

    // === Painting ===

    /** Draws the open page (the scene calls it while the menu is open). */
    public final void paint(Graphics g) {
        drawBackground(g, true, null);
        // A page drawn from half-changed data must not stop the game loop.
        try {
            switch (screenMode) {
            case 1:
                paintHome(g);
                break;
            case 2:
                paintRole(g);
                break;
            case 3:
                paintTechniques(g);
                break;
            case 4:
                paintEquipment(g);
                break;
            case 5:
                paintBag(g);
                break;
            case 6:
                paintEntries(g);
                break;
            case 7:
            case 9:
                paintTasks(g);
                break;
            case 8:
                paintSystem(g);
                break;
            case 10:
                paintPoints(g);
                break;
            case 11:
                paintCombos(g);
                break;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Pages narrow the clip; the key hints need the whole screen.
        g.setClip(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
        MenuRenderer.drawKeyHints(g, (byte) 3, MenuRenderer.borderWidth, Game.ScreenSize.height - MenuRenderer.borderWidth, Game.ScreenSize.width - MenuRenderer.borderWidth);
        // Drawn last, over the page.
        if (this.saveTask != null)
            this.saveTask.paintSaving(g);
    }

    private void paintHome(Graphics g) {
        int w = Game.ScreenSize.width;
        int fh = DrawUtil.fontHeight;
        drawTitle(g, "菜单");
        int cols = 4;
        // Four columns; eight entries fill two rows, hence the 2 * (cellH + 6) below.
        int cellW = (w - 20) / cols;
        int cellH = fh + 14;
        int top = contentTop();
        for (int i = 0; i < HOME_NAMES.length; i++) {
            int x = 10 + i % cols * cellW;
            int y = top + i / cols * (cellH + 6);
            if (i == this.homeIndex)
                drawBox(g, x + 2, y, cellW - 4, cellH);
            else
                drawPanel(g, x + 2, y, cellW - 4, cellH, 1);
            g.setColor(TEXT);
            // Anchor 17 is TOP | HCENTER.
            g.drawString(HOME_NAMES[i], x + cellW / 2, y + 7, 17);
        }
        // The party: name, level, HP and MP.
        int y = top + 2 * (cellH + 6) + 6;
        int rowH = fh + 10;
        // The whole party: roles may still hold the skill or combo page's shorter list.
        for (int i = 0; GameData.party != null && i < GameData.party.length && y + rowH < Game.ScreenSize.height - 2 * fh - 10; i++) {
            Hero h = GameData.party[i];
            drawPanel(g, 10, y, w - 20, rowH, 1);
            g.setColor(TEXT);
            g.drawString(name(h) + " " + h.stats[0] + "级", 16, y + 5, 20);
            int barX = w / 2;
            int barW = (w / 2 - 24) / 2;
            drawBar(g, barX, y + rowH / 2 - 3, barW, 6, h.stats[3], h.calcMaxHp(), 0xd03020);
            drawBar(g, barX + barW + 6, y + rowH / 2 - 3, barW, 6, h.stats[5], h.calcMaxMp(), 0x3060d0);
            y += rowH + 2;
        }
        drawHintLine(g, "银两：" + GameData.silver + "  左右键选择，确定键进入");
    }

    private void paintRole(Graphics g) {
        int w = Game.ScreenSize.width;
        int fh = DrawUtil.fontHeight;
        drawTitle(g, "状态");
        Hero h = hero();
        if (h == null)
            return;
        drawRoleBar(g, h);
        loadFace(h);
        // Ten frames from empty to full.
        if (barProgress < 100)
            barProgress += 10;
        barsStarted = true;
        int top = contentTop() + fh + 6;
        int x = 12;
        if (this.face != null) {
            g.drawImage(this.face, 12, top, 20);
            x += this.face.getWidth() + 6;
        }
        int barW = w - x - 12;
        int y = top;
        y = drawBarRow(g, x, y, barW, "等级 " + h.stats[0] + "  经验", h.stats[1], h.stats[2], 0x30a030);
        y = drawBarRow(g, x, y, barW, Hero.attrNames[0], h.stats[3], h.calcMaxHp(), 0xd03020);
        y = drawBarRow(g, x, y, barW, Hero.attrNames[1], h.stats[5], h.calcMaxMp(), 0x3060d0);
        // The stats start below the portrait when the bars end beside it.
        if (this.face != null && y < top + this.face.getHeight() + 4)
            y = top + this.face.getHeight() + 4;
        int[] values = { h.calcAttack(), h.calcDefense(), h.calcMagic(), h.calcSpeed(), h.calcLuck() };
        g.setColor(TEXT);
        for (int i = 0; i < values.length; i++)
            g.drawString(Hero.attrNames[2 + i] + "：" + values[i], 12 + i % 2 * (w / 2), y + i / 2 * (fh + 4), 20);
        y += 3 * (fh + 4) + 4;
        for (int i = 0; i < 5; i++)
            g.drawString(Hero.attrNames[7 + i] + h.stats[24 + i], 12 + i * ((w - 24) / 5), y, 20);
        y += fh + 4;
        g.drawString(Hero.attrNames[12] + "：" + h.stats[29], 12, y, 20);
        drawHintLine(g, "*、#键切换角色，确定键分配修为点");
    }

    private void paintPoints(Graphics g) {
        int w = Game.ScreenSize.width;
        int fh = DrawUtil.fontHeight;
        drawTitle(g, "修为点");
        Hero h = hero();
        if (h == null)
            return;
        drawRoleBar(g, h);
        updatePointBar();
        int y = contentTop() + fh + 10;
        int rowH = fh + 8;
        int barX = 12 + 4 * DrawUtil.charWidth;
        int barW = w - barX - 12 - 5 * DrawUtil.charWidth;
        for (int i = 0; i < 5; i++) {
            if (i == pointIndex)
                drawBox(g, 8, y - 2, w - 16, rowH);
            g.setColor(TEXT);
            g.drawString(Hero.attrNames[7 + i], 14, y + 2, 20);
            drawBar(g, barX, y + rowH / 2 - 4, barW, 6, pointChangesAlt[i], pointChangesAlt[6], 0xc08020);
            int added = attrDeltas != null ? attrDeltas[i] : 0;
            g.setColor(added > 0 ? 0xd02020 : TEXT);
            // Anchor 24 is TOP | RIGHT. Added points show in brackets after the total.
            g.drawString(pointChangesAlt[i] + (added > 0 ? "(+" + added + ")" : ""), w - 12, y + 2, 24);
            y += rowH + 2;
        }
        g.setColor(TEXT);
        g.drawString("剩余修为点：" + pointChangesAlt[5], 14, y + 6, 20);
        drawHintLine(g, "上下键选择，左右或4、6键加减，确定键确认");
    }

    private void paintTechniques(Graphics g) {
        int w = Game.ScreenSize.width;
        int fh = DrawUtil.fontHeight;
        drawTitle(g, "武学");
        Hero h = hero();
        if (h == null)
            return;
        drawRoleBar(g, h);
        int top = contentTop() + fh + 6;
        int rowH = fh + 4;
        int rows = 4;
        if (h.skills == null || h.skills.length == 0) {
            g.setColor(TEXT);
            g.drawString("尚未习得武学", w / 2, top, 17);
            return;
        }
        drawPanel(g, 8, top, w - 16, rows * rowH + 8, 2);
        // Four visible rows follow the cursor: index 5 shows rows 2 to 5.
        int first = Math.max(0, techniqueIndex - rows + 1);
        for (int i = first; i < h.skills.length && i < first + rows; i++) {
            int y = top + 4 + (i - first) * rowH;
            if (i == techniqueIndex)
                drawBox(g, 12, y, w - 24, rowH);
            Skill s = h.skills[i];
            if (s == null)
                continue;
            g.setColor(TEXT);
            g.drawString(Skill.getSkillName(s.skillId), 16, y + 2, 20);
            g.drawString(s.level + "重" + (s.isMaxLevel() ? "（最高）" : ""), w - 16, y + 2, 24);
        }
        int dy = top + rows * rowH + 14;
        drawDetail(g, 8, dy, w - 16, Game.ScreenSize.height - dy - fh - 12);
        drawHintLine(g, "左右键选择，确定键升级，*、#键切换角色");
    }

    private void paintEquipment(Graphics g) {
        int w = Game.ScreenSize.width;
        int fh = DrawUtil.fontHeight;
        drawTitle(g, "装备");
        Hero h = hero();
        if (h == null)
            return;
        drawRoleBar(g, h);
        int top = contentTop() + fh + 6;
        int rowH = fh + 4;
        int bottom = Game.ScreenSize.height - fh - 12;
        if (this.equipSlots == null)
            this.equipSlots = new MenuList[Equipment.ModelDt.length];
        if (subMode == 3) {
            int n = Equipment.ModelDt.length;
            drawPanel(g, 8, top, w - 16, n * rowH + 8, 2);
            for (int i = 0; i < n; i++) {
                int y = top + 4 + i * rowH;
                if (i == this.slotIndex)
                    drawBox(g, 12, y, w - 24, rowH);
                g.setColor(TEXT);
                g.drawString(Equipment.ModelDt[i] + "：", 16, y + 2, 20);
                Equipment e = worn(h, i);
                if (e != null)
                    drawEquipment(g, e, 16 + 3 * DrawUtil.charWidth, y, w - 36 - 3 * DrawUtil.charWidth, rowH, false);
                else
                    g.drawString("无", 16 + 3 * DrawUtil.charWidth, y + 2, 20);
            }
            int dy = top + n * rowH + 14;
            drawDetail(g, 8, dy, w - 16, bottom - dy);
            drawHintLine(g, "上下键选择部位，确定键更换，*、#键切换角色");
            return;
        }
        // Built on the first paint of the slot's candidate list.
        if (this.equipSlots[this.slotIndex] == null)
            refresh();
        g.setColor(TEXT);
        g.drawString(Equipment.ModelDt[this.slotIndex] + "  按“" + Hero.sortKeys[this.sortMode] + "”排序", 12, top, 20);
        int listTop = top + fh + 4;
        if (subMode == 5) {
            // Half for the piece's text, half for its gem holes.
            int dh = (bottom - listTop) / 2;
            drawDetail(g, 8, listTop, w - 16, dh);
            if (equipInfoList != null) {
                // Gives the gem list the focus; it was built without it.
                equipInfoList.wrapCursor = true;
                drawList(g, equipInfoList, 8, listTop + dh + 4, w - 16, bottom - listTop - dh - 4);
            } else {
                g.setColor(TEXT);
                g.drawString("该装备没有镶嵌孔", w / 2, listTop + dh + 8, 17);
            }
            drawHintLine(g, "上下键查看镶嵌孔，返回键回到列表");
            return;
        }
        int listH = 4 * (rowH + 2) + 12;
        drawList(g, this.equipSlots[this.slotIndex], 8, listTop, w - 16, listH);
        drawDetail(g, 8, listTop + listH + 6, w - 16, bottom - listTop - listH - 6);
        drawPopup(g, w - 4 * DrawUtil.charWidth - 30, listTop + 10);
        drawHintLine(g, "确定键操作，0键切换排序，*、#键切换角色");
    }

    private void paintBag(Graphics g) {
        int w = Game.ScreenSize.width;
        int fh = DrawUtil.fontHeight;
        drawTitle(g, "物品");
        // GameScene drops the lists when the bag grows; they are built again here.
        if (this.itemBag == null || this.taskItemBag == null)
            buildBagList();
        if (this.equipBag == null)
            buildEquipList();
        int top = contentTop();
        drawTabs(g, this.tabNames, this.bagTab, top, subMode == 6);
        int listTop = top + fh + 10;
        int listH = 5 * (fh + 6) + 12;
        // Tab 0 items, tab 1 equipment, tab 2 the rest, as in tabNames.
        MenuList list = this.bagTab == 0 ? this.itemBag : this.bagTab == 1 ? this.equipBag : this.taskItemBag;
        drawList(g, list, 8, listTop, w - 16, listH);
        if (list.getItemCount() <= 0) {
            g.setColor(TEXT);
            g.drawString("空", w / 2, listTop + 10, 17);
        }
        int bottom = Game.ScreenSize.height - fh - 12;
        if (subMode != 6)
            drawDetail(g, 8, listTop + listH + 6, w - 16, bottom - listTop - listH - 6);
        drawPopup(g, w - 4 * DrawUtil.charWidth - 30, listTop + 10);
        // The picker is drawn last, over the list and the popup.
        if (subMode == 10 || subMode == 11)
            paintTargets(g, listTop + 8);
        drawHintLine(g, "银两：" + GameData.silver + "  道具" + Inventory.countKinds() + "/" + GameData.bagCapacity + "  装备" + GameData.getEquipCount() + "/" + GameData.equipCapacity);
    }

    /** The role picker of an item use or an equip from the bag. */
    private void paintTargets(Graphics g, int y) {
        if (roles == null)
            return;
        int w = Game.ScreenSize.width;
        int rowH = DrawUtil.fontHeight + 6;
        int h = (roles.length + 1) * rowH + 12;
        drawPanel(g, 20, y, w - 40, h, 2);
        g.setColor(TEXT);
        g.drawString(subMode == 10 ? "选择装备的角色" : "选择使用的角色", w / 2, y + 6, 17);
        for (int i = 0; i < roles.length; i++) {
            int ry = y + 6 + (i + 1) * rowH;
            // With one target, its row is filled. With several, as for an item used on all roles,
            // the cursor row is filled and the other targets are only outlined.
            boolean single = this.targetRoles != null && this.targetRoles.length == 1;
            boolean target = single ? this.targetRoles[0] == i : DrawUtil.contains(this.targetRoles, i);
            if (target && (single || i == selectedListIndex))
                drawBox(g, 26, ry - 2, w - 52, rowH);
            else if (target) {
                g.setColor(0xb5651d);
                g.drawRect(26, ry - 2, w - 53, rowH - 1);
            }
            Hero r = roles[i];
            g.setColor(TEXT);
            g.drawString(name(r), 32, ry + 1, 20);
            g.drawString(r.stats[3] + "/" + r.calcMaxHp() + " " + r.stats[5] + "/" + r.calcMaxMp(), w - 32, ry + 1, 24);
        }
    }

    private void paintEntries(Graphics g) {
        int w = Game.ScreenSize.width;
        int fh = DrawUtil.fontHeight;
        drawTitle(g, "列传");
        Hero h = hero();
        if (h == null)
            return;
        drawRoleBar(g, h);
        loadFace(h);
        int top = contentTop() + fh + 6;
        int n = h.entries != null ? h.entries.length : 0;
        g.setColor(TEXT);
        g.drawString(n > 0 ? "第" + (entryIndex + 1) + "/" + n + "条" : "暂无记载", w / 2, top, 17);
        int y = top + fh + 6;
        if (this.face != null) {
            g.drawImage(this.face, w / 2, y, 17);
            y += this.face.getHeight() + 4;
        }
        if (n > 0)
            drawDetail(g, 8, y, w - 16, Game.ScreenSize.height - y - fh - 12);
        drawHintLine(g, "左右键翻看，*、#键切换角色");
    }

    private void paintTasks(Graphics g) {
        int w = Game.ScreenSize.width;
        int fh = DrawUtil.fontHeight;
        drawTitle(g, "任务");
        int top = contentTop();
        // Page 9 has the third tab, "all".
        String[] tabs = screenMode == 9 ? new String[] { "进行中", "已完成", "全部" } : new String[] { "进行中", "已完成" };
        drawTabs(g, tabs, submenuIndex, top, subMode == 23);
        int listTop = top + fh + 10;
        int bottom = Game.ScreenSize.height - fh - 12;
        if (subMode == 24) {
            drawDetail(g, 8, listTop, w - 16, bottom - listTop);
            drawHintLine(g, "上下键翻看，返回键回到列表");
            return;
        }
        int listH = 4 * (fh + 6) + 12;
        drawList(g, this.taskMenu, 8, listTop, w - 16, listH);
        if (this.taskMenu == null) {
            g.setColor(TEXT);
            g.drawString("无任务", w / 2, listTop + 10, 17);
        } else {
            drawDetail(g, 8, listTop + listH + 6, w - 16, bottom - listTop - listH - 6);
        }
        drawHintLine(g, "左右键切换分类，上下键选择，确定键查看");
    }

    private void paintSystem(Graphics g) {
        int w = Game.ScreenSize.width;
        int h = Game.ScreenSize.height;
        int fh = DrawUtil.fontHeight;
        int top = contentTop();
        if (subMode == 12 || subMode == 14) {
            drawTitle(g, subMode == 12 ? "系统" : "游戏帮助");
            int listW = 8 * DrawUtil.charWidth + 30;
            // The list is eight characters wide plus frame.
            drawFramedBox(g, (w - listW) / 2, top, listW, h - top - fh - 16, fh + 6);
            drawHintLine(g, "银两：" + GameData.silver);
        } else if (subMode == 13) {
            drawTitle(g, "游戏设置");
            MainMenu.drawVolumeBar(g, GameConfig.barPercent);
        } else if (subMode == 15 || subMode == 16) {
            drawTitle(g, subMode == 15 ? "储存记录" : "读取记录");
            GameData.drawSaveList(g, this.saveSlot, 15, top + 10, w - 30);
        } else if (subMode == 17) {
            drawTitle(g, helpList != null && helpList.getSelectedName() != null ? helpList.getSelectedName() : "游戏帮助");
            int boxH = h - top - fh - 16;
            drawPanel(g, 8, top, w - 16, boxH, 2);
            // Built once per open topic; openHelp drops it.
            if (this.infoHandler == null) {
                this.infoHandler = new Canvas();
                this.infoHandler.setPosition(16, top + 8);
                this.infoHandler.setSize(w - 32, boxH - 16);
                // The topic is the help list's cursor, matching helpTexts.
                int topic = helpList != null ? helpList.selectedIndex : 0;
                if (this.helpTexts != null && topic >= 0 && topic < this.helpTexts.length)
                    this.infoHandler.addLine(this.helpTexts[topic], "|", TEXT);
                this.infoHandler.layout();
            }
            this.infoHandler.drawContent(g, 2);
        }
    }

    private void paintCombos(Graphics g) {
        int w = Game.ScreenSize.width;
        int fh = DrawUtil.fontHeight;
        drawTitle(g, "连技");
        Hero h = hero();
        if (h == null)
            return;
        drawRoleBar(g, h);
        int top = contentTop() + fh + 6;
        ComboSkill combo = combo();
        if (combo == null) {
            g.setColor(TEXT);
            g.drawString("尚未领悟连技", w / 2, top, 17);
            return;
        }
        // The arrows show only when there is another combo to switch to.
        drawArrowsAround(g, (combo.description != null ? combo.description : "") + "（" + (comboIndex + 1) + "/" + h.comboSkills.length + "）", top, h.comboSkills.length > 1);
        int rowH = fh + 4;
        int y = top + fh + 6;
        // One row per tier of the combo.
        drawPanel(g, 8, y, w - 16, combo.tier * rowH + 8, 2);
        for (int i = 0; i < combo.tier; i++) {
            int ry = y + 4 + i * rowH;
            if (i == comboStep)
                drawBox(g, 12, ry, w - 24, rowH);
            // Id 0 means the step has no skill yet.
            int id = combo.requiredIds != null && i < combo.requiredIds.length ? combo.requiredIds[i] : 0;
            g.setColor(TEXT);
            g.drawString("第" + (i + 1) + "招：" + (id > 0 ? Skill.getSkillName(id) : "未设置"), 16, ry + 2, 20);
        }
        int dy = y + combo.tier * rowH + 14;
        int bottom = Game.ScreenSize.height - fh - 12;
        drawDetail(g, 8, dy, w - 16, bottom - dy);
        if (subMode == 21 && this.learnedSkills != null)
            drawList(g, this.learnedSkills, 24, y + 10, w - 48, 5 * (fh + 6) + 12);
        drawHintLine(g, "确定键设置招式，左右键切换连技，0键修改名称");
    }

    // === Page text ===

    /** Draws targetX at that place, building it for the current page when needed. */
    private void drawDetail(Graphics g, int x, int y, int w, int h) {
        // Too low for one line of text: no box is drawn.
        if (h < DrawUtil.fontHeight + 8)
            return;
        drawPanel(g, x, y, w, h, 1);
        // Cache key of the detail text. Example: page 4, subMode 3, slot 2 gives 40302. The parts
        // stay apart while subMode and slotIndex stay below 100. Changing page, sub page or slot
        // builds the text again; any other change needs targetX set to null.
        int key = screenMode * 10000 + subMode * 100 + (screenMode == 4 ? this.slotIndex : 0);
        if (targetX == null || detailKey != key) {
            targetX = new Canvas();
            targetX.setPosition(x + 6, y + 4);
            targetX.setSize(w - 20, h - 8);
            fillDetail(targetX);
            targetX.layout();
            detailKey = key;
        }
        targetX.drawContent(g, 2);
    }

    private void fillDetail(Canvas c) {
        Hero h = hero();
        // The guards let an empty skill slot or an out-of-range cursor draw an empty box.
        if (screenMode == 3 && h != null && h.skills != null && techniqueIndex < h.skills.length && h.skills[techniqueIndex] != null) {
            Skill s = h.skills[techniqueIndex];
            c.addLine(s.describe(h, false), null, TEXT);
            if (!s.isMaxLevel())
                Skill.drawSkillInfo(c, h, s.skillId);
        } else if (screenMode == 4) {
            Equipment e = shownEquipment();
            if (e != null)
                e.describe(c, 0);
        } else if (screenMode == 5) {
            if (subMode == 7 || subMode == 10) {
                Equipment e = this.equipBag != null ? this.equipBag.getSelectedEquipment() : null;
                if (e != null)
                    e.describe(c, 0);
            } else {
                MenuList list = subMode == 9 ? this.taskItemBag : this.itemBag;
                Inventory it = list != null ? list.getSelectedGoods() : null;
                short index = it != null ? Inventory.findIndex(it.itemId) : -1;
                if (index >= 0) {
                    c.addLine(Inventory.names[index] + " x " + it.count, null, TEXT);
                    if (Inventory.descriptions != null && Inventory.descriptions[index] != null)
                        c.addLine(Inventory.descriptions[index], "|", TEXT);
                }
            }
        } else if (screenMode == 6 && h != null && h.entries != null && entryIndex < h.entries.length) {
            c.addLine(h.entries[entryIndex], "|", TEXT);
        } else if (screenMode == 7 || screenMode == 9) {
            // The row value is the task's index in GameData.tasks.
            int i = this.taskMenu != null ? this.taskMenu.getSelectedValue() : -1;
            if (GameData.tasks != null && i >= 0 && i < GameData.tasks.length && GameData.tasks[i] != null)
                GameData.tasks[i].describe(c);
        } else if (screenMode == 11 && combo() != null) {
            ComboSkill combo = combo();
            // The combo text shows only once every step is set.
            if (combo.isFulfilled())
                combo.describe(c, h, false);
            else
                c.addLine("请设置全部招式", null, TEXT);
            c.addLine("熟练度：" + combo.rate, null, TEXT);
        }
    }

    // === Drawing parts ===

    private static int contentTop() {
        return DrawUtil.fontHeight + 18;
    }

    private static void drawTitle(Graphics g, String title) {
        DrawUtil.drawText(g, title, Game.ScreenSize.width >> 1, 6, 11867911, 16776944, 17);
    }

    /** The role name with the arrows of the role switch keys. */
    private static void drawRoleBar(Graphics g, Hero h) {
        drawArrowsAround(g, name(h), contentTop(), roles != null && roles.length > 1);
    }

    private static void drawArrowsAround(Graphics g, String s, int y, boolean arrowsShown) {
        int w = Game.ScreenSize.width;
        DrawUtil.drawText(g, s, w / 2, y, 0xffffff, 0x8b5a2b, 17);
        if (!arrowsShown || arrows == null)
            return;
        int aw = arrows.getWidth() / 2;
        int ah = arrows.getHeight();
        // The arrows sit 6 pixels plus arrowOffset outside the text. The left one is
        // right-anchored (24), the right one left-anchored (20).
        int half = DrawUtil.font.stringWidth(s) / 2;
        int ay = y + (DrawUtil.fontHeight - ah) / 2;
        int off = Game.ScreenSize.arrowOffset;
        DrawUtil.drawImageFrame(g, arrows, aw, ah, 0, w / 2 - half - 6 - off, ay, 24, 0);
        DrawUtil.drawImageFrame(g, arrows, aw, ah, 1, w / 2 + half + 6 + off, ay, 20, 0);
    }

    private static void drawTabs(Graphics g, String[] names, int selected, int y, boolean focused) {
        // Equal tabs across the width less the 10-pixel margins.
        int tw = (Game.ScreenSize.width - 20) / names.length;
        int th = DrawUtil.fontHeight + 4;
        for (int i = 0; i < names.length; i++) {
            int x = 10 + i * tw;
            if (i == selected && focused)
                drawBox(g, x + 1, y, tw - 2, th);
            else
                drawPanel(g, x + 1, y, tw - 2, th, i == selected ? 2 : 1);
            g.setColor(i == selected ? 0xb51707 : TEXT);
            g.drawString(names[i], x + tw / 2, y + 2, 17);
        }
    }

    private static void drawList(Graphics g, MenuList list, int x, int y, int w, int h) {
        drawPanel(g, x, y, w, h, 2);
        if (list == null)
            return;
        // The same cell width rule as drawFramedBox: inset, scrollbar and gap taken off.
        list.setCellSize(w - 8 - 6 - MenuRenderer.frameWidth - 8, DrawUtil.fontHeight + 4);
        list.setBounds(x + 4, y + 2, w - 8, h - 4);
        list.paint(g);
    }

    /** The action popup (detailLines) near (x, y). */
    private static void drawPopup(Graphics g, int x, int y) {
        if (detailLines == null)
            return;
        int rowH = DrawUtil.fontHeight + 4;
        // Wide enough for a four-character entry.
        int w = 4 * DrawUtil.charWidth + 16;
        int h = detailLines.length * rowH + 10;
        drawPanel(g, x, y, w, h, 2);
        for (int i = 0; i < detailLines.length; i++) {
            int ry = y + 5 + i * rowH;
            if (i == detailSelected)
                drawBox(g, x + 4, ry, w - 8, rowH);
            g.setColor(TEXT);
            g.drawString(detailLines[i], x + w / 2, ry + 2, 17);
        }
    }

    /** A label with value/max above a bar; returns the next row's y. */
    private static int drawBarRow(Graphics g, int x, int y, int w, String label, int value, int max, int color) {
        g.setColor(TEXT);
        g.drawString(label, x, y, 20);
        g.drawString(value + "/" + max, x + w, y, 24);
        // The fill grows with barProgress. A value of 250 at progress 30 fills as 75.
        drawBar(g, x, y + DrawUtil.fontHeight + 1, w, 5, value * barProgress / 100, max, color);
        return y + DrawUtil.fontHeight + 10;
    }

    private static void drawBar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        g.setColor(0x8b5a2b);
        g.drawRect(x, y, w - 1, h - 1);
        if (max <= 0 || value <= 0)
            return;
        g.setColor(color);
        // The fill is clamped to max. For example, w 102, value 30 and max 60 fill 50 pixels.
        g.fillRect(x + 1, y + 1, (w - 2) * Math.min(value, max) / max, h - 2);
    }

    private static void drawHintLine(Graphics g, String s) {
        // The hint line stays clear of the side key hints on both sides.
        int side = MenuRenderer.rowHeight + MenuRenderer.borderWidth;
        // Clear of the soft key hints.
        if (MenuRenderer.keyHintImage != null)
            side = Math.max(side, MenuRenderer.keyHintImage.getWidth() / 2 + MenuRenderer.borderWidth + 2);
        MenuRenderer.drawScrollingText(g, s, side, Game.ScreenSize.height - (MenuRenderer.borderWidth + DrawUtil.fontHeight), Game.ScreenSize.width - 2 * side, DrawUtil.fontHeight, 8, 1, TEXT);
    }

    // === Lookups ===

    private static Hero hero() {
        return roles != null && roleIndex >= 0 && roleIndex < roles.length ? roles[roleIndex] : null;
    }

    /** The party's roles that have at least one combo (or skill); null when none has. */
    private static Hero[] rolesWith(boolean combos) {
        Hero[] party = GameData.copyParty();
        Hero[] with = null;
        for (int i = 0; party != null && i < party.length; i++) {
            // Both arrays are object arrays, so one loop serves skills and combos.
            Object[] list = combos ? (Object[]) party[i].comboSkills : party[i].skills;
            if (list == null || list.length == 0)
                continue;
            // Grown by one per match; the roles keep party order.
            Hero[] grown = new Hero[with != null ? with.length + 1 : 1];
            if (with != null)
                System.arraycopy(with, 0, grown, 0, with.length);
            grown[grown.length - 1] = party[i];
            with = grown;
        }
        return with;
    }

    private static ComboSkill combo() {
        Hero h = hero();
        return h != null && h.comboSkills != null && comboIndex >= 0 && comboIndex < h.comboSkills.length ? h.comboSkills[comboIndex] : null;
    }

    private static String name(Hero h) {
        return h != null && h.name != null ? h.name : "";
    }

    private static String equipName(Equipment eq) {
        short index = Equipment.findIndex(eq.equipId);
        return index >= 0 && Equipment.names != null ? Equipment.names[index] : "";
    }

    private static Equipment worn(Hero h, int slot) {
        return h != null && h.equipments != null && slot >= 0 && slot < h.equipments.length ? h.equipments[slot] : null;
    }

    /** The bag piece selected in the current slot list; null on the worn row. */
    private Equipment selectedCandidate() {
        MenuList list = this.equipSlots != null && this.slotIndex >= 0 && this.slotIndex < this.equipSlots.length ? this.equipSlots[this.slotIndex] : null;
        return list != null ? list.getSelectedEquipment() : null;
    }

    /** The piece the equipment page describes: the selected candidate, else the worn one. */
    private Equipment shownEquipment() {
        Equipment e = subMode == 3 ? null : selectedCandidate();
        return e != null ? e : worn(hero(), this.slotIndex);
    }

    /** Why the role cannot wear the piece, or null. */
    private static String equipRefusal(Hero h, Equipment eq) {
        short fit = eq.getRoleId();
        int role;
        // A piece tied to another role is refused only when that role is found in the role table.
        // Otherwise only canEquip decides.
        if (fit > 0 && fit != h.id && (role = GameData.findRole(fit)) >= 0)
            return "该装备仅适用于：" + GameData.roleNames[role];
        if (!eq.canEquip(h))
            return "未达到该装备的穿戴条件";
        return null;
    }

    /** Puts the bag piece on the role's slot; the piece worn before goes back into the bag. */
    private static void wear(Hero h, int slot, Equipment eq) {
        Equipment old = h.equipments[slot];
        // The new piece leaves the bag before the old one goes back in. An old piece with equipId
        // 0 is not returned to the bag.
        if (GameData.equipBag != null && slot < GameData.equipBag.length)
            GameData.equipBag[slot] = GameData.removeEquipment(GameData.equipBag[slot], eq);
        h.equipments[slot] = eq;
        if (old != null && old.equipId > 0)
            GameData.addToBag(old);
        // Only this role is saved.
        GameData.saveHeroes(new Hero[] { h });
    }

    private static int attribute(Equipment e, int attr) {
        switch (attr) {
        case 0:
            return e.getAttribute0();
        case 1:
            return e.getAttribute1();
        case 2:
            return e.getAttribute2();
        case 3:
            return e.getAttribute3();
        case 4:
            return e.getAttribute4();
        case 5:
            return e.getAttribute5();
        default:
            return e.getAttribute6();
        }
    }

    /** A rebuilt list keeps the cursor and focus of the list it replaces. */
    private static void keepState(MenuList old, MenuList list, boolean focused) {
        // The old list's focus flag (wrapCursor) carries over. Without an old list, the caller's
        // subMode test decides. The old cursor is then clamped to the new length.
        list.wrapCursor = old != null ? old.wrapCursor : focused;
        if (old != null)
            list.selectedIndex = old.selectedIndex;
        clampSelection(list);
    }

    private static void clampSelection(MenuList list) {
        int n = list.getItemCount();
        if (n <= 0)
            list.selectedIndex = -1;
        else if (list.selectedIndex < 0 || list.selectedIndex >= n)
            list.selectedIndex = (short) (n - 1 < list.selectedIndex ? n - 1 : 0);
    }

    /** The role's portrait (role table face, under /face/ when a bare name), kept per role. */
    private void loadFace(Hero h) {
        // Cached by role id. faceId starts at -1, so the first role always loads.
        if (h == null || h.id == this.faceId)
            return;
        this.faceId = h.id;
        this.face = null;
        short r = GameData.findRole(h.id);
        String path = r >= 0 && GameData.roleFaces != null ? GameData.roleFaces[r] : null;
        // An empty path or "0" means the role has no portrait.
        if (path == null || path.length() == 0 || path.equals("0"))
            return;
        // A bare file name is looked up under /face/.
        if (path.indexOf('/') < 0)
            path = "/face/" + path;
        this.face = ImageLoader.loadImage(path, 0);
    }
}
