/*
 * Runs a shop screen with four modes (buying or selling goods or equipment) in two stages: pick an
 * entry from the list, then set a quantity and confirm. openMenu loads images and calls
 * rebuildItemList. rebuildItemList fills the shared MenuList from shop tables parsed from a text
 * file in the buy modes, or from the player's bag in GameData in the sell modes. Each frame, paint
 * lays out the silver amount, the list, the quantity and price row, a lazily built description
 * panel and the optional welcome animation. handleKey moves the selection, changes the quantity
 * and commits purchases or sales. The caller sets mode, selectedIndex and returnState before
 * openMenu, because building the list and leaving the shop both read them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 商店购买/售卖界面
 * 先选择物品，再输入数量确认
 */
public final class ShopMenu {

    /**
     * Reused across rebuilds: rebuildItemList clears it instead of replacing it, so its
     * selectedIndex carries over and is only clamped to the new entry count.
     */
    private MenuList itemList;

    /** 菜单模式 */
    byte mode;
    /**
     * mode holds one of these four values; any other value leaves the list empty and every price
     * at zero.
     */
    private static final byte MODE_BUY_GOODS = 1; // 购买道具
    private static final byte MODE_SELL_GOODS = 2; // 出售道具
    private static final byte MODE_BUY_EQUIP = 3; // 购买装备
    private static final byte MODE_SELL_EQUIP = 4; // 出售装备

    /** 当前商店编号 */
    byte selectedIndex;
    /** 数量 */
    private short quantity = 1;

    /** 阶段：0=选择商品列表，1=输入数量确认 */
    private byte stage;

    /** 道具商店数据 [商店][0=商店ID,1=物品ID列表] */
    private static short[][][] shopItems;
    /** 装备商店数据 */
    private static short[][][] equipItems;

    /** 海报/按钮图片 */
    private Image titleIcon; // 240menust38.png
    private Image leftButton; // 240menust46.png
    private Image rightButton; // 240menust47.png
    private Image arrowIcon; // arrow05.png
    private Image selectArrow; // 240menuar02.png

    /** The scene subState to go back to on leaving (0: opened from the NPC main menu). */
    byte returnState;

    /** 详细信息面板 */
    private Canvas tipPanel;

    /** 背景 */
    private Image background; // 240menubg06.jpg

    /** 欢迎动画 */
    private AnimationPlayer animation;
    /**
     * True only while the welcome greeting is pending. It is set when the background animation is
     * created and cleared 1500 ms after the animation first rests on its last frame; while it is
     * true, paint builds no key hint text.
     */
    private boolean showWelcome;
    /** 欢迎提示开始时间（毫秒） */
    private long welcomeStartTime;

    /**
     * 打开菜单 - 加载数据
     */
    public final void openMenu() {
            // 加载背景和动画
            MenuRenderer.loadNumberImages(9);

            // The five button and icon images are loaded once per instance, and a null titleIcon
            // stands for all of them being absent.
            if (titleIcon == null) {
                titleIcon = ImageLoader.loadImage("/sys/240menust38.png", 0);
                leftButton = ImageLoader.loadImage("/sys/240menust46.png", 0);
                rightButton = ImageLoader.loadImage("/sys/240menust47.png", 0);
                arrowIcon = ImageLoader.loadImage("/sys/arrow05.png", 0);
                selectArrow = ImageLoader.loadImage("/sys/240menuar02.png", 0);
            }

            // The background and welcome animation are used only when the shop is opened from the
            // NPC main menu (returnState 0). If the background image fails to load, no animation
            // is created and paint falls back to the drawn menu background and the plain hint
            // line.
            if (returnState == 0 && background == null) {
                background = ImageLoader.loadImage("/sys/240menubg06.jpg", 0);
                if (background != null) {
                    animation = new AnimationPlayer();
                    animation.load("/sys/menudlfr01.av", "/sys/pics/", 0);
                    animation.looping = true;
                    showWelcome = true;
                    // Zero means the welcome timer has not started; paint stamps the real time on
                    // the first frame the animation sits on its last frame.
                    welcomeStartTime = 0;
                }
            }

            // 加载商店数据和构建UI
            rebuildItemList();

            // Drops any popup still open so it is not drawn over the freshly built list.
            MenuScreen.popupBox = null;
    }

