/**
 * 菜单界面按键处理。
 */
public final class KeyHandler {

    /**
     * Read only here: when set, BACK on the system menu root does a full resetState instead of
     * returning to the menu home, and the flag is cleared.
     */
    static boolean awaitingConfirm;
    /**
     * When set, tryExitState resets the whole menu and clears this flag, so it causes at most one
     * full reset.
     */
    static boolean confirmed;

    /**
     * 处理按键
     * @param keys 按键码
     */
    public static void handleKey(int keys) {
        // Called once per key press with the raw key code. Guards run in a fixed order: a save in
        // progress, no menu screen, a pending screen switch, an inactive menu, then the script
        // filter. Only after these does the key go to the branch for MenuScreen.screenMode, which
        // also hands whole pages to handleBagKey, handleTaskKey and handleSkillKey. Any exception
        // from the chain of static lookups is caught and printed, so a bad key never escapes to
        // the caller.
        try {
            // While a SaveTask exists, every key is dropped, including BACK. The save-slot page
            // relies on this as well as on its own BACK guard.
            if (Game.ScreenSize.scene.menuScreen != null && Game.ScreenSize.scene.menuScreen.saveTask != null) return;

            // With no menu screen there is nothing to route to. subState is set back to 0 and the
            // key is dropped. resetState nulls menuScreen, so the first key after a full reset
            // ends here.
            if (Game.ScreenSize.scene.menuScreen == null) {
                Game.ScreenSize.scene.subState = 0;
                return;
            }
            // During a pending switch the menu page gets no key at all. It goes only to
            // extraScreen, if one is set.
            if (Game.ScreenSize.scene.pendingSwitch) {
                if (Game.ScreenSize.scene.extraScreen != null)
                    Game.ScreenSize.scene.extraScreen.keyPressed(keys);
                return;
            }
            // An inactive menu swallows the key with no side effects.
            if (!Game.ScreenSize.scene.menuScreen.active) {
                return;
            }

            // 脚本运行中限制可用按键
            if (Game.ScreenSize.scene.scriptRunner.running) {
                // The key passes only if it matches currentCommand. Up is 1, down is 6, left is 2,
                // right is 5. The left soft key accepts SELECT or 8 and the right soft key accepts
                // BACK. If the command is none of these six, allowed stays false and every key is
                // refused.
                boolean allowed = false;
                if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("左软键")) {
                    if (keys == KeyCodes.SELECT || keys == 8) allowed = true;
                } else if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("右软键")) {
                    if (keys == KeyCodes.BACK) allowed = true;
                } else if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("上")) {
                    if (keys == 1) allowed = true;
                } else if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("下")) {
                    if (keys == 6) allowed = true;
                } else if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("左")) {
                    if (keys == 2) allowed = true;
                } else if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("右")) {
                    if (keys == 5) allowed = true;
                }
                // A refused key shows the script's message and stops here, so neither the page
                // logic nor the script-ending step below runs.
                if (!allowed) {
                    Game.ScreenSize.showMessage(Game.ScreenSize.scene.scriptRunner.message, true);
                    return;
                }
            }

            // === 菜单首页 ===
            if (MenuScreen.screenMode == 1) {
                // BACK on the home page always does a full reset, with no tryExitState check.
                if (keys == KeyCodes.BACK) {
                    resetState();
                    return;
                }
                // Left and right move the home cursor inside MenuScreen. Throughout this class
                // SELECT and 8 are both treated as select.
                if (keys == 2)
                    Game.ScreenSize.scene.menuScreen.onLeft();
                else if (keys == 5)
                    Game.ScreenSize.scene.menuScreen.onRight();
                else if (keys == KeyCodes.SELECT || keys == 8)
                    Game.ScreenSize.scene.menuScreen.onSelect();
            }
            // === 角色列表 ===
            else if (MenuScreen.screenMode == 2) {
                // Resets the bars once they have started, before the key is handled.
                if (MenuScreen.barsStarted) {
                    MenuScreen.resetBars();
                }
                // Select on the role list switches to the points page, screenMode 10, for the role
                // under roleIndex.
                if (keys == KeyCodes.SELECT || keys == 8) {
                    MenuScreen.screenMode = 10;
                    Game.ScreenSize.scene.menuScreen.openPointsPage();
                } else if (keys == KeyCodes.BACK) {
                    // tryExitState returning true means the whole menu was already torn down, so
                    // screenMode is not set. roleIndex is a static field and can still be written
                    // after the reset.
                    if (!tryExitState())
                        MenuScreen.screenMode = 1;
                    MenuScreen.roleIndex = 0;
                } else {
                    // moveCursor mode 2 reacts only to keys 42 and 35 and wraps over the roles.
                    // Every other key leaves roleIndex unchanged but still clears popupBox.
                    MenuScreen.roleIndex = moveCursor(keys, 2, MenuScreen.roles.length, MenuScreen.roleIndex);
                    MenuScreen.popupBox = null;
                }
            }
            // === 升级 ===
            else if (MenuScreen.screenMode == 3) {
                int key = keys;
                // Scroll state is reset on every key on this page before anything else happens.
                MenuRenderer.resetScrollState();
                if (key == KeyCodes.SELECT || key == 8) {
                    // A maxed skill only shows a message. Otherwise canUpgrade decides between
                    // showing the requirement text and calling levelUp. Both take the current role
                    // as their argument.
                    if (!MenuScreen.roles[MenuScreen.roleIndex].skills[MenuScreen.techniqueIndex].isMaxLevel()) {
                        if (!MenuScreen.roles[MenuScreen.roleIndex].skills[MenuScreen.techniqueIndex].canUpgrade(MenuScreen.roles[MenuScreen.roleIndex])) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("条件不足，需要：|");
                            buffer.append(MenuScreen.roles[MenuScreen.roleIndex].skills[MenuScreen.techniqueIndex].getRequirementText(MenuScreen.roles[MenuScreen.roleIndex]));
                            Game.ScreenSize.showMessage(buffer.toString(), (byte) 0, 0);
                        } else {
                            // targetX is cleared after the level change so it is built again for
                            // the new state.
                            MenuScreen.roles[MenuScreen.roleIndex].skills[MenuScreen.techniqueIndex].levelUp(MenuScreen.roles[MenuScreen.roleIndex]);
                            MenuScreen.targetX = null;
                        }
                    } else {
                        Game.ScreenSize.showMessage("已达最高重", (byte) 0, 0);
                    }
                } else if (key == KeyCodes.BACK) {
                    // Leaving the upgrade page clears every role's pendingAction. It also
                    // deselects each role except those with lockState 1, which stay selected.
                    // resetState does the same loop.
                    for (byte i = 0; MenuScreen.roles != null && i < MenuScreen.roles.length; i++) {
                        MenuScreen.roles[i].pendingAction = null;
                        if (MenuScreen.roles[i].lockState != 1)
                            MenuScreen.roles[i].selected = false;
                    }
                    if (!tryExitState())
                        MenuScreen.screenMode = 1;
                    MenuScreen.roleIndex = 0;
                    MenuScreen.targetX = null;
                    MenuScreen.techniqueIndex = 0;
                } else if (key != 42 && key != 35) {
                    // Any key other than select, BACK, 42 and 35 goes to moveCursor mode 1, which
                    // moves the skill cursor only on left and right. Other keys leave it as it is
                    // but still refresh the hero view.
                    MenuScreen.techniqueIndex = moveCursor(key, 1, MenuScreen.roles[MenuScreen.roleIndex].skills.length, MenuScreen.techniqueIndex);
                    MenuScreen.targetX = null;
                    Game.ScreenSize.scene.menuScreen.selectHero(MenuScreen.roles[MenuScreen.roleIndex]);
                } else {
                    // Keys 42 and 35 switch role. techniqueIndex goes back to 0 because the new
                    // role may have fewer skills.
                    MenuScreen.roleIndex = moveCursor(key, 2, MenuScreen.roles.length, MenuScreen.roleIndex);
                    MenuScreen.targetX = null;
                    MenuScreen.techniqueIndex = 0;
                    Game.ScreenSize.scene.menuScreen.selectHero(MenuScreen.roles[MenuScreen.roleIndex]);
                }
            }
            // === 装备穿戴 ===
            else if (MenuScreen.screenMode == 4) {
                int key = keys;
                MenuRenderer.resetScrollState();
                // A non-null detailLines means the action popup is open. It takes every key before
                // the slot and list logic below.
                if (MenuScreen.detailLines != null) {
                    if (key == KeyCodes.SELECT || key == 8) {
                        // Popup actions run only in subMode 4, the bag list. The popup is closed
                        // afterwards in any subMode.
                        if (MenuScreen.subMode == 4) {
                            // The entry is matched by its text, so these strings must match the
                            // arrays built when the popup opens in subMode 4.
                            if (MenuScreen.detailLines[MenuScreen.detailSelected].equals("信息")) {
                                MenuScreen.targetX = null;
                                MenuScreen.popupBox = null;
                                // With no bag item selected, the popup acts on the piece the role
                                // already wears in that slot. The popup for that case offers
                                // take-off instead of put-on.
                                Equipment eq = Game.ScreenSize.scene.menuScreen.equipSlots[Game.ScreenSize.scene.menuScreen.slotIndex].getSelectedEquipment();
                                if (eq == null) {
                                    eq = MenuScreen.roles[MenuScreen.roleIndex].equipments[Game.ScreenSize.scene.menuScreen.slotIndex];
                                }
                                MenuScreen.showEquipmentInfo(eq);
                                MenuScreen.subMode = 5;
                            } else if (MenuScreen.detailLines[MenuScreen.detailSelected].equals("穿上")) {
                                if (Game.ScreenSize.scene.menuScreen.canEquipSelected()) {
                                }
                                Game.ScreenSize.scene.menuScreen.equip();
                                MenuScreen.targetX = null;
                                MenuScreen.popupBox = null;
                            } else if (MenuScreen.detailLines[MenuScreen.detailSelected].equals("出售")) {
                                // The price comes from the selected bag item, or from the worn
                                // piece in the slot when none is selected. This matches the info
                                // entry above. No sale happens here: it only raises the prompt.
                                Equipment eq2 = Game.ScreenSize.scene.menuScreen.equipSlots[Game.ScreenSize.scene.menuScreen.slotIndex].getSelectedEquipment();
                                short price;
                                if (eq2 == null) {
                                    price = MenuScreen.roles[MenuScreen.roleIndex].equipments[Game.ScreenSize.scene.menuScreen.slotIndex].getSellPrice();
                                } else {
                                    price = eq2.getSellPrice();
                                }
                                String sellMsg = "出售该装备将获得银两" + price + "，是否出售？";
                                Game.ScreenSize.showMessage(sellMsg, (byte) 1, 6);
                            } else if (MenuScreen.detailLines[MenuScreen.detailSelected].equals("脱下")) {
                                Game.ScreenSize.scene.menuScreen.unequip();
                            }
                        }
                        // Every select in the popup closes it, whichever entry was chosen,
                        // including after switching to subMode 5.
                        MenuScreen.resetDetail();
                    } else if (key == KeyCodes.BACK) {
                        MenuScreen.resetDetail();
                    } else if (key == 1 || key == 6) {
                        // Inside the popup, up and down wrap over its entries. For example, with
                        // three entries, up from 0 gives 2.
                        MenuScreen.detailSelected = moveCursor(key, 3, MenuScreen.detailLines.length, MenuScreen.detailSelected);
                    }
                } else if (MenuScreen.subMode == 3) {
                    if (key == KeyCodes.SELECT || key == 8) {
                        // If a real piece is worn in the slot (equipId above 0), the list opens
                        // even when the bag has nothing for that slot. This lets the player take
                        // it off or look at it.
                        if (MenuScreen.roles[MenuScreen.roleIndex].equipments[Game.ScreenSize.scene.menuScreen.slotIndex] != null
                                && MenuScreen.roles[MenuScreen.roleIndex].equipments[Game.ScreenSize.scene.menuScreen.slotIndex].equipId > 0) {
                            MenuScreen.targetX = null;
                            MenuScreen.popupBox = null;
                            Game.ScreenSize.scene.menuScreen.refresh();
                            MenuScreen.subMode = 4;
                        } else {
                            Game.ScreenSize.scene.menuScreen.refresh();
                            // An empty slot with no fitting bag items shows a message and stays in
                            // subMode 3.
                            if (Game.ScreenSize.scene.menuScreen.equipSlots[Game.ScreenSize.scene.menuScreen.slotIndex].getItemCount() <= 0) {
                                // Equipment.ModelDt is indexed by slotIndex, and the slot cursor
                                // wraps over its length.
                                Game.ScreenSize.showMessage(new StringBuffer().append("包中无适用").append(Equipment.ModelDt[Game.ScreenSize.scene.menuScreen.slotIndex]).toString(), true);
                            } else {
                                MenuScreen.targetX = null;
                                MenuScreen.popupBox = null;
                                MenuScreen.subMode = 4;
                            }
                        }
                    } else if (key == KeyCodes.BACK) {
                        // slotIndex is reset only when the menu survives. After a full reset
                        // menuScreen is null, and touching its slotIndex would throw.
                        if (!tryExitState()) {
                            MenuScreen.screenMode = 1;
                            Game.ScreenSize.scene.menuScreen.slotIndex = 0;
                        }
                        MenuScreen.roleIndex = 0;
                        MenuScreen.resetDetail();
                        MenuScreen.targetX = null;
                        MenuScreen.popupBox = null;
                    } else if (key == 1 || key == 6) {
                        // The slot cursor wraps over Equipment.ModelDt.length. For example, with a
                        // length of 4, down from 3 gives 0.
                        Game.ScreenSize.scene.menuScreen.slotIndex = moveCursor(key, 3, Equipment.ModelDt.length, Game.ScreenSize.scene.menuScreen.slotIndex);
                    } else {
                        MenuScreen.roleIndex = moveCursor(key, 2, MenuScreen.roles.length, MenuScreen.roleIndex);
                        MenuScreen.targetX = null;
                        MenuScreen.popupBox = null;
                    }
                } else if (MenuScreen.subMode == 5) {
                    // subMode 5 shows equipment info. BACK returns to the list, and up and down
                    // scroll the info text through equipInfoList.
                    if (key == KeyCodes.BACK) {
                        MenuScreen.subMode = 4;
                        MenuScreen.targetX = null;
                        MenuScreen.popupBox = null;
                    } else if (key == 1 || key == 6) {
                        MenuScreen.equipInfoList.handleKey(key, true);
                    }
                } else if (MenuScreen.subMode == 4) {
                    // Select opens the popup only when the slot's bag list has items. Which array
                    // is built depends on whether a bag item is selected.
                    if (key == KeyCodes.SELECT || key == 8) {
                        if (Game.ScreenSize.scene.menuScreen.equipSlots[Game.ScreenSize.scene.menuScreen.slotIndex].getItemCount() > 0) {
                            Equipment eq3 = Game.ScreenSize.scene.menuScreen.equipSlots[Game.ScreenSize.scene.menuScreen.slotIndex].getSelectedEquipment();
                            if (eq3 == null) {
                                MenuScreen.detailLines = new String[]{"脱下", "信息", "出售"};
                            } else {
                                MenuScreen.detailLines = new String[]{"穿上", "信息", "出售"};
                            }
                        }
                    } else if (key == KeyCodes.BACK) {
                        MenuScreen.subMode = 3;
                        MenuScreen.targetX = null;
                        MenuScreen.popupBox = null;
                    } else if (key == 1 || key == 6) {
                        MenuScreen.targetX = null;
                        // Up and down go to the slot's list, which keeps its own cursor, and
                        // targetX is cleared so it is rebuilt.
                        Game.ScreenSize.scene.menuScreen.equipSlots[Game.ScreenSize.scene.menuScreen.slotIndex].handleKey(key, true);
                    } else if (key == 48) {
                        // Key 48 calls moveCursor with key 6 in mode 3, which always steps
                        // forward, so sortMode cycles through 0 to 6. For example, 6 becomes 0.
                        // Hero.sortKeys must have at least seven entries for the message below.
                        Game.ScreenSize.scene.menuScreen.sortMode = moveCursor(6, 3, 7, Game.ScreenSize.scene.menuScreen.sortMode);
                        Game.ScreenSize.scene.menuScreen.refresh();
                        MenuScreen.targetX = null;
                        Game.ScreenSize.showMessage(new StringBuffer().append("按“").append(Hero.sortKeys[Game.ScreenSize.scene.menuScreen.sortMode]).append("”排序完成").toString(), true);
                    } else {
                        // Any other key goes to the role cursor, which reacts only to 42 and 35.
                        // The list is refreshed for whichever role is current.
                        MenuScreen.roleIndex = moveCursor(key, 2, MenuScreen.roles.length, MenuScreen.roleIndex);
                        Game.ScreenSize.scene.menuScreen.refresh();
                        MenuScreen.targetX = null;
                        MenuScreen.popupBox = null;
                    }
                }
            }
            // === 背包 ===
            else if (MenuScreen.screenMode == 5) {
                handleBagKey(keys);
            }
            // === 属性加点 ===
            else if (MenuScreen.screenMode == 10) {
                int key = keys;
                // Select with no points assigned only shows a hint. applyPoints runs only when the
                // deltas sum to more than zero.
                if (keys == KeyCodes.SELECT || key == 8) {
                    if (MenuScreen.sumPoints() > 0)
                        Game.ScreenSize.scene.menuScreen.applyPoints();
                    else
                        Game.ScreenSize.showMessage("请按左右或4、6键加减修为点", (byte) 0, 0);
                } else if (key == KeyCodes.BACK) {
                    // BACK returns to the role list and drops both delta arrays, so unapplied
                    // points are lost.
                    MenuScreen.screenMode = 2;
                    MenuScreen.popupBox = null;
                    MenuScreen.pointChangesAlt = null;
                    MenuScreen.attrDeltas = null;
                } else if (key == 1 || key == 6) {
                    // The attribute cursor wraps over five rows, matching the five-entry
                    // attrDeltas array.
                    MenuScreen.pointIndex = moveCursor(key, 3, 5, MenuScreen.pointIndex);
                } else if (key == 2) {
                    // Both arrays are created on the first left or right press: five deltas and
                    // seven entries for pointChangesAlt.
                    if (MenuScreen.attrDeltas == null) {
                        MenuScreen.attrDeltas = new int[5];
                        MenuScreen.pointChangesAlt = new int[7];
                    }
                    // A delta never goes below zero. Pressing left at 0 does nothing, and the bar
                    // is not updated.
                    if (MenuScreen.attrDeltas[MenuScreen.pointIndex] > 0) {
                        MenuScreen.attrDeltas[MenuScreen.pointIndex]--;
                        MenuScreen.updatePointBar();
                    }
                } else if (key == 5) {
                    if (MenuScreen.attrDeltas == null) {
                        MenuScreen.attrDeltas = new int[5];
                        MenuScreen.pointChangesAlt = new int[7];
                    }
                    // Right adds a point only while the sum of deltas is below the role's
                    // stats[29]. For example, with stats[29] = 3 and deltas summing to 3, right is
                    // ignored.
                    if (MenuScreen.sumPoints() < MenuScreen.roles[MenuScreen.roleIndex].stats[29]) {
                        MenuScreen.attrDeltas[MenuScreen.pointIndex]++;
                        MenuScreen.updatePointBar();
                    }
                } else {
                    // Switching role discards the deltas, since they were counted against the
                    // previous role's stats[29].
                    MenuScreen.roleIndex = moveCursor(key, 2, MenuScreen.roles.length, MenuScreen.roleIndex);
                    MenuScreen.popupBox = null;
                    MenuScreen.pointChangesAlt = null;
                    MenuScreen.attrDeltas = null;
                }
            }
            // === 连击技能 ===
            else if (MenuScreen.screenMode == 11) {
                int key = keys;
                handleSkillKey(key);
            }
            // === 系统菜单 ===
            else if (MenuScreen.screenMode == 8) {
                int key = keys;
                // When helpList is null or empty, every key on the system page is ignored, in all
                // of its subModes.
                if (MenuScreen.helpList != null && MenuScreen.helpList.getItemCount() > 0) {
                    // subMode 12 is the root list. Each select is matched by the entry's displayed
                    // name.
                    if (MenuScreen.subMode == 12) {
                        if (key == KeyCodes.SELECT || key == 8) {
                            if (MenuScreen.helpList.getSelectedName().equals("购买银两")) {
                                // While lockedScene is set, each store and gift entry is refused
                                // with the same message.
                                if (GameScene.lockedScene) {
                                    Game.ScreenSize.showMessage("暂不能进入", true);
                                } else {
                                    // An existing extraScreen is reused, and only its gift data is
                                    // loaded again.
                                    if (Game.ScreenSize.scene.extraScreen == null)
                                        Game.ScreenSize.scene.extraScreen = new SilverStore();
                                    Game.ScreenSize.scene.extraScreen.loadGiftData();
                                }
                            } else if (MenuScreen.helpList.getSelectedName().equals("超值服务")) {
                                if (GameScene.lockedScene) {
                                    Game.ScreenSize.showMessage("暂不能进入", true);
                                } else {
                                    // A new ItemShop is built each time. It is loaded from a
                                    // config resource and shown by setting subState to 6.
                                    Game.ScreenSize.scene.shopScreen = new ItemShop();
                                    Game.ScreenSize.scene.shopScreen.title = "超值服务";
                                    Game.ScreenSize.scene.shopScreen.loadConfig("/data/smsmenu.txt");
                                    Game.ScreenSize.scene.subState = 6;
                                }
                            } else if (MenuScreen.helpList.getSelectedName().equals("随身商店") || MenuScreen.helpList.getSelectedName().equals("藏经阁")) {
                                if (GameScene.lockedScene) {
                                    Game.ScreenSize.showMessage("暂不能进入", true);
                                } else {
                                    Game.ScreenSize.scene.shopScreen = new ItemShop();
                                    Game.ScreenSize.scene.shopScreen.title = "藏经阁";
                                    Game.ScreenSize.scene.shopScreen.loadConfig("/data/buybymoney.txt");
                                    Game.ScreenSize.scene.subState = 6;
                                }
                            } else if (MenuScreen.helpList.getSelectedName().equals("礼包奖励")) {
                                if (GameScene.lockedScene) {
                                    Game.ScreenSize.showMessage("暂不能进入", true);
                                } else {
                                    Game.ScreenSize.scene.giftScreen = new GiftRewardScreen();
                                    Game.ScreenSize.scene.giftScreen.load();
                                }
                            } else if (MenuScreen.helpList.getSelectedName().equals("储存记录")) {
                                // Saving is refused while a return point is set. Loading clears
                                // that flag.
                                if (GameScene.hasReturnPoint) {
                                    Game.ScreenSize.showMessage("在家园中不能存档", (byte) 0, 0);
                                } else {
                                    // The cache is created lazily, only when caching is on and no
                                    // cache exists yet.
                                    if (GameData.useCache && GameData.cache == null)
                                        GameData.initCache();
                                    // Both the save and load pages open with the first slot
                                    // selected.
                                    Game.ScreenSize.scene.menuScreen.saveSlot = 0;
                                    MenuScreen.subMode = 15;
                                }
                            } else if (MenuScreen.helpList.getSelectedName().equals("读取记录")) {
                                if (GameData.useCache && GameData.cache == null)
                                    GameData.initCache();
                                Game.ScreenSize.scene.menuScreen.saveSlot = 0;
                                MenuScreen.subMode = 16;
                            } else if (MenuScreen.helpList.getSelectedName().equals("游戏设置")) {
                                MenuScreen.subMode = 13;
                            } else if (MenuScreen.helpList.getSelectedName().equals("游戏帮助")) {
                                Game.ScreenSize.scene.menuScreen.openHelp();
                                MenuScreen.subMode = 14;
                            } else if (MenuScreen.helpList.getSelectedName().equals("返回标题")) {
                                // The return-to-title prompt is only shown here. Nothing is reset
                                // at this point.
                                Game.ScreenSize.showMessage("确定返回到标题？", (byte) 1, 18);
                            } else if (MenuScreen.helpList.getSelectedName().equals("积分")) {
                                Game.ScreenSize.showMessage(new StringBuffer().append("当前积分：").append(GameData.getScore()).toString(), (byte) 0, 0);
                            }
                        } else if (key == 1 || key == 6) {
                            MenuScreen.helpList.handleKey(key, true);
                        } else if (key == KeyCodes.BACK) {
                            // helpList is dropped on BACK, so the system page must build it again
                            // before it can take keys.
                            MenuScreen.helpList = null;
                            if (awaitingConfirm) {
                                awaitingConfirm = false;
                                MenuScreen.subMode = 0;
                                resetState();
                            } else {
                                MenuScreen.screenMode = 1;
                            }
                        }
                    } else if (MenuScreen.subMode == 15 || MenuScreen.subMode == 16) {
                        // subMode 15 is the save page and 16 is the load page. They share the slot
                        // cursor and differ only on select.
                        if (key == KeyCodes.SELECT || key == 8) {
                            byte saveSlot = Game.ScreenSize.scene.menuScreen.saveSlot;
                            if (MenuScreen.subMode == 15) {
                                // Slot 0 can always be saved. Any higher slot needs
                                // ItemShop.showlaa set, and otherwise shows an offer frame.
                                if (!ItemShop.showlaa && saveSlot > 0) {
                                    Game.ScreenSize.scene.showFrame(ItemShop.ITEM_TABLE[20][0],
                                            "该存档为附加存档，是否开启全部附加存档？",
                                            2, 500, (byte) 1, (byte) 1);
                                } else if (Game.ScreenSize.scene.menuScreen.saveTask == null) {
                                    // A SaveTask is made only when none exists. The slot is set
                                    // before startSaving. From now on all keys are dropped until
                                    // the task is cleared.
                                    Game.ScreenSize.scene.menuScreen.saveTask = new SaveTask();
                                    if (Game.ScreenSize.scene.menuScreen.saveTask != null) {
                                        Game.ScreenSize.scene.menuScreen.saveTask.state = 1;
                                        Game.ScreenSize.scene.menuScreen.saveTask.savedIndex = saveSlot;
                                        Game.ScreenSize.scene.menuScreen.saveTask.startSaving();
                                    }
                                }
                            } else {
                                // Loading needs both the saveData array and an entry at this slot.
                                // A missing entry only shows a message.
                                if (GameData.saveData != null && GameData.saveData[saveSlot] != null) {
                                    // After the data is loaded, the game is continued from this
                                    // slot. hasReturnPoint is cleared, so saving is allowed again.
                                    GameData.loadSave();
                                    Main.instance.continueFlag = true;
                                    Main.instance.saveSlot = saveSlot;
                                    Main.instance.continueGame();
                                    GameScene.hasReturnPoint = false;
                                } else {
                                    Game.ScreenSize.showMessage("没有存档数据", true);
                                }
                            }
                        } else if (key == 1) {
                            // Up wraps over GameData.saveNames. For example, with three names, up
                            // from slot 0 gives 2.
                            if (Game.ScreenSize.scene.menuScreen.saveSlot > 0)
                                Game.ScreenSize.scene.menuScreen.saveSlot--;
                            else
                                Game.ScreenSize.scene.menuScreen.saveSlot = (byte) (GameData.saveNames.length - 1);
                        } else if (key == 6) {
                            // Down from the last slot returns to 0.
                            if (Game.ScreenSize.scene.menuScreen.saveSlot < GameData.saveNames.length - 1)
                                Game.ScreenSize.scene.menuScreen.saveSlot++;
                            else
                                Game.ScreenSize.scene.menuScreen.saveSlot = 0;
                        } else if (key == KeyCodes.BACK && Game.ScreenSize.scene.menuScreen.saveTask == null) {
                            // BACK leaves the slot page only while no SaveTask exists.
                            MenuScreen.subMode = 12;
                        }
                    } else if (MenuScreen.subMode == 14) {
                        // On the help list, select opens the entry (subMode 17), and BACK rebuilds
                        // the root list from infoLines before returning to it.
                        if (key == 8 || key == KeyCodes.SELECT) {
                            MenuScreen.subMode = 17;
                        } else if (key == KeyCodes.BACK) {
                            MenuScreen.showMenuList(Game.ScreenSize.scene.menuScreen.infoLines, true, true);
                            MenuScreen.subMode = 12;
                        } else if (key == 1 || key == 6) {
                            MenuScreen.helpList.handleKey(key, true);
                        }
                    } else if (MenuScreen.subMode == 17) {
                        // In subMode 17, infoHandler is dropped on BACK. Until then it gets every
                        // other key, when it is set.
                        if (key == KeyCodes.BACK) {
                            MenuScreen.subMode = 14;
                            Game.ScreenSize.scene.menuScreen.infoHandler = null;
                        } else if (Game.ScreenSize.scene.menuScreen.infoHandler != null) {
                            Game.ScreenSize.scene.menuScreen.infoHandler.handleKey(key);
                        }
                    } else if (MenuScreen.subMode == 13) {
                        // On the settings page, every key except BACK goes to adjustVolume. BACK
                        // drops both volume arrays.
                        if (key == KeyCodes.BACK) {
                            MenuScreen.subMode = 12;
                            MainMenu.volumeLevels = null;
                            MainMenu.volumeTargets = null;
                        } else {
                            MainMenu.adjustVolume(key);
                        }
                    }
                }
            }
            // === 任务查询 ===
            else if (MenuScreen.screenMode == 7) {
                int key = keys;
                // Both task pages share handleTaskKey. The second argument sets how many pages
                // left and right cycle through.
                handleTaskKey(key, 0);
            } else if (MenuScreen.screenMode == 9) {
                int key = keys;
                handleTaskKey(key, 1);
            }
            // === 角色条目浏览 ===
            else if (MenuScreen.screenMode == 6) {
                int key = keys;
                MenuRenderer.resetScrollState();
                // The entry browser exits like the other role pages. It resets the role, entry and
                // targetX whatever tryExitState decides.
                if (key == KeyCodes.BACK) {
                    if (!tryExitState())
                        MenuScreen.screenMode = 1;
                    MenuScreen.roleIndex = 0;
                    MenuScreen.targetX = null;
                    MenuScreen.entryIndex = 0;
                } else if (key != 42 && key != 35) {
                    // Keys other than BACK, 42 and 35 go to moveCursor mode 1, so only left and
                    // right move the entry cursor. The entry is refreshed after any such key.
                    MenuScreen.entryIndex = moveCursor(key, 1, MenuScreen.roles[MenuScreen.roleIndex].entries.length, MenuScreen.entryIndex);
                    MenuScreen.targetX = null;
                    Game.ScreenSize.scene.menuScreen.refreshEntry();
                } else {
                    // Switching role sends the entry cursor back to 0 before the refresh.
                    MenuScreen.roleIndex = moveCursor(key, 2, MenuScreen.roles.length, MenuScreen.roleIndex);
                    MenuScreen.targetX = null;
                    MenuScreen.entryIndex = 0;
                    Game.ScreenSize.scene.menuScreen.refreshEntry();
                }
            }

            // 脚本运行时任意键终止
            if (Game.ScreenSize.scene.scriptRunner.running && !Game.ScreenSize.scriptLocked) {
                // Only a key that passed the script filter above gets here. Unless scriptLocked is
                // set, it ends the script's wait and the runner jumps to 3.
                Game.ScreenSize.scene.scriptRunner.running = false;
                MenuScreen.popupBox = null;
                Game.ScreenSize.scene.scriptRunner.jump(3);
            }
        } catch (Exception ex) {
            // Exceptions are printed and the key is dropped. Any state already changed by the
            // branch stays changed.
            ex.printStackTrace();
        }
    }

    /**
     * 重置菜单状态，返回标题
     */
    private static boolean resetState() {
        // Tears down the whole menu and hands control back to the scene. It is called from BACK on
        // the home page, the system root when awaitingConfirm is set, and tryExitState.
        MenuScreen.subMode = 0;
        for (byte i = 0; MenuScreen.roles != null && i < MenuScreen.roles.length; i++) {
            MenuScreen.roles[i].pendingAction = null;
            if (MenuScreen.roles[i].lockState != 1)
                MenuScreen.roles[i].selected = false;
        }
        // roles is dropped only after the loop, because the loop needs it to clear each role.
        MenuScreen.roles = null;
        MenuScreen.roleIndex = 0;
        MenuScreen.selectedListIndex = 0;
        MenuScreen.resetDetail();
        MenuScreen.helpList = null;
        MenuScreen.popupBox = null;
        // Nulling menuScreen is what ends menu input. The next handleKey call takes the no-menu
        // guard and sets subState to 0.
        Game.ScreenSize.scene.menuScreen = null;
        Game.ScreenSize.scene.updateSpriteStates();
        Game.ScreenSize.scene.fadeIn();

        // Menu images are released only when GameConfig.noCache is set, after which image group 0
        // is loaded.
        if (GameConfig.noCache) {
            MenuRenderer.releaseNumberImages();
            MenuScreen.releaseImages();
            ImageLoader.loadGroup(0);
        }
        // The result is always true.
        return true;
    }

    /**
     * 处理背包按键
     * @param key 按键码
     */
    private static void handleBagKey(int key) {
        // Bag page. A popup opened by select takes keys first, and every select or BACK in it
        // closes it.
        MenuRenderer.resetScrollState();
        // The popup branch reads detailLines and detailSelected. The list branch below switches
        // between subModes 6 to 11.
        if (MenuScreen.detailLines != null) {
            // Each select, whatever the entry, falls through to resetDetail and closes the popup.
            if (key == KeyCodes.SELECT || key == 8) {
                // 详情中选择项
                if (MenuScreen.subMode == 7) {
                    // Equipment popup: nothing happens unless equipBag exists and has a selected
                    // piece.
                    Equipment selectedEquip;
                    if (Game.ScreenSize.scene.menuScreen.equipBag != null && (selectedEquip = Game.ScreenSize.scene.menuScreen.equipBag.getSelectedEquipment()) != null) {
                        if (MenuScreen.detailLines[MenuScreen.detailSelected].equals("装备")) {
                            // Equipping opens the target picker (subMode 10) with one target,
                            // starting at the last target role.
                            Game.ScreenSize.scene.menuScreen.targetRoles = new byte[]{MenuScreen.lastTargetRole};
                            MenuScreen.selectedListIndex = 0;
                            // The slot is taken from the piece's level minus one. For example, a
                            // level 1 piece goes to slot 0.
                            Game.ScreenSize.scene.menuScreen.slotIndex = (byte) (selectedEquip.getLevel() - 1);
                            MenuScreen.targetX = null;
                            MenuScreen.popupBox = null;
                            MenuScreen.subMode = 10;
                        } else if (MenuScreen.detailLines[MenuScreen.detailSelected].equals("出售")) {
                            short salePrice = selectedEquip.getSellPrice();
                            String sellMsg = "出售该装备将获得银两" + salePrice + "，是否出售？";
                            Game.ScreenSize.showMessage(sellMsg, (byte) 1, 3);
                        }
                    }
                } else if (MenuScreen.subMode == 8) {
                    if (MenuScreen.detailLines[MenuScreen.detailSelected].equals("使用")) {
                        // findIndex gives a negative value for an unknown id, and then use does
                        // nothing but close the popup.
                        int itemIdx = Inventory.findIndex(Game.ScreenSize.scene.menuScreen.itemBag.getSelectedGoods().itemId);
                        if (itemIdx >= 0) {
                            byte type = Inventory.categories[itemIdx];
                            if (type == 1) {
                                if (Inventory.getSubtype(Game.ScreenSize.scene.menuScreen.itemBag.getSelectedGoods().itemId) == 1) {
                                    Game.ScreenSize.scene.menuScreen.targetRoles = new byte[]{MenuScreen.lastTargetRole};
                                } else {
                                    // Kind 1 items with a subtype other than 1 target every role
                                    // at once, filled as 0, 1, … up to roles.length − 1. For kind
                                    // 5, targetRoles is left as it was.
                                    Game.ScreenSize.scene.menuScreen.targetRoles = new byte[MenuScreen.roles.length];
                                    for (int i = 0; i < Game.ScreenSize.scene.menuScreen.targetRoles.length; i++)
                                        Game.ScreenSize.scene.menuScreen.targetRoles[i] = (byte) i;
                                }
                            } else if (type == 2) {
                                Game.ScreenSize.scene.menuScreen.targetRoles = new byte[]{MenuScreen.lastTargetRole};
                            }
                            // The picker opens in subMode 11 with its list cursor at 0.
                            MenuScreen.selectedListIndex = 0;
                            MenuScreen.popupBox = null;
                            MenuScreen.subMode = 11;
                        }
                    } else if (MenuScreen.detailLines[MenuScreen.detailSelected].equals("出售")) {
                        short usingId = Game.ScreenSize.scene.menuScreen.itemBag.getSelectedGoods().itemId;
                        int itemIdx2 = Inventory.findIndex(usingId);
                        if (itemIdx2 >= 0) {
                            // The offered price is count times unit price in int arithmetic. For
                            // example, 3 × 20 gives 60. A count of 0 or less shows no prompt.
                            short count = (short) Game.ScreenSize.scene.menuScreen.itemBag.getSelectedGoods().count;
                            if (count > 0) {
                                short unitPrice = Game.ScreenSize.scene.menuScreen.itemBag.getSelectedGoods().getSellPrice();
                                String sellMsg2 = "出售该道具获取银两" + (count * unitPrice) + "，是否出售？";
                                Game.ScreenSize.showMessage(sellMsg2, (byte) 1, 3);
                            }
                        }
                    }
                }
                // The popup is closed after any select, including a prompt that is still waiting
                // for an answer.
                MenuScreen.resetDetail();
            } else if (key == KeyCodes.BACK) {
                MenuScreen.resetDetail();
            } else if (key == 1 || key == 6) {
                // Up and down wrap over the popup's two or three entries.
                MenuScreen.detailSelected = moveCursor(key, 3, MenuScreen.detailLines.length, MenuScreen.detailSelected);
            }
        } else {
            // subMode 6 is the tab row, and select opens the list of the current tab. Each list
            // turns wrapCursor on while open and off again on BACK.
            if (MenuScreen.subMode == 6) {
                if (key == KeyCodes.SELECT || key == 8) {
                    MenuScreen.targetX = null;
                    MenuScreen.popupBox = null;
                    // Tab 0 is items (subMode 8), 1 is equipment (7) and 2 is task items (9). An
                    // empty list shows a message and stays on the tabs.
                    if (Game.ScreenSize.scene.menuScreen.bagTab == 0) {
                        if (Game.ScreenSize.scene.menuScreen.itemBag.getItemCount() > 0) {
                            Game.ScreenSize.scene.menuScreen.itemBag.wrapCursor = true;
                            MenuScreen.subMode = 8;
                        } else {
                            Game.ScreenSize.showMessage("包中无道具", true);
                        }
                    } else if (Game.ScreenSize.scene.menuScreen.bagTab == 1) {
                        if (Game.ScreenSize.scene.menuScreen.equipBag.getItemCount() > 0) {
                            Game.ScreenSize.scene.menuScreen.equipBag.wrapCursor = true;
                            MenuScreen.subMode = 7;
                        } else {
                            Game.ScreenSize.showMessage("包中无装备", true);
                        }
                    } else if (Game.ScreenSize.scene.menuScreen.bagTab == 2) {
                        if (Game.ScreenSize.scene.menuScreen.taskItemBag.getItemCount() > 0) {
                            Game.ScreenSize.scene.menuScreen.taskItemBag.wrapCursor = true;
                            MenuScreen.subMode = 9;
                        } else {
                            Game.ScreenSize.showMessage("包中无道具", true);
                        }
                    }
                } else if (key == KeyCodes.BACK) {
                    // The bag lists are dropped only when the menu survives, because after a full
                    // reset menuScreen is null.
                    if (!tryExitState()) {
                        MenuScreen.screenMode = 1;
                        Game.ScreenSize.scene.menuScreen.itemBag = null;
                        Game.ScreenSize.scene.menuScreen.equipBag = null;
                        Game.ScreenSize.scene.menuScreen.bagTab = 0;
                    }
                    MenuScreen.targetX = null;
                    MenuScreen.resetDetail();
                } else {
                    // moveCursor mode 1 cycles the tabs with left and right over tabNames.length.
                    Game.ScreenSize.scene.menuScreen.bagTab = moveCursor(key, 1, Game.ScreenSize.scene.menuScreen.tabNames.length, Game.ScreenSize.scene.menuScreen.bagTab);
                }
                // Returning here skips the targetX and popupBox clearing at the end of the method.
                return;
            } else if (MenuScreen.subMode == 7) {
                if (key == KeyCodes.SELECT || key == 8) {
                    Equipment topItem;
                    // The equipment popup has two entries and opens only with a selected piece,
                    // always starting on the first.
                    if (Game.ScreenSize.scene.menuScreen.equipBag != null && Game.ScreenSize.scene.menuScreen.equipBag.getItemCount() > 0 && (topItem = Game.ScreenSize.scene.menuScreen.equipBag.getSelectedEquipment()) != null) {
                        MenuScreen.detailLines = new String[]{"装备", "出售"};
                        MenuScreen.detailSelected = 0;
                    }
                    return;
                } else if (key == KeyCodes.BACK) {
                    MenuScreen.resetDetail();
                    // BACK returns to the tab row and then falls through to the shared clearing at
                    // the end.
                    Game.ScreenSize.scene.menuScreen.equipBag.wrapCursor = false;
                    MenuScreen.subMode = 6;
                } else {
                    Game.ScreenSize.scene.menuScreen.equipBag.handleKey(key, true);
                    MenuScreen.targetX = null;
                    return;
                }
            } else if (MenuScreen.subMode == 8) {
                if (key == KeyCodes.SELECT || key == 8) {
                    if (Game.ScreenSize.scene.menuScreen.itemBag != null && Game.ScreenSize.scene.menuScreen.itemBag.getItemCount() > 0) {
                        int idx = Inventory.findIndex(Game.ScreenSize.scene.menuScreen.itemBag.getSelectedGoods().itemId);
                        if (idx >= 0) {
                            byte kind = Inventory.categories[idx];
                            // The item popup depends on the category: kinds 1, 2 and 5 get use and
                            // sell, and kinds 3 and 6 get sell only. Any other kind leaves
                            // detailLines null, so no popup opens.
                            if (kind == 1 || kind == 2 || kind == 5) {
                                MenuScreen.detailLines = new String[]{"使用", "出售"};
                            } else if (kind == 3 || kind == 6) {
                                MenuScreen.detailLines = new String[]{"出售"};
                            }
                        }
                    }
                    // detailSelected is reset even when no popup was built.
                    MenuScreen.detailSelected = 0;
                    return;
                } else if (key == KeyCodes.BACK) {
                    MenuScreen.resetDetail();
                    Game.ScreenSize.scene.menuScreen.itemBag.wrapCursor = false;
                    MenuScreen.subMode = 6;
                } else {
                    Game.ScreenSize.scene.menuScreen.itemBag.handleKey(key, true);
                    MenuScreen.targetX = null;
                    return;
                }
            } else if (MenuScreen.subMode == 9) {
                if (key == KeyCodes.SELECT || key == 8) {
                    // For task items, select only resets detailSelected. detailLines stays null,
                    // so no popup opens.
                    MenuScreen.detailSelected = 0;
                    return;
                } else if (key == KeyCodes.BACK) {
                    MenuScreen.resetDetail();
                    Game.ScreenSize.scene.menuScreen.taskItemBag.wrapCursor = false;
                    MenuScreen.subMode = 6;
                } else {
                    Game.ScreenSize.scene.menuScreen.taskItemBag.handleKey(key, true);
                    MenuScreen.targetX = null;
                    return;
                }
            } else {
                // Any other subMode ignores the key, and nothing is cleared.
                if (MenuScreen.subMode != 11 && MenuScreen.subMode != 10) {
                    return;
                }
                if (key == KeyCodes.SELECT || key == 8) {
                    if (MenuScreen.subMode == 11) {
                        // getTargets may give null, and then select does nothing.
                        Hero[] targets = Game.ScreenSize.scene.menuScreen.getTargets();
                        if (targets != null) {
                            short usingId = Game.ScreenSize.scene.menuScreen.itemBag.getSelectedGoods().itemId;
                            String err;
                            // useItem returns null when the item can be used. Anything else is a
                            // refusal, and an empty refusal is silent. On refusal the picker stays
                            // open.
                            if ((err = GameData.useItem(targets, usingId)) != null) {
                                if (!err.equals(""))
                                    Game.ScreenSize.showMessage(err, (byte) 0, 0);
                                return;
                            }
                            // The item is applied, the use is finished, and then the picker is
                            // closed, in that order.
                            GameData.applyItem(targets, usingId);
                            Game.ScreenSize.scene.menuScreen.finishItemUse();
                            Game.ScreenSize.scene.menuScreen.closeTargetPicker();
                        }
                        return;
                    } else if (MenuScreen.subMode == 10) {
                        Equipment eq;
                        short fit;
                        int fitHero;
                        // A piece for one role (id above 0) other than the target role, when that
                        // id maps to a hero, is refused with that hero's name.
                        if (Game.ScreenSize.scene.menuScreen.equipBag != null
                                && (eq = Game.ScreenSize.scene.menuScreen.equipBag.getSelectedEquipment()) != null
                                && (fit = eq.getRoleId()) > 0
                                && fit != MenuScreen.roles[Game.ScreenSize.scene.menuScreen.targetRoles[0]].id
                                && (fitHero = GameData.findRole(fit)) >= 0) {
                            Game.ScreenSize.showMessage(new StringBuffer().append("该装备仅适用于：").append(GameData.roleNames[fitHero]).toString(), (byte) 0, 0);
                            return;
                        }
                        if (Game.ScreenSize.scene.menuScreen.tryEquip()) {
                        }
                        Game.ScreenSize.scene.menuScreen.finishEquip();
                        Game.ScreenSize.scene.menuScreen.closeTargetPicker();
                        return;
                    }
                    return;
                } else if (key == KeyCodes.BACK) {
                    Game.ScreenSize.scene.menuScreen.closeTargetPicker();
                    return;
                } else if (Game.ScreenSize.scene.menuScreen.targetRoles != null && Game.ScreenSize.scene.menuScreen.targetRoles.length == 1) {
                    // A single target is moved with keys 42 and 35 through targetRoles[0]. An
                    // all-roles target moves only the highlight index.
                    Game.ScreenSize.scene.menuScreen.targetRoles[0] = moveCursor(key, 2, MenuScreen.roles.length, Game.ScreenSize.scene.menuScreen.targetRoles[0]);
                } else {
                    MenuScreen.selectedListIndex = moveCursor(key, 2, MenuScreen.roles.length, MenuScreen.selectedListIndex);
                }
            }
            // Reached after BACK from a list or after moving the target cursor.
            MenuScreen.targetX = null;
            MenuScreen.popupBox = null;
        }
    }

    /**
     * 处理任务查询按键
     * @param key 按键码
     * @param mode 模式（0或1，决定可切换的页数）
     */
    private static void handleTaskKey(int key, int mode) {
        // subMode 23 is the task list. Any other subMode is the detail view, where BACK returns to
        // the list and up and down scroll targetX.
        if (MenuScreen.subMode == 23) {
            if (key == KeyCodes.SELECT || key == 8) {
                if (Game.ScreenSize.scene.menuScreen.taskMenu != null) {
                    MenuScreen.subMode = 24;
                } else {
                    Game.ScreenSize.showMessage("无任务", true);
                }
            } else if (key == KeyCodes.BACK) {
                if (!tryExitState())
                    MenuScreen.screenMode = 1;
                MenuScreen.targetX = null;
            } else if (key == 1 || key == 6) {
                if (Game.ScreenSize.scene.menuScreen.taskMenu != null)
                    Game.ScreenSize.scene.menuScreen.taskMenu.handleKey(key, true);
                MenuScreen.targetX = null;
            } else {
                // Left and right change the page and rebuild the list: three pages in mode 1 and
                // two in mode 0. For example, in mode 0, left from page 0 gives page 1.
                if (mode == 1) {
                    MenuScreen.submenuIndex = moveCursor(key, 1, 3, MenuScreen.submenuIndex);
                    Game.ScreenSize.scene.menuScreen.buildTaskList(1);
                } else {
                    MenuScreen.submenuIndex = moveCursor(key, 1, 2, MenuScreen.submenuIndex);
                    Game.ScreenSize.scene.menuScreen.buildTaskList(0);
                }
                MenuScreen.targetX = null;
            }
        } else if (key == KeyCodes.BACK) {
            // The detail view has no other exit. Select and the remaining keys are ignored in it.
            MenuScreen.subMode = 23;
        } else if (key == 1 || key == 6) {
            MenuScreen.targetX.handleKey(key);
        }
    }

    /**
     * 处理连技招式设置按键
     * @param key 按键码
     */
    private static void handleSkillKey(int key) {
        MenuRenderer.resetScrollState();
        // subMode 20 shows the combos and their slots. subMode 21 picks a learned skill for the
        // slot under comboStep.
        if (MenuScreen.subMode == 20) {
            if (key == KeyCodes.SELECT || key == 8) {
                // The learned-skill list is built before it is checked, so an empty result stays
                // in subMode 20 with a message.
                Game.ScreenSize.scene.menuScreen.buildSkillList();
                if (Game.ScreenSize.scene.menuScreen.learnedSkills.getItemCount() > 0) {
                    MenuScreen.subMode = 21;
                    MenuScreen.targetX = null;
                    Game.ScreenSize.scene.menuScreen.skillPending = true;
                } else {
                    Game.ScreenSize.showMessage("未习得技能", (byte) 0, 0);
                }
            } else if (key == KeyCodes.BACK) {
                // A combo with only some slots filled blocks leaving the page, switching role and
                // switching combo, so it cannot be left half set.
                if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].isPartial()) {
                    Game.ScreenSize.showMessage("请将该连技招式设置完", (byte) 0, 0);
                    return;
                }
                // Same exit as the upgrade page: pending actions are cleared and every role with
                // lockState other than 1 is deselected.
                for (byte i = 0; MenuScreen.roles != null && i < MenuScreen.roles.length; i++) {
                    MenuScreen.roles[i].pendingAction = null;
                    if (MenuScreen.roles[i].lockState != 1)
                        MenuScreen.roles[i].selected = false;
                }
                if (!tryExitState())
                    MenuScreen.screenMode = 1;
                MenuScreen.roleIndex = 0;
                MenuScreen.targetX = null;
                MenuScreen.comboIndex = 0;
                MenuScreen.comboStep = 0;
            } else if (key == 42 || key == 35) {
                if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].isPartial()) {
                    Game.ScreenSize.showMessage("请将该连技招式设置完", (byte) 0, 0);
                    return;
                }
                // Keys 42 and 35 switch role. The combo and slot cursors go back to 0 for the new
                // role.
                MenuScreen.roleIndex = moveCursor(key, 2, MenuScreen.roles.length, MenuScreen.roleIndex);
                MenuScreen.targetX = null;
                MenuScreen.comboIndex = 0;
                MenuScreen.comboStep = 0;
                Game.ScreenSize.scene.menuScreen.selectHero(MenuScreen.roles[MenuScreen.roleIndex]);
            } else if (key == 2 || key == 5) {
                if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].isPartial()) {
                    Game.ScreenSize.showMessage("请将该连技招式设置完", (byte) 0, 0);
                    return;
                }
                // Left and right wrap over the role's combos, and the slot cursor goes back to 0.
                MenuScreen.comboIndex = moveCursor(key, 1, MenuScreen.roles[MenuScreen.roleIndex].comboSkills.length, MenuScreen.comboIndex);
                MenuScreen.targetX = null;
                MenuScreen.comboStep = 0;
                Game.ScreenSize.scene.menuScreen.selectHero(MenuScreen.roles[MenuScreen.roleIndex]);
            } else if (key == 48) {
                // Key 0 acts only on a full combo, as its prompt tells the player.
                if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].isFulfilled()) {
                    Game.ScreenSize.scene.menuScreen.confirmSkill();
                }
            } else {
                // Up and down wrap the slot cursor over the combo's tier. For example, with tier
                // 3, up from 0 gives 2.
                MenuScreen.comboStep = moveCursor(key, 3, MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].tier, MenuScreen.comboStep);
            }
        } else if (MenuScreen.subMode == 21) {
            if (key == KeyCodes.SELECT || key == 8) {
                // requiredIds is created on the first pick, with one entry per tier. A 0 entry is
                // an empty slot.
                if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds == null)
                    MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds = new byte[MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].tier];
                byte existingSkillId = 0;
                // The list's selected value is narrowed to a byte skill id.
                byte selectedId = (byte) Game.ScreenSize.scene.menuScreen.learnedSkills.getSelectedValue();
                if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds != null)
                    existingSkillId = MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds[MenuScreen.comboStep];
                boolean shouldSet = false;
                // A locked combo takes the pick at once. When that fills the last slot, the combo
                // is unlocked and the renaming prompt replaces the next-slot search.
                if (!MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].unlocked) {
                    MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds[MenuScreen.comboStep] = selectedId;
                    shouldSet = true;
                    if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].isFulfilled()) {
                        shouldSet = false;
                        MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].unlocked = true;
                        Game.ScreenSize.scene.menuScreen.selectHero(MenuScreen.roles[MenuScreen.roleIndex]);
                        Game.ScreenSize.showMessage("连技招式设置完成，是否现在就修改连技名称？（之后也可按0键或点击0标识区域修改）", (byte) 1, 19);
                    }
                } else if (existingSkillId > 0 && existingSkillId != selectedId) {
                    // On an unlocked combo, changing a filled slot to a different skill is not
                    // done here when rate is above 0. Only a confirming prompt is shown.
                    if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].rate > 0) {
                        String confirmMsg = "新设置的招式与原来的不一样将会使该连技的熟练度清0，是否确定修改连技招式？（建议不修改）";
                        Game.ScreenSize.showMessage(confirmMsg, (byte) 1, 20);
                    } else {
                        MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds[MenuScreen.comboStep] = selectedId;
                        shouldSet = true;
                        if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].isFulfilled())
                            Game.ScreenSize.scene.menuScreen.selectHero(MenuScreen.roles[MenuScreen.roleIndex]);
                    }
                } else {
                    MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds[MenuScreen.comboStep] = selectedId;
                    shouldSet = true;
                    if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].isFulfilled())
                        Game.ScreenSize.scene.menuScreen.selectHero(MenuScreen.roles[MenuScreen.roleIndex]);
                }
                // After a pick, the cursor jumps to the first empty slot and prompts for it. For
                // example, ids [4, 0, 0] put comboStep at 1. With no empty slot, the cursor stays
                // where it was.
                if (shouldSet && MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds != null) {
                    for (byte i2 = 0; i2 < MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds.length; i2++) {
                        if (MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds[i2] == 0) {
                            MenuScreen.comboStep = i2;
                            Game.ScreenSize.showMessage("设置下一招", true);
                            break;
                        }
                    }
                }
                // Every select returns to subMode 20, including when only a prompt was raised.
                Game.ScreenSize.scene.menuScreen.skillPending = false;
                MenuScreen.subMode = 20;
                MenuScreen.targetX = null;
            } else if (key == KeyCodes.BACK) {
                MenuScreen.subMode = 20;
                Game.ScreenSize.scene.menuScreen.skillPending = false;
                MenuScreen.targetX = null;
            } else {
                Game.ScreenSize.scene.menuScreen.learnedSkills.handleKey(key, true);
                MenuScreen.targetX = null;
            }
        }
    }

    /**
     * 光标移动封装
     * @param key 按键码
     * @param mode 模式
     * @param count 最大可循环数
     * @param current 当前所在的下标
     * @return 返回当前下标
     */
    public static byte moveCursor(int key, int mode, int count, byte current) {
        // Mode 1 uses left and right (2 and 5), mode 2 uses 42 and 35, and mode 3 uses up and down
        // (1 and 6). A key that does not belong to the mode returns current unchanged.
        if (key == 2 && mode == 1 ||
            key == 42 && mode == 2 ||
            key == 1 && mode == 3) {
            current--;
            // Stepping back from 0 wraps to the last index. For example, with count 4, 0 becomes
            // 3.
            if (current < 0) current = (byte) (count - 1);
        } else if (key == 5 && mode == 1 ||
            key == 35 && mode == 2 ||
            key == 6 && mode == 3) {
            current++;
            // Stepping past the last index wraps to 0. For example, with count 4, 3 becomes 0. The
            // value is a byte, so count must fit in a byte.
            if (current > count - 1) current = 0;
        }
        return current;
    }


    /**
     * 尝试退出当前状态
     */
    private static boolean tryExitState() {
        // Exits fully only when confirmed is set or the script waits to resume. Otherwise it
        // returns false and the caller goes back to the menu home itself.
        if (confirmed || Game.ScreenSize.scene.scriptRunner.waitingResume) {
            resetState();
            confirmed = false;
            // When the script was waiting, its flag is cleared and it jumps to 0 after the menu is
            // torn down.
            if (Game.ScreenSize.scene.scriptRunner.waitingResume) {
                Game.ScreenSize.scene.scriptRunner.waitingResume = false;
                Game.ScreenSize.scene.scriptRunner.jump(0);
            }
            // True tells the caller that menuScreen is now null, so it must not touch menuScreen
            // fields.
            return true;
        }
        return false;
    }
}
