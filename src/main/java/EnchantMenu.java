/*
 * Runs a menu for inlaying gems into one piece of equipment, with three modes: 1 shows the chosen
 * item and its holes, 2 lists the bag's equipment and 3 lists matching gems. loadAssets builds the
 * equipment list and loads the images and looping animation. paint draws the layout for the
 * current mode, and handleKey moves between modes and moves equipment between the bag and the
 * selection. In mode 3, handleKey also rolls the inlay. The chosen item is taken out of
 * GameData.equipBag while it is being worked on, and it is put back when it is replaced or when
 * the menu is left. paint dereferences decor, leftIcon, rightIcon and arrowIcon, which only
 * loadAssets sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnchantMenu
{
    /**
     * Only loadAssets and handleKey set this. Mode 1 leads to 2 or 3, and every confirm or back in
     * modes 2 and 3 returns to 1. paint picks the list panel from it.
     */
    private byte mode; // 1=装备槽 2=装备列表 3=晶石列表
    /**
     * Created on first use by refreshEquipList and rebuilt from the bag each time mode 2 is
     * entered.
     */
    private MenuList equipList;   // 装备列表
    /**
     * Created on first use and refilled each time a hole is confirmed in mode 1, so it only holds
     * gems that fit the current item.
     */
    private MenuList gemList;     // 晶石列表
    /**
     * Not in the bag while it is set: confirming in mode 2 removes it from its bag row, and it
     * goes back when another item replaces it or on back in mode 1.
     */
    private Equipment selected; // 选中的装备
    /**
     * In mode 1, up or down moves focus between the item and its hole list
     * (MenuScreen.equipInfoList). With focus on the holes, confirm opens the gem list for the hole
     * at that list's selectedIndex.
     */
    private boolean equipFocused = true; // true=焦点在装备上，false=焦点在孔列表
    /**
     * leftIcon, rightIcon and arrowIcon are loaded together, gated only by leftIcon being null.
     */
    private Image leftIcon;
    private Image rightIcon;
    /**
     * Drawn as two side-by-side frames, each half the image's width: frame 0 is the left arrow and
     * frame 1 the right.
     */
    private Image arrowIcon;
    private Image background;
    /**
     * Drawn as two frames stacked vertically, each half the image's height, one above and one
     * below the hole list.
     */
    private Image decor;
    /**
     * Created only when the background image loads. When it exists, the hint text is drawn only on
     * its last frame.
     */
    private AnimationPlayer menuAnim;
    /**
     * Set only when the background is first loaded, so the welcome text shows once per menu
     * object.
     */
    private boolean introPending; // 动画播完后是否还需显示 "欢迎光临" 文字
    /**
     * 0 means the 1500 ms welcome timer has not started yet.
     */
    private long introStart;
    /**
     * Built lazily in paint and then reused. handleKey sets it to null whenever the list selection
     * or slider changes, which makes paint rebuild it.
     */
    private Canvas tooltip;
    /**
     * Ranges from 1 up to the smaller of 10 and the selected gem's count. It resets to 1 when mode
     * 3 is left or its selection moves.
     */
    private short slider = 1; // 投入的晶石数量
    
    /**
     * Can be called again: lists are cleared rather than recreated, and each image loads only
     * while its field is null. It resets mode to 1 but keeps selected.
     */
    public final void loadAssets()
    {
        // Without caching, the image cache is cleared both before and after loading.
        if (GameConfig.noCache)
            ImageLoader.clearCache();
        
        Inventory.loadTable();
        refreshEquipList(); // 填充装备列表
        
        // 背景与动画
        if (background == null)
        {
            // If this load fails, menuAnim stays null. paint then uses the plain layout and draws
            // the hint with no animation.
            background = ImageLoader.loadImage("/sys/240menubg05.jpg", 0);
            if (background != null)
            {
                menuAnim = new AnimationPlayer();
                menuAnim.load("/sys/menudlfr01.av", "/sys/pics/", 0);
                menuAnim.looping = true;
                introPending = true;
                introStart = 0L;
            }
        }
        
        if (decor == null)
            decor = ImageLoader.loadImage("/sys/240menuar02.png", 0);
        if (leftIcon == null)
        {
            leftIcon = ImageLoader.loadImage("/sys/240menust46.png", 0);
            rightIcon = ImageLoader.loadImage("/sys/240menust59.png", 0);
            arrowIcon = ImageLoader.loadImage("/sys/arrow05.png", 0);
        }
        
        // Loads the digit strips that paint later reads through MenuRenderer's number fields for
        // the slider and percentage.
        MenuRenderer.loadNumberImages(9);
        MenuRenderer.loadNumberImages(5);
        mode = 1; // 初始焦点在槽位
        
        if (GameConfig.noCache)
            ImageLoader.clearCache();
    }
    
    /**
     * Draws the layers back to front: background, selected item or prompt, list panel with its
     * slider row and tooltip, and the hint last.
     */
    public final void paint(Graphics gfx)
    {
        // While the scene has a pending switch, only its extraScreen is drawn, and none of this
        // menu appears.
        if (Game.ScreenSize.scene.pendingSwitch)
        {
            if (Game.ScreenSize.scene.extraScreen != null)
                Game.ScreenSize.scene.extraScreen.paint(gfx);
            return;
        }
        
        // Every blinkPeriod frames the decor arrows shift 3 px outward. For example, the top arrow
        // moves from infoY+5 to infoY+2.
        MenuScreen.blinkFrame = 0;
        if (Game.ScreenSize.frameCount % MenuScreen.blinkPeriod == 0)
            MenuScreen.blinkFrame = 3;
        
        Graphics graphics = gfx;
        EnchantMenu menu = this;
        
        // 背景
        if (menu.background != null)
        {
            // Anchor 20 is Graphics.TOP|LEFT, so the background covers the screen from its
            // top-left corner.
            graphics.drawImage(menu.background, 0, 0, 20);
        }
        else
        {
            MenuScreen.drawBackground(graphics, true, null);
        }
        
        // 底部横线
        if (menu.mode == 1)
            MenuRenderer.drawKeyHints(graphics, (byte)3, MenuRenderer.borderWidth, Game.ScreenSize.height - MenuRenderer.borderWidth, Game.ScreenSize.width - MenuRenderer.borderWidth);
        
        // 布局参数
        int listX = 80;
        // The item row sits at x 80 and y 132, at y 138 on a 360x360 screen or y 115 on 320x240.
        // Without a background it moves to the corner at 30,30.
        int listY = 132;
        if (Game.ScreenSize.width == 360 && Game.ScreenSize.height == 360)
        {
            listY = 138;
        }
        else if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240)
        {
            listY = 115;
        }
        
        if (menu.background == null)
        {
            listX = 30;
            listY = 30;
        }
        
        // 选中的装备或"选择装备"提示
        if (menu.selected != null)
        {
            MenuScreen.drawEquipment(graphics, menu.selected, listX, listY, 140, DrawUtil.fontHeight, menu.equipFocused);
            
            if (MenuScreen.equipInfoList != null)
            {
                // The hole list spans the screen width minus 60. It runs from y 165 (150 on
                // 320x240) to 12 px above the bottom, so on a 240x320 screen it is 180 wide and
                // 320-12-165 = 143 tall. Without a background it starts just below the item row
                // instead.
                int infoY = 165;
                if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240)
                    infoY = 150;
                
                int infoW = Game.ScreenSize.width - 60;
                int infoH = Game.ScreenSize.height - 12 - infoY;
                if (menu.background == null)
                {
                    infoY = listY + DrawUtil.fontHeight + 13;
                    infoH = Game.ScreenSize.height - 70 - infoY;
                    if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240)
                        infoH = Game.ScreenSize.height - 45 - infoY;
                }
                
                MenuScreen.equipInfoList.setCellSize(infoW, DrawUtil.fontHeight + 2);
                MenuScreen.equipInfoList.setBounds(30, infoY, infoW, infoH);
                MenuScreen.equipInfoList.paint(graphics);
                
                // Frame 0 of decor is centred above the hole list and frame 1 below it. Both bob
                // with blinkFrame.
                DrawUtil.drawImageFrame(graphics, menu.decor, menu.decor.getWidth(), menu.decor.getHeight() / 2, 0, 30 + infoW / 2, infoY + 5 - MenuScreen.blinkFrame, 33, 0);
                DrawUtil.drawImageFrame(graphics, menu.decor, menu.decor.getWidth(), menu.decor.getHeight() / 2, 1, 30 + infoW / 2, infoY + infoH - 5 + MenuScreen.blinkFrame, 17, 0);
            }
        }
        else
        {
            // The prompt colour differs depending on whether the background image is present.
            graphics.setColor(11927548);
            if (menu.background == null)
                graphics.setColor(3618615);
            graphics.drawString("选择装备", listX, listY, 20);
        }
        
        // 列表模式（装备 / 晶石列表）
        MenuList list = null;
        // Mode 1 has no list panel. Modes 2 and 3 show the equipment or gem list in the same
        // panel.
        if (menu.mode == 2)
            list = menu.equipList;
        else if (menu.mode == 3)
            list = menu.gemList;
        
        if (list != null)
        {
            // The panel is 30 px narrower than the screen: y 95 and 180 tall by default, y 75 and
            // 115 tall on 320x240, y 35 without a background. The inner list area is always
            // boxH-45 tall, for example 180-45 = 135.
            int boxY = 95;
            int boxW = Game.ScreenSize.width - 20 - 10;
            int boxH = 180;
            if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240)
            {
                boxY = 75;
                boxH = 115;
            }
            if (menu.background == null)
                boxY = 35;
            
            MenuScreen.drawPanel(graphics, 20, boxY, boxW, boxH, 2);
            
            int innerY = boxY + 15;
            int innerW = boxW - 30;
            int innerH = boxY + boxH - 30 - innerY;
            
            // 成功率滑块（仅晶石模式显示）
            if (menu.mode == 3)
            {
                // Gem mode takes one leftIcon-high row from the bottom of the list area for the
                // count and percentage.
                innerH -= menu.leftIcon.getHeight();
                int rowY = innerY + innerH;
                
                graphics.drawImage(menu.leftIcon, 35, rowY, 20);
                int sliderX;
                // sliderX is where the left arrow sits. The count starts after half the arrow
                // image's width (one frame) plus an 8 px gap.
                int sliderStart = sliderX = 35 + menu.leftIcon.getWidth() + 8;
                sliderStart = sliderStart + menu.arrowIcon.getWidth() / 2 + 8;
                
                // 投入数量
                DrawUtil.drawNumber(graphics, menu.slider, sliderStart, rowY + (menu.leftIcon.getHeight() - MenuRenderer.battleNumbersDHeight) / 2, 
                    MenuRenderer.battleNumbersD, MenuRenderer.battleNumbersDWidth, MenuRenderer.battleNumbersDHeight, 20);
                
                // The right arrow goes 8 px past the last digit of the count, so it moves as the
                // count gains digits.
                int valueX = sliderStart + DrawUtil.digitCount(menu.slider) * MenuRenderer.battleNumbersDWidth + 8;
                
                // 左箭头
                DrawUtil.drawImageFrame(graphics, menu.arrowIcon, menu.arrowIcon.getWidth() / 2, menu.arrowIcon.getHeight(), 0, 
                    sliderX - Game.ScreenSize.arrowOffset, rowY + (menu.leftIcon.getHeight() - menu.arrowIcon.getHeight()) / 2, 20, 0);
                
                // 右箭头
                DrawUtil.drawImageFrame(graphics, menu.arrowIcon, menu.arrowIcon.getWidth() / 2, menu.arrowIcon.getHeight(), 1, 
                    valueX + Game.ScreenSize.arrowOffset, rowY + (menu.leftIcon.getHeight() - menu.arrowIcon.getHeight()) / 2, 20, 0);
                
                // 当前成功率计算
                short sliderValue = menu.slider;
                byte gemCount = menu.selected.countGems();
                // With n = gems already inlaid + 1, the shown rate is (10-n)*10 plus
                // (10-n)*6*slider/10 in integer maths, capped at 100. With no gems: slider 1 gives
                // 90+5 = 95 and slider 2 gives 90+10 = 100. With 3 gems and slider 10 it gives
                // 60+36 = 96. The actual roll in handleKey uses its own formula.
                int percent = (10 - (gemCount + 1)) * 10 + (10 - (gemCount + 1)) * 6 * sliderValue / 10;
                if (percent > 100)
                    percent = 100;
                
                // 绘制百分比
                int barX = innerW + 35 - 8 - (menu.rightIcon.getWidth() + (DrawUtil.digitCount(percent) + 1) * MenuRenderer.mediumNumbersWidth + 8);
                graphics.drawImage(menu.rightIcon, barX, rowY, 20);
                
                int numberX = barX + menu.rightIcon.getWidth() + 8;
                DrawUtil.drawNumber(graphics, percent, numberX, rowY + (menu.rightIcon.getHeight() - MenuRenderer.mediumNumbersHeight) / 2, 
                    MenuRenderer.mediumNumbers, MenuRenderer.mediumNumbersWidth, MenuRenderer.mediumNumbersHeight, 20);
                int numberEnd = numberX + DrawUtil.digitCount(percent) * MenuRenderer.mediumNumbersWidth;
                // Draws frame 12 of the medium digit strip right after the digits, in the glyph
                // slot reserved above.
                DrawUtil.drawImageFrame(graphics, MenuRenderer.mediumNumbers, MenuRenderer.mediumNumbersWidth, MenuRenderer.mediumNumbersHeight, 12, 
                    numberEnd, rowY + (menu.rightIcon.getHeight() - MenuRenderer.mediumNumbersHeight) / 2, 20, 0);
            }
            
            // 绘制物品列表
            list.setCellSize(innerW, DrawUtil.fontHeight + 2);
            // The list fills the inner area left over after the slider row is taken, if there is
            // one.
            list.setBounds(35, innerY, innerW, innerH);
            list.paint(graphics);
            
            // 底部提示框
            int lineH = 2 * DrawUtil.fontHeight;
            // The tip panel is two text lines tall, or one line on 320x240. It starts 30 px above
            // the list panel's bottom edge and overlaps it.
            if (Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240)
                lineH = DrawUtil.fontHeight + 2;
            
            int tipY = boxY + boxH - 30;
            int tipH = lineH + 30;
            MenuScreen.drawPanel(graphics, 5, tipY, boxW, tipH, 2);
            MenuRenderer.drawKeyHints(graphics, (byte)3, 20, tipY + tipH - 3, boxW + 5 - 15);
            
            int listY2 = tipY + 15;
            int listW = boxW - 30;
            
            // 晶石/物品 tooltip
            if (list.getItemCount() > 0)
            {
                // Built only when missing, so the text is computed once per selection or slider
                // value, not every frame.
                if (menu.tooltip == null)
                {
                    menu.tooltip = new Canvas();
                    menu.tooltip.setPosition(20, listY2);
                    menu.tooltip.setSize(listW, lineH);
                    
                    // In the equipment list the tooltip describes the highlighted item. In the gem
                    // list it previews the bonus that inlaying would give.
                    if (menu.mode == 2) // 装备模式 → 显示当前选中装备属性
                    {
                        if (GameData.equipBag != null)
                        {
                            Equipment equip = menu.equipList.getSelectedEquipment();
                            if (equip != null)
                                equip.describe(menu.tooltip, 0);
                        }
                    }
                    else if (menu.mode == 3) // 晶石模式 → 显示晶石属性预览
                    {
                        short itemIdx = Inventory.findIndex(menu.gemList.getSelectedGoods().itemId);
                        if (itemIdx >= 0)
                        {
                            int[] info = Inventory.getExtra(menu.gemList.getSelectedGoods().itemId);
                            // Only gems whose extra data has type 13 get preview lines: info[1]
                            // gives the attribute name and info[2] the base value.
                            if (info[0] == 13)
                            {
                                int baseVal = info[2];
                                int level = menu.selected.countGems() + 1;
                                // L = gems already inlaid + 1, and bonus = base*L*(100 + 2L² + 3L
                                // + 2*slider)/100. For base 10, no gems and slider 1: 10*1*107/100
                                // = 10; with slider 5: 10*115/100 = 11. handleKey applies the same
                                // formula on success, so the preview matches.
                                int bonus = baseVal * level * (100 + (level * 2 * level + level * 3 + menu.slider * 2)) / 100;
                                menu.tooltip.addLine(Hero.attrNames[info[1]] + "+" + bonus, null, 0);
                                menu.tooltip.addLine(Inventory.descriptions[itemIdx], null, 0);
                            }
                        }
                    }
                    menu.tooltip.layout();
                }
                menu.tooltip.paint(graphics, 0, 2);
            }
        }
        
        // 底部说明文字
        StringBuffer hint = new StringBuffer();
        // The hint depends on the mode. Touch screens get a tap wording. The models listed by name
        // get right-key-confirm wording, and every other model gets left-key-confirm wording.
        if (menu.mode == 1)
        {
            if (menu.selected != null)
            {
                hint.append("上下或2、8键选择要镶嵌的孔");
                if (GameConfig.useTouchScreen) // 触屏
                {
                    hint.append("，点击“确定”进入晶石选择界面");
                }
                else if (!GameConfig.model.equals("E2") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("V8") && !GameConfig.model.equals("V600"))
                {
                    hint.append("，按左软键进入晶石选择界面，右软键返回");
                }
                else
                {
                    hint.append("，按右软键进入晶石选择界面，左软键返回");
                }
            }
            else
            {
                hint.append("请按确定键选一件镶嵌的装备");
            }
        }
        else if (menu.mode == 2 || menu.mode == 3)
        {
            hint.append("上下或2、8键选择");
            if (GameConfig.useTouchScreen)
            {
                hint.append("，点击“确定”确认");
            }
            else if (!GameConfig.model.equals("E2") && !GameConfig.model.equals("E398") && !GameConfig.model.equals("L7") && !GameConfig.model.equals("L6") && !GameConfig.model.equals("K1") && !GameConfig.model.equals("V8") && !GameConfig.model.equals("V600"))
            {
                hint.append("，按左软键确认，右软键返回");
            }
            else
            {
                hint.append("，按右软键确认，左软键返回");
            }
        }
        String s = hint.toString();
        
        // 动画绘制
        if (menu.menuAnim != null)
        {
            // With an animation, the hint appears only on the animation's last frame. The
            // animation is raised 10 px on 320x240 and 360x360 screens and advances one frame
            // every second paint.
            if ((Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240) || (Game.ScreenSize.width == 360 && Game.ScreenSize.height == 360))
            {
                menu.menuAnim.setPosition(0, -10);
            }
            else
            {
                menu.menuAnim.setPosition(0, 0);
            }
            
            menu.menuAnim.paint(graphics);
            if (Game.ScreenSize.frameCount % 2 == 0)
                menu.menuAnim.nextFrame(false);
            
            // 最后一帧时显示提示文字
            if (menu.menuAnim.getFrameIndex() == menu.menuAnim.getCurrentFrameCount() - 1)
            {
                // On the last frame during the intro, "欢迎光临" is added to the hint for 1500 ms.
                // After that the popup is cleared, the animation rewinds to frame 0 and the intro
                // never repeats.
                if (menu.introPending)
                {
                    if (menu.introStart == 0L)
                        menu.introStart = System.currentTimeMillis();
                    
                    if (System.currentTimeMillis() - menu.introStart > 1500L)
                    {
                        menu.introPending = false;
                        menu.introStart = 0L;
                        MenuScreen.popupBox = null;
                        menu.menuAnim.setFrameIndex(0);
                    }
                    else
                    {
                        hint.append("欢迎光临");
                        s = hint.toString();
                    }
                }
                
                if ((Game.ScreenSize.width == 320 && Game.ScreenSize.height == 240) || (Game.ScreenSize.width == 360 && Game.ScreenSize.height == 360))
                {
                    MenuScreen.drawHint(graphics, s, 140, 10, 170, 62, true);
                }
                else
                {
                    MenuScreen.drawHint(graphics, s, 110, 20, 110, 62, true);
                }
                return;
            }
        }
        else
        {
            // Without an animation the hint is drawn every frame, with zero box arguments and
            // false as the last flag.
            MenuScreen.drawHint(graphics, s, 0, 0, 0, 0, false);
        }
    }
    
    /**
     * Dispatches on mode. Each confirm or back in modes 2 and 3 returns to mode 1, clears
     * MenuScreen.popupBox and rewinds the animation so the hint replays. The early returns when
     * menuAnim is null only skip that rewind.
     */
    public final void handleKey(int key)
    {
        // Any exception below is printed and swallowed. Fields already changed by that key stay
        // changed.
        try
        {
            // While a scene switch is pending, keys go to extraScreen, or are dropped if there is
            // none.
            if (Game.ScreenSize.scene.pendingSwitch)
            {
                if (Game.ScreenSize.scene.extraScreen == null) return;
                Game.ScreenSize.scene.extraScreen.keyPressed(key);
                return;
            }
            
            int keyCode = key;
            EnchantMenu menu = this;
            MenuRenderer.resetScrollState();
            
            if (menu.mode == 1) // 装备槽模式（可以选择哪个槽镶嵌）
            {
                // Confirm is accepted as KeyCodes.SELECT or code 8, here and in the other modes.
                if (keyCode == KeyCodes.SELECT || keyCode == 8) // 确认
                {
                    // Opens the equipment list if an item is already chosen or the bag array
                    // exists. A bag with no items still opens mode 2 with an empty list, where
                    // confirm finds nothing and returns to mode 1.
                    if (menu.equipFocused) // 焦点在装备上
                    {
                        // 检查包内是否有装备
                        if (menu.selected != null || GameData.equipBag != null)
                        {
                            menu.refreshEquipList();
                            menu.mode = 2; // 进入列表选择装备
                            menu.tooltip = null;
                            MenuScreen.popupBox = null;
                            
                            if (menu.menuAnim == null)
                                return;
                            menu.menuAnim.setFrameIndex(0);
                        }
                        else
                        {
                            Game.ScreenSize.showMessage("包中无装备", true);
                        }
                    }
                    else // 焦点在孔列表
                    {
                        // A hole whose state is 1 is refused with a message. Otherwise the gem
                        // list is rebuilt, and mode 3 opens only if some gem fits.
                        if (MenuScreen.equipInfoList == null) return;
                        
                        // 检查宝石孔是否空闲
                        if (MenuScreen.equipInfoList.getSelectedItem().state == 1)
                        {
                            Game.ScreenSize.showMessage("此孔已镶嵌", true);
                            return;
                        }
                        
                        // 从包裹中筛选可用晶石
                        EnchantMenu menu2 = menu;
                        if (menu.gemList == null)
                        {
                            menu2.gemList = new MenuList();
                            menu2.gemList.displayMode = 1;
                        }
                        else
                        {
                            menu2.gemList.clear();
                        }
                        
                        short itemIdx;
                        
                        // Keeps bag items of category 6 with extra type 13 whose attribute info[1]
                        // fits the item's getLevel(): 1→2, 2→0, 3→3, 4→1, 5→4, and 6→5 or 6. Any
                        // other level, or no selected item, fits nothing.
                        for (int i = 0; GameData.items != null && i < GameData.items.length; i++)
                        {
                            if ((itemIdx = Inventory.findIndex(GameData.items[i].itemId)) >= 0 && Inventory.categories[itemIdx] == 6)
                            {
                                boolean isValid = false;
                                int[] info = Inventory.getExtra(GameData.items[i].itemId);
                                
                                if (menu2.selected != null && info[0] == 13) // 晶石吻合装备部位
                                {
                                    byte slotPos = menu2.selected.getLevel();
                                    if (slotPos == 1)
                                        isValid = info[1] == 2;
                                    else if (slotPos == 2)
                                        isValid = info[1] == 0;
                                    else if (slotPos == 3)
                                        isValid = info[1] == 3;
                                    else if (slotPos == 4)
                                        isValid = info[1] == 1;
                                    else if (slotPos == 5)
                                        isValid = info[1] == 4;
                                    else if (slotPos == 6)
                                        isValid = info[1] == 6 || info[1] == 5;
                                }
                                
                                if (isValid)
                                {
                                    menu2.gemList.addGoods(GameData.items[i]);
                                }
                            }
                        }
                        
                        // The first fitting gem is preselected, so the tooltip and confirm have a
                        // current item.
                        if (menu2.gemList.getItemCount() > 0)
                            menu2.gemList.selectedIndex = 0;
                        
                        if (menu.gemList.getItemCount() > 0)
                        {
                            menu.mode = 3; // 进入晶石选择界面
                            menu.tooltip = null;
                            MenuScreen.popupBox = null;
                            
                            if (menu.menuAnim == null)
                                return;
                            menu.menuAnim.setFrameIndex(0);
                        }
                        else
                        {
                            Game.ScreenSize.showMessage("无合适的镶嵌晶石", true);
                        }
                    }
                }
                else if (keyCode == KeyCodes.BACK) // 返回
                {
                    // Puts the chosen item back into bag row getLevel()-1, the row mode 2 took it
                    // from. It then clears the hole list and hands control back to the main menu,
                    // which is unhidden with selection 0.
                    if (menu.selected != null)
                    {
                        byte slotIdx = (byte)(menu.selected.getLevel() - 1);
                        if (slotIdx >= 0)
                        {
                            GameData.equipBag[slotIdx] = GameData.addEquipment(GameData.equipBag[slotIdx], menu.selected);
                        }
                        menu.selected = null;
                        MenuScreen.equipInfoList = null;
                        MenuScreen.popupBox = null;
                    }
                    Game.ScreenSize.scene.subMenu = null;
                    Game.ScreenSize.scene.updateSpriteStates();
                    Game.ScreenSize.scene.fadeIn();
                    
                    if (GameConfig.noCache)
                        ImageLoader.clearCache();
                    Game.ScreenSize.scene.mainMenu.hidden = false;
                    Game.ScreenSize.scene.mainMenu.setSelection(0);
                }
                else if (keyCode == 1 || keyCode == 6) // 上下键
                {
                    // From the item, up jumps to the last hole and down to the first, and focus
                    // moves to the holes with wrapping on. Once the hole list's handleKey returns
                    // true, focus goes back to the item and wrapping is turned off.
                    if (menu.equipFocused)
                    {
                        if (MenuScreen.equipInfoList == null) return;
                        if (keyCode == 1)
                            MenuScreen.equipInfoList.selectedIndex = (byte)(MenuScreen.equipInfoList.getItemCount() - 1);
                        else if (keyCode == 6)
                            MenuScreen.equipInfoList.selectedIndex = 0;
                        
                        menu.equipFocused = false;
                        MenuScreen.equipInfoList.wrapCursor = true;
                    }
                    else
                    {
                        if (MenuScreen.equipInfoList == null) return;
                        if (MenuScreen.equipInfoList.handleKey(keyCode, false))
                        {
                            menu.equipFocused = true;
                            MenuScreen.equipInfoList.wrapCursor = false;
                        }
                    }
                }
            }
            else if (menu.mode == 2) // 装备选择列表模式
            {
                // Takes the highlighted item out of bag row getLevel()-1 and makes it the
                // selection. A previously chosen item goes back into its own row, and the hole
                // list is rebuilt. With no valid item, slotIdx stays -1 and nothing moves, but the
                // mode still returns to 1.
                if (keyCode == KeyCodes.SELECT || keyCode == 8) // 确认装备
                {
                    EnchantMenu menu2 = menu;
                    if (menu.equipList != null)
                    {
                        Equipment selectedEquip = menu2.equipList.getSelectedEquipment();
                        byte slotIdx = -1;
                        
                        if (selectedEquip != null)
                            slotIdx = (byte)(selectedEquip.getLevel() - 1);
                        
                        if (slotIdx >= 0)
                        {
                            Equipment oldEquip = null;
                            if (menu2.selected != null)
                                oldEquip = menu2.selected;
                            
                            menu2.selected = selectedEquip;
                            
                            // 从包裹移除换上
                            GameData.equipBag[slotIdx] = GameData.removeEquipment(GameData.equipBag[slotIdx], selectedEquip);
                            
                            if (oldEquip != null)
                            {
                                if (oldEquip != null)
                                    slotIdx = (byte)(oldEquip.getLevel() - 1);
                                GameData.equipBag[slotIdx] = GameData.addEquipment(GameData.equipBag[slotIdx], oldEquip);
                            }
                            
                            MenuScreen.showEquipmentInfo(menu2.selected);
                        }
                    }
                    
                    menu.mode = 1;
                    MenuScreen.popupBox = null;
                    
                    if (menu.menuAnim == null) return;
                    menu.menuAnim.setFrameIndex(0);
                }
                else if (keyCode == KeyCodes.BACK) // 返回
                {
                    menu.mode = 1;
                    MenuScreen.popupBox = null;
                    
                    if (menu.menuAnim == null) return;
                    menu.menuAnim.setFrameIndex(0);
                }
                else
                {
                    // Any other key moves the equipment list and drops the tooltip so it describes
                    // the new item.
                    menu.equipList.handleKey(keyCode, true);
                    menu.tooltip = null;
                }
            }
            else if (menu.mode == 3) // 晶石选择模式
            {
                // The roll is luck = slider + random(1, gems+1) + random(1, 17), and it succeeds
                // when luck/3 ≥ gems+1. With 2 gems, luck must reach 9, so slider 5 needs the two
                // rolls to add up to at least 4. The slider's gem count is removed from the bag
                // when a positive bonus is added or when the roll fails, but not when the bonus is
                // 0 or less.
                if (keyCode == KeyCodes.SELECT || keyCode == 8) // 镶嵌晶石
                {
                    int[] info = Inventory.getExtra(menu.gemList.getSelectedGoods().itemId);
                    
                    if (info[0] == 13 && menu.selected != null)
                    {
                        if (menu.selected.gems != null)
                        {
                            int luck = menu.slider + MenuRenderer.randomInRange(1, menu.selected.countGems() + 1) + MenuRenderer.randomInRange(1, 17);
                            
                            if (luck / 3 >= menu.selected.countGems() + 1)
                            {
                                int baseVal = info[2];
                                int level = menu.selected.countGems() + 1;
                                int bonus = baseVal * level * (100 + (level * 2 * level + level * 3 + menu.slider * 2)) / 100;
                                
                                if (bonus > 0)
                                {
                                    // The selected hole's row in gems gets the attribute index
                                    // added to slot 0 and the bonus added to slot 1.
                                    menu.selected.gems[MenuScreen.equipInfoList.selectedIndex][0] += info[1];
                                    menu.selected.gems[MenuScreen.equipInfoList.selectedIndex][1] += bonus;
                                    MenuScreen.showEquipmentInfo(menu.selected);
                                    menu.equipFocused = true;
                                    Inventory.removeItemOf(menu.gemList.getSelectedGoods(), menu.slider);
                                    Game.ScreenSize.showMessage("镶嵌成功，" + Hero.attrNames[info[1]] + "+" + bonus, (byte)0, 0);
                                }
                                else
                                    Game.ScreenSize.showMessage("镶嵌失败", true);
                            }
                            else
                            {
                                Inventory.removeItemOf(menu.gemList.getSelectedGoods(), menu.slider);
                                Game.ScreenSize.showMessage("镶嵌失败", true);
                            }
                        }
                    }
                    
                    // Any confirm returns to mode 1 with slider 1, even when nothing was inlaid
                    // because the item has no gems array or the gem type is not 13.
                    menu.mode = 1;
                    menu.slider = 1;
                    MenuScreen.popupBox = null;
                    
                    if (menu.menuAnim != null)
                        menu.menuAnim.setFrameIndex(0);
                }
                else if (keyCode == KeyCodes.BACK) // 返回
                {
                    menu.mode = 1;
                    menu.slider = 1;
                    MenuScreen.popupBox = null;
                    
                    if (menu.menuAnim == null) return;
                    menu.menuAnim.setFrameIndex(0);
                }
                else if (keyCode == 1 || keyCode == 6) // 上下键
                {
                    // Moving to another gem resets the count, because the upper limit depends on
                    // that gem's count.
                    menu.gemList.handleKey(keyCode, true);
                    menu.tooltip = null;
                    menu.slider = 1;
                }
                else if (keyCode == 2) // 左键
                {
                    if (menu.slider <= 1) return;
                    menu.slider--;
                    menu.tooltip = null;
                }
                else if (keyCode == 5) // 右键（数量加）
                {
                    // The count rises only while it is below both the selected gem's count and 10.
                    if (menu.slider < menu.gemList.getSelectedGoods().count && menu.slider < 10)
                    {
                        menu.slider++;
                        menu.tooltip = null;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Flattens the two-dimensional equipBag row by row into equipList, skipping null rows, then
     * selects the first entry if there is one. handleKey treats row r as holding items whose
     * getLevel() is r+1.
     */
    private void refreshEquipList()
    {
        if (equipList == null)
        {
            equipList = new MenuList();
            equipList.displayMode = 0;
        }
        else
        {
            equipList.clear();
        }
        
        short row;
        short col;
        
        for (row = 0; GameData.equipBag != null && row < GameData.equipBag.length; row++)
        {
            for (col = 0; GameData.equipBag[row] != null && col < GameData.equipBag[row].length; col++)
            {
                equipList.addEquipment(GameData.equipBag[row][col]);
            }
        }
        
        if (equipList.getItemCount() > 0)
            equipList.selectedIndex = 0;
    }
}