    /**
     * Returns the position of the shop row whose first ID value equals itemId; rebuildItemList
     * passes the shop number selectedIndex here. It returns -1 for sell modes, for an ID of 0 or
     * less, when no table is loaded, or when nothing matches. Example: if the rows start with 3
     * and 7, an ID of 7 gives 1.
     */
    private short findItemIndex(int itemId) {
        short result = -1;
        if (mode == MODE_BUY_GOODS) {
            for (int i = 0; itemId > 0 && shopItems != null && i < shopItems.length; i++) {
                if (shopItems[i][0][0] == itemId) {
                    return (short) i;
                }
            }
        } else if (mode == MODE_BUY_EQUIP) {
            for (int i = 0; itemId > 0 && equipItems != null && i < equipItems.length; i++) {
                if (equipItems[i][0][0] == itemId) {
                    return (short) i;
                }
            }
        }
        return result;
    }

    /**
     * 从配置文件加载商店信息
     */
    private static void loadShopData() {
        // Parses only when a table is missing. The tables stay cached in static fields until the
        // shop is closed with BACK, which nulls both so that the next opening rereads the file.
        if (shopItems == null || equipItems == null) {
            String filename = "/data/shop.txt"; // 文件名
            String text = DrawUtil.readText(filename);
            String[][] parsed;
            // Each row of the item: … end section has two tab-separated columns, each a comma
            // list. Column 0 starts with the shop number that findItemIndex matches, and column 1
            // lists the IDs on sale. If the section yields null, shopItems stays null and the
            // goods shop shows an empty list.
            if ((parsed = DrawUtil.parseSections(text, "item:", "end", null, "\t")) != null) {
                shopItems = new short[parsed.length][2][];
                for (int i = 0; i < parsed.length; i++) {
                    shopItems[i] = new short[2][];
                    shopItems[i][0] = DrawUtil.splitShorts(parsed[i][0], ",");
                    shopItems[i][1] = DrawUtil.splitShorts(parsed[i][1], ",");
                }
            }
            // Same row layout for the equipment section, stored in equipItems.
            if ((parsed = DrawUtil.parseSections(text, "equip:", "end", null, "\t")) != null) {
                equipItems = new short[parsed.length][2][];
                for (int i = 0; i < parsed.length; i++) {
                    equipItems[i] = new short[2][];
                    equipItems[i][0] = DrawUtil.splitShorts(parsed[i][0], ",");
                    equipItems[i][1] = DrawUtil.splitShorts(parsed[i][1], ",");
                }
            }
        }
    }

    /**
     * 构建物品列表
     */
    private void rebuildItemList() {
        // Any exception is printed and swallowed, which leaves in the list whatever entries were
        // added before it.
        try {
            if (itemList == null) {
                itemList = new MenuList();
            } else
                itemList.clear();

            // Sell-goods lists use display mode 1; the other three modes use 0.
            if (mode == MODE_BUY_GOODS || mode == MODE_BUY_EQUIP || mode == MODE_SELL_EQUIP) {
                itemList.displayMode = 0;
            } else if (mode == MODE_SELL_GOODS) {
                itemList.displayMode = 1;
            }

            if (mode == MODE_SELL_EQUIP) {
                // 出售装备 - 显示包裹中的所有装备
                for (int i = 0; GameData.equipBag != null && i < GameData.equipBag.length; i++) {
                    // equipBag is walked slot by slot; null slots are skipped, and every piece in
                    // every other slot is listed.
                    for (int j = 0; GameData.equipBag[i] != null && j < GameData.equipBag[i].length; j++) {
                        itemList.addEquipment(GameData.equipBag[i][j]);
                    }
                }
            } else if (mode == MODE_BUY_EQUIP) {
                // 购买装备 - 显示当前商店出售的装备
                Equipment.loadData();
                loadShopData();
                short shopIdx;
                short[] equipIds;
                // A shop number with no matching row, or a row without an ID column, leaves the
                // list empty.
                if ((shopIdx = findItemIndex(selectedIndex)) >= 0 && (equipIds = equipItems[shopIdx][1]) != null) {
                    for (short i = 0; i < equipIds.length; i++) {
                        Equipment equip = new Equipment(equipIds[i], 0);
                        itemList.addEquipment(equip);
                    }
                }
            } else if (mode == MODE_BUY_GOODS) {
                // 购买道具 - 显示当前商店出售的道具
                Inventory.clearTables();
                loadShopData();
                short shopIdx;
                short[] itemIds;
                // Same lookup as the equipment branch but against shopItems; each ID becomes a new
                // Inventory entry.
                if ((shopIdx = findItemIndex(selectedIndex)) >= 0 && (itemIds = shopItems[shopIdx][1]) != null) {
                    for (short i = 0; i < itemIds.length; i++) {
                        Inventory goods = new Inventory(itemIds[i]);
                        itemList.addGoods(goods);
                    }
                }
            } else if (mode == MODE_SELL_GOODS) {
                // 出售道具 - 显示包裹中可出售的道具
                for (int i = 0; GameData.items != null && i < GameData.items.length; i++) {
                    short idx;
                    short count;
                    // A bag entry is listed only if its ID is found in the Inventory tables and
                    // its count is positive; entries with count 0 remain in GameData.items but are
                    // hidden.
                    if ((idx = Inventory.findIndex(GameData.items[i].itemId)) >= 0
                            && (count = (short) GameData.items[i].count) > 0) {
                        itemList.addGoods(GameData.items[i]);
                    }
                }
            }

            // An empty list returns before the selection is touched, so selectedIndex keeps its
            // old value.
            if (itemList.getItemCount() <= 0) {
                return;
            }

            // Clamps the kept selection into range: with 5 entries and index 5 (for example after
            // the last entry was sold), it becomes 4; a negative index becomes 0.
            if (itemList.selectedIndex >= 0) {
                if (itemList.selectedIndex >= itemList.getItemCount()) {
                    itemList.selectedIndex = (short) (itemList.getItemCount() - 1);
                }
            } else {
                itemList.selectedIndex = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制
     * 
     */
    public final void paint(Graphics g) {
        // While a scene switch is pending, only the scene's extra screen is drawn and the shop is
        // skipped; handleKey forwards keys the same way.
        if (Game.ScreenSize.scene.pendingSwitch) {
            if (Game.ScreenSize.scene.extraScreen != null)
                Game.ScreenSize.scene.extraScreen.paint(g);
            return;
        }

        // 闪烁帧
        MenuScreen.blinkFrame = 0;
        // blinkFrame is 3 on one frame out of every blinkPeriod and 0 otherwise. On those frames
        // the list arrows shift outward by 3 pixels, the top one up and the bottom one down.
        if (Game.ScreenSize.frameCount % MenuScreen.blinkPeriod == 0)
            MenuScreen.blinkFrame = 3;

        try {
            // 背景
            if (background != null) {
                // Anchor 20 is TOP|LEFT in MIDP Graphics, so the image's top-left corner sits on
                // the given point; every drawImage call here uses that anchor.
                g.drawImage(background, 0, 0, 20);
            } else {
                MenuScreen.drawBackground(g, true, null);
            }

            // 按键提示
            MenuRenderer.drawKeyHints(g, (byte) 3, MenuRenderer.borderWidth,
                    Game.ScreenSize.height - MenuRenderer.borderWidth,
                    Game.ScreenSize.width - MenuRenderer.borderWidth);

            // Default origin for the money line and the list. With a background the content starts
            // lower, at 125, or at 112 on a 320x240 screen.
            int infoX = 13;
            int infoY = 15;
            if (background != null) {
                infoY = 125;
                if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240) {
                    infoY = 112;
                }
            }
            // Gap in pixels between the money line, the list and the info panel: 3 on 320x240 and
            // 8 elsewhere.
            int offset = 8;

            // A 360x360 screen indents everything to x 40.
            if (Game.ScreenSize.width == 360 && Game.ScreenSize.height == 360) {

                infoX = 40;
            } else if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240) {

                offset = 3;
            }
            // 金额图标和数字
            int itemY = infoY;
            // Without a background the silver amount sits at the top left; with one it is centred
            // on the bottom edge. Centring example: a 20-pixel icon, a 3-pixel gap and 1234 silver
            // drawn with 8-pixel digits give totalW 20+3+32 = 55, so on a 240-pixel width startX
            // is (240-55)/2 = 92.
            if (background == null) {
                g.drawImage(titleIcon, infoX, itemY, 20);
                DrawUtil.drawNumber(g, GameData.silver,
                        infoX + titleIcon.getWidth() + 3, itemY
                                + (titleIcon.getHeight() - MenuRenderer.battleNumbersDHeight) / 2,
                        MenuRenderer.battleNumbersD, MenuRenderer.battleNumbersDWidth,
                        MenuRenderer.battleNumbersDHeight, 20);
            } else {
                int totalW = titleIcon.getWidth() + 3
                        + DrawUtil.digitCount(GameData.silver) * MenuRenderer.battleNumbersDWidth;
                int startX = (Game.ScreenSize.width - totalW) / 2;
                // itemY is reused below: in the background layout the list height is measured up
                // to this line.
                itemY = Game.ScreenSize.height - offset - titleIcon.getHeight();
                g.drawImage(titleIcon, startX, itemY, 20);
                DrawUtil.drawNumber(g, GameData.silver,
                        startX + titleIcon.getWidth() + 3, itemY
                                + (titleIcon.getHeight() - MenuRenderer.battleNumbersDHeight) / 2,
                        MenuRenderer.battleNumbersD, MenuRenderer.battleNumbersDWidth,
                        MenuRenderer.battleNumbersDHeight, 20);
            }

            // 商品列表区域
            int listX = infoX;
            // Without a background the list starts just under the money line; with one it starts
            // at infoY, because the money line has moved to the bottom.
            int listY = itemY + titleIcon.getHeight() / 2 + offset + 5;
            if (background != null) {
                listY = infoY;
            }
            int listW = Game.ScreenSize.width - listX * 2;

            int infoH = 75;
            // listH is what remains after subtracting a fixed 70 pixels, the list top, the
            // 75-pixel info panel and one gap.
            int listH = Game.ScreenSize.height - 70 - listY
                    - infoH - offset;
            if (background != null) {
                listH = itemY - offset - infoH - offset - listY;
            }
            // On 320x240 the list and the info panel sit side by side, with the list in the left
            // half and the panel matching the list's height. Example with a background and a
            // 20-pixel icon: itemY = 240-3-20 = 217, listY = 112, listH = 217-3-112 = 102, listW =
            // 160-26 = 134.
            if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240) {
                listW = Game.ScreenSize.width / 2 - listX * 2;
                listH = Game.ScreenSize.height - 45 - listY - offset;
                if (background != null) {
                    listH = itemY - offset - listY;
                }
                infoH = listH;
            }
            // 列表
            if (itemList != null) {
                // Cells are six characters wide and one text line plus 2 pixels tall.
                int cellW = 6 * DrawUtil.charWidth;

                itemList.setCellSize(cellW, DrawUtil.fontHeight + 2);
                itemList.setBounds(listX, listY, listW, listH);
                itemList.paint(g);

                // The scroll arrows are the two halves of selectArrow, frame 0 above the list and
                // frame 1 below. They are centred on the list and hidden while the quantity is
                // being chosen.
                if (stage != 1) { // 绘制滚动提示箭头
                    DrawUtil.drawImageFrame(g, selectArrow, selectArrow.getWidth(),
                            selectArrow.getHeight() / 2, 0, listX
                                    + listW / 2, listY + 7 - MenuScreen.blinkFrame,
                            33, 0);
                    DrawUtil.drawImageFrame(g, selectArrow, selectArrow.getWidth(),
                            selectArrow.getHeight() / 2, 1, listX
                                    + listW / 2, listY + listH - 7 + MenuScreen.blinkFrame,
                            17, 0);
                }
            }

            // 数量选择处理区域

            int descX = infoX;
            int descY = listY + listH + offset;
            int descW = Game.ScreenSize.width - infoX * 2;
            // On 320x240 the panel moves into the right half, starting level with the list's top.
            if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240) {
                descX = Game.ScreenSize.width / 2;
                descY = listY;
                descW = Game.ScreenSize.width / 2 - listX;
            }
            MenuScreen.drawPanel(g, descX, descY, descW, infoH, 1);

            // 数量按钮和数字
            int btnX = descX + offset;
            // The quantity row is aligned to the bottom of the info panel, and the description
            // panel fills the space above it.
            int btnY = descY + infoH - leftButton.getHeight();
            g.drawImage(leftButton, btnX, btnY, 20);

            btnX += leftButton.getWidth() + offset;
            int buyX;
            DrawUtil.drawNumber(g, quantity,
                    buyX = btnX + arrowIcon.getWidth() / 2 + offset, btnY
                            + (leftButton.getHeight() - MenuRenderer.battleNumbersDHeight) / 2,
                    MenuRenderer.battleNumbersD, MenuRenderer.battleNumbersDWidth,
                    MenuRenderer.battleNumbersDHeight, 20);

            // sellX marks the end of the quantity digits plus one gap, where the right arrow goes.
            // For example, quantity 12 with 8-pixel digits puts it 16+offset pixels past buyX.
            int sellX = buyX + DrawUtil.digitCount(quantity)
                    * MenuRenderer.battleNumbersDWidth + offset;
            // 数量选中箭头
            if (stage == 1) {
                // The left and right halves of arrowIcon bracket the quantity only in stage 1,
                // each pushed outward by arrowOffset.
                DrawUtil.drawImageFrame(g, arrowIcon, arrowIcon.getWidth() / 2,
                        arrowIcon.getHeight(), 0, btnX - Game.ScreenSize.arrowOffset, btnY
                                + (leftButton.getHeight()
                                        - arrowIcon.getHeight())
                                / 2,
                        20, 0);
                DrawUtil.drawImageFrame(g, arrowIcon, arrowIcon.getWidth() / 2,
                        arrowIcon.getHeight(), 1,
                        sellX + Game.ScreenSize.arrowOffset, btnY
                                + (leftButton.getHeight() - arrowIcon.getHeight()) / 2,
                        20, 0);
            }
            // 总价
            int totalPrice = 0;
            // The sell-goods total is the item's sell price times quantity. The
            // same expression is used when the sale is committed.
            if (mode == MODE_SELL_EQUIP && itemList.getSelectedEquipment() != null) {
                totalPrice = itemList.getSelectedEquipment().getSellPrice() * quantity;
            } else if (mode == MODE_BUY_EQUIP && itemList.getSelectedEquipment() != null) {
                totalPrice = itemList.getSelectedEquipment().getCost() * quantity;
            } else if (mode == MODE_BUY_GOODS && itemList.getSelectedGoods() != null) {
                // Buy-goods takes the unit price from the Inventory table by item ID, the same
                // lookup that canAfford and purchase use, so the shown total matches the amount
                // charged.
                totalPrice = Inventory.getPrice(itemList.getSelectedGoods().itemId)
                        * quantity;
            } else if (mode == MODE_SELL_GOODS && itemList.getSelectedGoods() != null) {
                totalPrice = itemList.getSelectedGoods().getSellPrice() * quantity;
            }

            // The total is right-aligned to the panel's inner edge. Its digits end at
            // descX+descW-offset, and rightButton sits one gap further left. With 8-pixel digits,
            // a total of 250 is 24 pixels wide, so the button starts 24+offset+its width in from
            // that edge.
            g.drawImage(rightButton, descX + descW - offset -
                    (rightButton.getWidth()
                            + DrawUtil.digitCount(totalPrice) * MenuRenderer.battleNumbersDWidth + offset),
                    btnY, 20);
            DrawUtil.drawNumber(g, totalPrice, descX + descW - offset
                    - DrawUtil.digitCount(totalPrice) * MenuRenderer.battleNumbersDWidth,
                    btnY + (rightButton.getHeight() - MenuRenderer.battleNumbersDHeight) / 2,
                    MenuRenderer.battleNumbersD, MenuRenderer.battleNumbersDWidth,
                    MenuRenderer.battleNumbersDHeight, 20);

            // 信息展示面板
            if (tipPanel == null) {
                // The description panel is built once and cached. handleKey nulls tipPanel
                // whenever the selection or the bag contents may have changed, so the next paint
                // rebuilds it for the current entry.
                tipPanel = new Canvas();
                tipPanel.setPosition(descX + 4, descY + 4);
                // Its height stops at the top of the quantity row.
                tipPanel.setSize(descW - 8, btnY - (descY + 4));

                if (mode == MODE_BUY_GOODS && itemList.getSelectedGoods() != null) {
                    short itemIdx;
                    if ((itemIdx = Inventory.findIndex(itemList.getSelectedGoods().itemId)) >= 0) {
                        tipPanel.addLine(Inventory.descriptions[itemIdx],
                                null,
                                0);
                        // Buy modes also show how many of the selected entry the bag already
                        // holds.
                        short numInBag = Inventory.countOf(itemList.getSelectedGoods().itemId);
                        tipPanel.addLine("（当前包裹中有 " + numInBag + " 个）",
                                null,
                                0);
                    }
                } else if (mode == MODE_SELL_GOODS && itemList.getSelectedGoods() != null) {
                    short itemIdx;
                    if ((itemIdx = Inventory.findIndex(itemList.getSelectedGoods().itemId)) >= 0) {
                        tipPanel.addLine(Inventory.descriptions[itemIdx],
                                null,
                                0);
                    }
                } else if (mode == MODE_BUY_EQUIP && itemList.getSelectedEquipment() != null) {
                    itemList.getSelectedEquipment().describe(tipPanel,
                            0);
                    short equipCount = (short) GameData
                            .countEquip(itemList.getSelectedEquipment().equipId);
                    tipPanel.addLine("（当前包裹中有 " + equipCount + " 个）", null, 0);
                } else if (mode == MODE_SELL_EQUIP && itemList.getSelectedEquipment() != null) {
                    itemList.getSelectedEquipment().describe(tipPanel,
                            0);
                }
                tipPanel.layout();
            }

            tipPanel.paint(g, 0, 2);

            // 操作提示
            StringBuffer buffer = new StringBuffer();
            // The key hint is built only once the greeting is over; during the greeting the buffer
            // stays empty until the greeting text is appended below.
            if (!showWelcome) {
                if (stage == 0) {
                    buffer.append("上下左右或2、4、6、8键选物品");
                } else if (stage == 1) {
                    buffer.append("左右或4、6键选数量");
                }
                // 软键提示

                if (GameConfig.useTouchScreen) {
                    // Non-touch wording depends on GameConfig.model: the listed model codes
                    // confirm with the right soft key, and all other models confirm with the left.
                    buffer.append("，点击“确定”确认");
                } else if (GameConfig.model.equals("E2")
                        || GameConfig.model.equals("E398")
                        || GameConfig.model.equals("L7")
                        || GameConfig.model.equals("L6")
                        || GameConfig.model.equals("K1")
                        || GameConfig.model.equals("V8") || GameConfig.model.equals("V600")) {
                    buffer.append("，按右软键确认，左软键返回");
                } else {
                    buffer.append("，按左软键确认，右软键返回");
                }
            }

            // With an animation, the hint box is drawn only on frames where the animation rests on
            // its last frame; without one, the text goes to the plain hint line.
            if (animation != null) {
                if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240
                        || Game.ScreenSize.width == 360 && Game.ScreenSize.height == 360) {
                    animation.setPosition(0, -10);
                } else
                    animation.setPosition(0, 0);
                animation.paint(g);
                // The animation advances on every second paint, so it plays at half the paint
                // rate.
                if (Game.ScreenSize.frameCount % 2 == 0)
                    animation.nextFrame(false);

                // 显示欢迎光临
                if (animation.getFrameIndex() == animation.getCurrentFrameCount() - 1) {
                    if (showWelcome) {
                        if (welcomeStartTime == 0) {
                            welcomeStartTime = System.currentTimeMillis();
                        }
                        // The greeting holds for 1500 ms on the last frame. The animation is then
                        // rewound to frame 0, and later passes over the last frame show the key
                        // hint instead.
                        if (System.currentTimeMillis() - welcomeStartTime > 1500) { // 显示持续时间（毫秒）
                            showWelcome = false;
                            welcomeStartTime = 0;
                            MenuScreen.popupBox = null;
                            animation.setFrameIndex(0);
                        } else {
                            buffer.append("欢迎光临");
                        }
                    }
                    if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240
                            || Game.ScreenSize.width == 360 && Game.ScreenSize.height == 360) {
                        // The hint box position and size differ between the 320x240 and 360x360
                        // screens and all others.
                        MenuScreen.drawHint(g, buffer.toString(), 140, 10, 170,
                                62,
                                true);
                    } else
                        MenuScreen.drawHint(g, buffer.toString(), 110, 20, 110,
                                62,
                                true);
                }
            } else {
                MenuScreen.drawHint(g, buffer.toString(), 0, 0, 0, 0,
                        false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 按键 */
    public final void handleKey(int key) {
        try {
            if (Game.ScreenSize.scene.pendingSwitch) {
                if (Game.ScreenSize.scene.extraScreen != null)
                    Game.ScreenSize.scene.extraScreen.keyPressed(key);
                return;
            }
            // 重置滚动状态
            MenuRenderer.resetScrollState();
            if (stage == 0) { // 选择物品
                // Key code 8 is accepted alongside KeyCodes.SELECT as confirm in both stages.
                // Entering stage 1 needs a non-empty list, and the animation is rewound so its
                // next pass to the last frame starts over.
                if (key == KeyCodes.SELECT || key == 8) {
                    if (itemList.getItemCount() > 0) {
                        MenuScreen.popupBox = null;
                        stage = 1;
                        if (animation == null)
                            return;
                        animation.setFrameIndex(0);
                    }
                } else if (key == KeyCodes.BACK) { // 返回，关闭菜单
                    // Closing the shop nulls the static shop tables, so loadShopData rereads the
                    // file on the next opening, and the scene returns to returnState.
                    Game.ScreenSize.scene.view = null;
                    // 清理商店相关缓存数据
                    shopItems = null;
                    equipItems = null;
                    MenuRenderer.battleNumbersD = null;
                    // Only when the shop was opened from the NPC main menu are the scene sprites
                    // refreshed and faded in and the main menu reset to its first entry.
                    if (returnState == 0) { // 第一个菜单进来是显示背景
                        Game.ScreenSize.scene.updateSpriteStates();
                        Game.ScreenSize.scene.fadeIn();
                        Game.ScreenSize.scene.mainMenu.setSelection(0);
                    }

                    Game.ScreenSize.scene.subState = returnState;
                    // With the no-cache setting, menu images, the loader cache and the cached font
                    // and icons are released as well.
                    if (GameConfig.noCache) {
                        MenuScreen.releaseImages();
                        ImageLoader.clearCache(0);
                        DrawUtil.reset();
                        DrawUtil.cachedFont = null;
                        DrawUtil.cachedIcons = null;
                    }
                } else {
                    // Any other key moves the list selection, and tipPanel is dropped so paint
                    // describes the newly selected entry.
                    itemList.handleKey(key, true);
                    tipPanel = null;
                }
            } else if (stage == 1) { // 输入数量确认
                if (key == KeyCodes.SELECT || key == 8) {
                    // 完成
                    if (mode == MODE_BUY_GOODS || mode == MODE_BUY_EQUIP) {
                        // 购买
                        if (!canAfford(quantity)) {
                            // The total for the current quantity is checked against silver again
                            // at confirm; if silver is short, the prompt is shown and the screen
                            // stays in stage 1.
                            Game.ScreenSize.showMessage("银两不够，是否便捷购买银两？", (byte) 1, 2);
                            return;
                        }
                        if (mode == MODE_BUY_GOODS) {
                            // Goods are refused whenever the number of distinct kinds held has
                            // reached bagCapacity or more, whatever the quantity.
                            if (Inventory.countKinds() >= GameData.bagCapacity) {
                                Game.ScreenSize.showMessage("包裹中道具格子已满，无法购买，请及时清理", (byte) 0, 0);
                                return;
                            }
                        } else if (mode == MODE_BUY_EQUIP) {
                            // Equipment needs one slot per piece. Example: with capacity 20, 18
                            // held and quantity 3, 21 > 20, so the message reports 2 slots left;
                            // with 20 held it says the bag is full.
                            if (GameData.getEquipCount() + quantity > GameData.equipCapacity) {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append("包裹中装备格子");
                                if (GameData.equipCapacity - GameData.getEquipCount() > 0) {
                                    buffer.append("剩")
                                            .append(GameData.equipCapacity - GameData.getEquipCount())
                                            .append("格");
                                } else {
                                    buffer.append("已满");
                                }
                                buffer.append("，无法购买")
                                        .append(quantity)
                                        .append("件装备，请及时清理");
                                Game.ScreenSize.showMessage(buffer.toString(), (byte) 0,
                                        0);
                                return;
                            }
                        }

                        purchase();
                    } else if (mode == MODE_SELL_GOODS || mode == MODE_SELL_EQUIP) { // 售卖
                        int sellPrice = 0;

                        if (mode == MODE_SELL_EQUIP) {
                            // The sold piece is removed from the bag slot for its level, indexed
                            // by level minus 1, so a level-1 piece is taken from equipBag[0].
                            sellPrice = itemList.getSelectedEquipment().getSellPrice() * quantity;
                            // 更新该装备等级对应的装备栏
                            short equipIdx;
                            if ((equipIdx = Equipment
                                    .findIndex(itemList.getSelectedEquipment().equipId)) >= 0) {
                                GameData.equipBag[Equipment.levels[equipIdx] - 1] = GameData
                                        .removeEquipment(
                                                GameData.equipBag[Equipment.levels[equipIdx] - 1],
                                                itemList.getSelectedEquipment());
                            }
                        } else if (mode == MODE_SELL_GOODS) {
                            sellPrice = itemList.getSelectedGoods().getSellPrice() * quantity;
                            // Goods are removed by ID and quantity before the list is rebuilt, so
                            // an entry whose count reaches 0 is filtered out by rebuildItemList.
                            Inventory.removeItem(itemList.getSelectedGoods().itemId, quantity);
                        }

                        // The sale total is credited here, while purchase() subtracts directly
                        // from GameData.silver.
                        GameData.addGold(sellPrice);
                        quantity = 1;

                        Game.ScreenSize.showMessage("已卖出", true);
                        rebuildItemList(); // 卖出之后重建列表
                    }

                    // A completed buy or sell returns to stage 0 and drops the description panel,
                    // so paint rebuilds it with the updated bag counts.
                    stage = 0;
                    tipPanel = null;
                    MenuScreen.popupBox = null;
                    if (animation == null)
                        return;
                    animation.setFrameIndex(0);

                } else if (key == KeyCodes.BACK) {
                    // Backing out of the quantity stage resets the quantity to 1 and keeps the
                    // selection.
                    stage = 0;
                    quantity = 1;
                    MenuScreen.popupBox = null;
                    if (animation == null)
                        return;
                    animation.setFrameIndex(0);
                } else if (key == 2) {
                    // Key code 2 lowers the quantity, but never below 1.
                    if (quantity <= 1)
                        return;
                    --quantity;
                } else if (key == 5) {

                    if (mode == MODE_BUY_GOODS || mode == MODE_BUY_EQUIP) {
                        // Buying raises the quantity only while the total for one more unit still
                        // fits in silver; otherwise the shortage prompt is shown and the quantity
                        // stays the same.
                        if (canAfford(quantity + 1)) {
                            quantity++;
                        } else {
                            Game.ScreenSize.showMessage("银两不够，是否便捷购买银两？", (byte) 1, 2);
                            return;
                        }
                    } else if (mode == MODE_SELL_EQUIP) {
                        if (quantity > 0) { // 装备每次只能卖出一件
                            return;
                        }
                        quantity += 1;
                    } else if (mode == MODE_SELL_GOODS &&
                            quantity < itemList.getSelectedGoods().count) {
                        // Selling goods is capped at the selected stack's count; for example, a
                        // stack of 5 allows quantities 1 through 5.
                        ++quantity;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否能购买
     * 
     */
    private boolean canAfford(int quantity) {
        // Sell modes leave the total at 0, so they always pass. Equality counts as affordable: 100
        // silver covers a total of exactly 100.
        int totalPrice = 0;
        if (mode == MODE_BUY_EQUIP) {
            totalPrice = itemList.getSelectedEquipment().getCost() * quantity;
        } else if (mode == MODE_BUY_GOODS) {
            totalPrice = Inventory.getPrice(itemList.getSelectedGoods().itemId)
                    * quantity;
        }
        if (totalPrice > GameData.silver) { // 金额不够
            return false;
        }
        return true;
    }

    /**
     * 进行购买
     * 
     */
    private void purchase() {
        // Its only caller is handleKey, after canAfford and the bag-space checks. It adds goods by
        // count, or equipment one piece per call, then subtracts the total from silver and resets
        // the quantity to 1.
        int totalPrice = 0;
        if (mode == MODE_BUY_GOODS) {
            totalPrice = Inventory.getPrice(itemList.getSelectedGoods().itemId)
                    * quantity;
            Inventory.addItem(itemList.getSelectedGoods().itemId, quantity);
        } else if (mode == MODE_BUY_EQUIP) {
            totalPrice = itemList.getSelectedEquipment().getCost() * quantity;
            for (int i = 0; i < quantity; i++) { // 逐个添加
                GameData.addEquipment(itemList.getSelectedEquipment().equipId, 0);
            }
        }

        GameData.silver -= totalPrice;
        quantity = 1;
        // tipPanel is dropped so the bag count shown in the description is refreshed.
        tipPanel = null;
        Game.ScreenSize.showMessage("购买成功", true);
    }
}
