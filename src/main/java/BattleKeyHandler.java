/**
 * Routes battle-screen key codes by GameState.phase and GameState.subPhase; every path reads
 * Game.ScreenSize.scene.subScreen, so nothing runs until a sub-screen exists.
 */
public final class BattleKeyHandler
{
    /**
     * Handles one key press on the battle screen, and only while subScreen.mode is 1; in any other
     * mode the key is dropped. A running script first decides whether the key gets through. Then
     * the key goes to one group by GameState.phase: phase 2 for command menus, split by subPhase;
     * phases 5 and 6 for the end-of-battle report; phase 10 for the loot list. GameState.phase = 1
     * marks the hero's turn as committed. The cheat check after phase 2 returns early on that
     * value.
     */
    public static void handleKey(final int type) {
        // This early return protects every later read of subScreen, including those in the private
        // handlers, which are only reached from here.
        if (Game.ScreenSize.scene.subScreen == null) {
            return;
        }
        // block is a scratch int. The flee branch uses it for the hero power sum and average, and
        // the artifact branch for the rage cost. No other code reads it.
        int block = 0;
        if (Game.ScreenSize.scene.subScreen.mode == 1) {
            // a running script waits for one specific key; any other key repeats its hint
            int pendingKey_key = 0;
            // With no script running, the key goes straight to normal battle handling.
            if (Game.ScreenSize.scene.scriptRunner.running) {
                // Each command string accepts only its own keys. The first takes SELECT or 8, the
                // second BACK, and the last four take codes 1, 6, 2 and 5 in turn. An unknown
                // command leaves pendingKey_key at 0, so every key only repeats the hint.
                if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("左软键")) {
                    // SELECT and code 8 are treated as the same confirm key throughout this class.
                    if (type == KeyCodes.SELECT || type == 8) {
                        pendingKey_key = 1;
                    }
                }else if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("右软键")) {
                    if (type == KeyCodes.BACK) {
                        pendingKey_key = 1;
                    }
                }else if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("上")) {
                	if (type == 1) {
                        pendingKey_key = 1;
                    }
                }else if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("下")) {
                	if (type == 6) {
                        pendingKey_key = 1;
                    }
                }else if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("左")) {
                	if (type == 2) {
                        pendingKey_key = 1;
                    }
                }else if (Game.ScreenSize.scene.scriptRunner.currentCommand.equals("右")) {
                	if (type == 5) {
                        pendingKey_key = 1;
                    }
                }
                // A matching key ends the script's wait and clears MenuScreen.popupBox. There is
                // no return here, so the same key also goes on to the battle handling below in
                // this call.
                if(pendingKey_key == 1)
                {
                	Game.ScreenSize.scene.scriptRunner.running = false;
                	MenuScreen.popupBox = null;
                }
                else
                {
                	// The key is used up here: it repeats the script's message and nothing in the
                	// battle changes.
                	Game.ScreenSize.showMessage(Game.ScreenSize.scene.scriptRunner.message, true);
                	return;
                }
            }
            // Key 57 turns auto battle off when it is on. In phase 2 with subPhase 0, the branch
            // for 57 further down sets autoBattle back to true in the same call and restarts it.
            if (type == 57 && Game.ScreenSize.scene.subScreen.autoBattle) {
                Game.ScreenSize.scene.subScreen.autoBattle = false;
            }
            // Runs for every key that reaches battle handling, whatever the phase.
            MenuRenderer.resetScrollState();
            // Phase 2 is the player's command input. The battleMenu label lets any branch stop
            // early with break and still reach the cheat check after the block.
            if (GameState.phase == 2) {
                // leaving this block still runs the cheat check below
                battleMenu:
                {
                // subPhase 0 is the top command menu. A confirm acts on GameState.menuAction, and
                // the direction codes turn the player actor.
                if (GameState.subPhase == 0) {
                    if (type == KeyCodes.SELECT || type == 8) {
                        // With no current hero, a confirm does nothing, and subMode is not updated
                        // either.
                        if (Game.ScreenSize.scene.subScreen.hero != null) {
                            // menuAction 1 opens the skill list and reopens the tab this hero used
                            // last.
                            if (GameState.menuAction == 1) {
                                GameState.skillTab = Game.ScreenSize.scene.subScreen.hero.savedSelection;
                                // cheatAll always starts on tab 0.
                                if (Game.ScreenSize.scene.scriptRunner.cheatAll) {
                                    GameState.skillTab = 0;
                                }
                                // Scans comboSkills for any unlocked entry. A null array counts as
                                // none, and the scan stops at the first unlocked one.
                                boolean bool = false;
                                byte b = 0;
                                while (Game.ScreenSize.scene.subScreen.hero.comboSkills != null && b < Game.ScreenSize.scene.subScreen.hero.comboSkills.length) {
                                    if (Game.ScreenSize.scene.subScreen.hero.comboSkills[b].unlocked) {
                                        bool = true;
                                        break;
                                    }
                                    b += 1;
                                }
                                // With nothing unlocked, any saved tab is dropped and tab 0 is
                                // used.
                                if (!bool) {
                                    GameState.skillTab = 0;
                                }
                                // Setting subPhase 1 sends the next key to the skill-list branch
                                // below.
                                Game.ScreenSize.scene.subScreen.showSkillList();
                                GameState.subPhase = 1;
                            }else if (GameState.menuAction == 6) {
                                Game.ScreenSize.scene.subScreen.showItemList();
                                GameState.subPhase = 3;
                            }else if (GameState.menuAction == 3) {
                                boolean bool = false;
                                String text = null;
                                // Either block flag refuses the attempt with a message. The break
                                // leaves phase at 2, so the hero still has the turn.
                                if (Game.ScreenSize.scene.scriptRunner.blockFlee || Game.ScreenSize.scene.subScreen.fleeBlocked) {
                                    Game.ScreenSize.showMessage("\u9003\u8dd1\u65e0\u6548", true);
                                    break battleMenu;
                                }
                                // block is reused here as the sum of hero totalPower, then as
                                // their average.
                                block = 0;
                                // Despite its name, totalPower adds up the monsters'
                                // battleState.stats[6].
                                int totalPower = 0;
                                for (int i = 0; i < Game.ScreenSize.scene.subScreen.heroes.length; ++i) {
                                    block += Game.ScreenSize.scene.subScreen.heroes[i].totalPower();
                                }
                                // block now holds the average hero totalPower, using integer
                                // division. This line divides by zero if the heroes array is
                                // empty.
                                block /= Game.ScreenSize.scene.subScreen.heroes.length;
                                for (byte b2 = 0; Game.ScreenSize.scene.subScreen.monsters != null && b2 < Game.ScreenSize.scene.subScreen.monsters.length; ++b2) {
                                    totalPower += Game.ScreenSize.scene.subScreen.monsters[b2].battleState.stats[6];
                                }
                                // The flee chance is 66 when the average hero totalPower is at
                                // least the monsters' average values[6], and 33 otherwise. For
                                // example, heroes averaging 40 against 2 monsters with a
                                // values[6] total of 60 (average 30) gives 66. Both divisions are
                                // integer divisions and need non-empty arrays.
                                final int n = (block >= totalPower / Game.ScreenSize.scene.subScreen.monsters.length) ? 66 : 33;
                                // Math.abs(nextInt()) % 100 gives a roll of 0 to 99. With <= n, a
                                // chance of 66 passes on 67 of those values. For example, a roll
                                // of 66 flees and a roll of 67 fails.
                                if (Math.abs(Game.random.nextInt()) % 100 <= n && !Game.ScreenSize.scene.subScreen.fleeBlocked) {
                                    bool = true;

                                }
                                else {
                                    text = "\u9003\u8dd1\u5931\u8d25";
                                }
                                // On success the battle is left with the same steps as
                                // resetBattleState, except that scriptRunner.phase is set to 0
                                // rather than 1. The break then skips the subMode update.
                                if (bool) {
                                    Game.ScreenSize.scene.subScreen.clearDialog();
                                    Game.ScreenSize.scene.scriptRunner.phase = 0;
                                    Game.ScreenSize.scene.exitScene();
                                    Game.ScreenSize.scene.scriptRunner.jump(0);
                                    if (Game.ScreenSize.scene.playerSprite != null) {
                                        Game.ScreenSize.scene.playerSprite.y = Hero.homeY;
                                        Game.ScreenSize.scene.playerSprite.inBattle = false;
                                        Game.ScreenSize.scene.playerSprite = null;
                                    }
                                    break battleMenu;
                                }
                                else {
                                    // On failure the turn is spent: the message shows, the hero's
                                    // timer and its guard, morale and shield go to 0, and phase 1
                                    // commits. hero and hero2 are the same object.
                                    Game.ScreenSize.showMessage(text, true);
                                    Game.ScreenSize.scene.subScreen.hero.timer = 0L;
                                    final Hero hero = Game.ScreenSize.scene.subScreen.hero;
                                    final Hero hero2 = Game.ScreenSize.scene.subScreen.hero;
                                    Game.ScreenSize.scene.subScreen.hero.guard = 0;
                                    hero2.morale = 0;
                                    hero.shield = 0;
                                    GameState.phase = 1;
                                }
                            }else if (GameState.menuAction == 5) {
                                if (Game.ScreenSize.scene.scriptRunner.noShop) {
                                    Game.ScreenSize.showMessage("\u62b1\u6b49\uff0c\u6b64\u6218\u4e0d\u53ef\u8fdb\u5546\u5e97", (byte)0, 0);
                                    break battleMenu;
                                }
                                // The store is opened with fixed labels, a count of 20 and mode 2.
                                // Nothing in this class checks the result.
                                Game.ScreenSize.scene.openStore("\u4e70\u9053\u5177", 20, "\u4e70\u836f\u54c1", (byte)2);
                            }else if (GameState.menuAction == 2) {
                                Game.ScreenSize.scene.subScreen.showArtifactList();
                                GameState.subPhase = 6;
                            }else if (GameState.menuAction == 4) {
                                if (!GameState.ultimateUnlocked) {
                                    Game.ScreenSize.showMessage("\u62b1\u6b49\uff0c\u6682\u672a\u5f00\u653e", (byte)0, 0);
                                    break battleMenu;
                                }
                                if (Game.ScreenSize.scene.scriptRunner.noShop) {
                                    Game.ScreenSize.showMessage("\u62b1\u6b49\uff0c\u6682\u4e0d\u53ef\u4f7f\u7528", (byte)0, 0);
                                    break battleMenu;
                                }
                                Game.ScreenSize.scene.showFrame(ItemShop.ITEM_TABLE[27][0], "\u662f\u5426\u7528\u5c3d\u5168\u8eab\u529f\u529b\u626b\u5e73\u5168\u90e8\u654c\u4eba\uff1f\uff08\u4ec5\u9650\u672c\u6b21\uff09", 2, 3000, (byte)2, (byte)1);
                            }
                            // Every menuAction branch that finishes without a break stores the
                            // chosen action in hero.subMode, and that includes a failed flee. Each
                            // refused branch skips it.
                            if (Game.ScreenSize.scene.subScreen.hero != null) {
                                Game.ScreenSize.scene.subScreen.hero.subMode = GameState.menuAction;
                            }
                        }
                    }
                    else if (type == 1) {
                        // A direction key only acts when the actor faces another way. It then
                        // turns the actor, restarts its animation at frame 0 and passes the key to
                        // handleDirection. Pressing the direction already faced does nothing.
                        // Codes 1, 6, 2 and 5 map to facings 2, 4, 1 and 3.
                        if (Game.ScreenSize.scene.subScreen.playerActor != null && Game.ScreenSize.scene.subScreen.playerActor.getDirection() != 2) {
                            Game.ScreenSize.scene.subScreen.playerActor.setDirection(2);
                            Game.ScreenSize.scene.subScreen.playerActor.setFrame(0);
                            Game.ScreenSize.scene.subScreen.handleDirection(type, false);
                        }
                    }
                    else if (type == 6) {
                        if (Game.ScreenSize.scene.subScreen.playerActor != null && Game.ScreenSize.scene.subScreen.playerActor.getDirection() != 4) {
                            Game.ScreenSize.scene.subScreen.playerActor.setDirection(4);
                            Game.ScreenSize.scene.subScreen.playerActor.setFrame(0);
                            Game.ScreenSize.scene.subScreen.handleDirection(type, false);
                        }
                    }
                    else if (type == 2) {
                        if (Game.ScreenSize.scene.subScreen.playerActor != null && Game.ScreenSize.scene.subScreen.playerActor.getDirection() != 1) {
                            Game.ScreenSize.scene.subScreen.playerActor.setDirection(1);
                            Game.ScreenSize.scene.subScreen.playerActor.setFrame(0);
                            Game.ScreenSize.scene.subScreen.handleDirection(type, false);
                        }
                    }
                    else if (type == 5) {
                        if (Game.ScreenSize.scene.subScreen.playerActor != null && Game.ScreenSize.scene.subScreen.playerActor.getDirection() != 3) {
                            Game.ScreenSize.scene.subScreen.playerActor.setDirection(3);
                            Game.ScreenSize.scene.subScreen.playerActor.setFrame(0);
                            Game.ScreenSize.scene.subScreen.handleDirection(type, false);
                        }
                    }
                    else if (type == 49) {
                        // keys 49 and 48 only act when the cheat keys are enabled
                        if (GameConfig.alowDebug) {
                            // Every monster's stats[0] goes to 0. Its loot is dropped by lootId
                            // and event 8 is recorded with its stats[9]. phase 1 is set even when
                            // monsters is null.
                            if (Game.ScreenSize.scene.subScreen.monsters != null) {
                                for (byte idx = 0; idx < Game.ScreenSize.scene.subScreen.monsters.length; idx++) {
                                    Game.ScreenSize.scene.subScreen.monsters[idx].battleState.stats[0] = 0;
                                    BattleLoot.drop(Game.ScreenSize.scene.subScreen.monsters[idx].lootId);
                                    GameData.recordEvent(8, Game.ScreenSize.scene.subScreen.monsters[idx].battleState.stats[9], 0);
                                }
                            }
                            GameState.phase = 1;
                        }
                    }
                    else if (type == 48) {
                        if (GameConfig.alowDebug) {
                            // Sets stats[3] of every hero to 0 and ends input.
                            if (Game.ScreenSize.scene.subScreen.heroes != null) {
                                for (byte idx = 0; idx < Game.ScreenSize.scene.subScreen.heroes.length; idx++) {
                                    Game.ScreenSize.scene.subScreen.heroes[idx].stats[3] = 0;
                                }
                            }
                            GameState.phase = 1;
                        }
                    }
                    else if (type == 57) {
                        // Auto battle starts and phase 1 hands control away, so no command is
                        // chosen by hand this turn.
                        Game.ScreenSize.scene.subScreen.autoBattle = true;
                        Game.ScreenSize.scene.subScreen.startAutoBattle();
                        GameState.phase = 1;
                    }
                }else if (GameState.subPhase == 1) {
                	if (type == KeyCodes.SELECT || type == 8) {
                           // An empty list gives a message and stays in subPhase 1.
                           if (Game.ScreenSize.scene.subScreen.menu.getItemCount() <= 0) {
                               Game.ScreenSize.showMessage("\u9009\u4e00\u6280\u80fd\u6216\u8fde\u6280", true);
                               break battleMenu;
                           }
                           final Hero hero5 = Game.ScreenSize.scene.subScreen.hero;
                           // A selected combo takes priority. getSelectedSkill is only asked when
                           // getSelectedCombo returns null.
                           final ComboSkill selectedCombo = Game.ScreenSize.scene.subScreen.menu.getSelectedCombo();
                           if (selectedCombo != null) {
                               // The whole combo's MP cost is checked against stats[5]. cheatAll
                               // makes it free. A shortfall keeps the list open with a message
                               // built from Hero.attrNames[1].
                               int skipCost = selectedCombo.totalMpCost(hero5);
                               if (Game.ScreenSize.scene.scriptRunner.cheatAll) {
                                   skipCost = 0;
                               }
                               if (hero5.stats[5] < skipCost) {
                                   Game.ScreenSize.showMessage(Hero.attrNames[1] + "\u4e0d\u8db3", true);
                                   break battleMenu;
                               }
                               // leadType 1 aims at one monster, picked by monster index. Other lead
                               // types take the whole target list from buildTargets.
                               if (selectedCombo.leadType(hero5) == 1) {
                                   // target indexes from 10 up address the monsters array
                                   hero5.targetIndexes = new byte[] { 10 };
                                   // Starts at the first monster slot (10) and moves past monsters
                                   // whose values[0] is zero or below, stopping at the last slot
                                   // even if that member is also down. The index bound is checked
                                   // after the monsters read, so the array access happens first on
                                   // each pass.
                                   while (Game.ScreenSize.scene.subScreen.monsters[hero5.targetIndexes[0] - 10].battleState.stats[0] <= 0 && hero5.targetIndexes[0] - 10 < Game.ScreenSize.scene.subScreen.monsterCount - 1) {
                                       // targetIndexes[0] is raised in place; n2 is just the index
                                       // 0. With 3 monsters where monster 0 has stats[0] 0 and
                                       // monster 1 has 5, the slot goes from 10 to 11 and stops.
                                       final byte[] targetIndexes = hero5.targetIndexes;
                                       final int n2 = 0;
                                       ++targetIndexes[n2];
                                   }
                               }
                               else {
                                   hero5.targetIndexes = Game.ScreenSize.scene.subScreen.buildTargets();
                               }
                               // subPhase 2 passes the next keys to handleSkillKey, which moves
                               // this target and commits the combo.
                               GameState.subPhase = 2;
                           }
                           else {
                               final Skill skill = Game.ScreenSize.scene.subScreen.menu.getSelectedSkill();
                               if (skill != null) {
                                   // The single skill's cost comes from Skill.calcMpCost at this
                                   // skill's level. It is checked against stats[5] in the same way
                                   // as a combo.
                                   int mpCost = Skill.calcMpCost(hero5, (short)skill.skillId, skill.level, (byte)1);
                                   if (Game.ScreenSize.scene.scriptRunner.cheatAll) {
                                       mpCost = 0;
                                   }
                                   if (hero5.stats[5] < mpCost) {
                                       Game.ScreenSize.showMessage(Hero.attrNames[1] + "\u4e0d\u8db3", true);
                                       break battleMenu;
                                   }
                                   // Effect type 1 aims at monsters, using monster slots from 10
                                   // upward. Effect type 2 aims at heroes, using raw hero
                                   // indexes from 0. Any other type leaves targetIndexes as it
                                   // was.
                                   if (Skill.getEffectType(skill.skillId)[0] == 1) {
                                       // targetType 1 means a single target for monsters here as
                                       // well. Any other targetType takes every target
                                       // buildTargets returns.
                                       if (skill.targetType == 1) {
                                           hero5.targetIndexes = new byte[] { 10 };
                                           while (Game.ScreenSize.scene.subScreen.monsters[hero5.targetIndexes[0] - 10].battleState.stats[0] <= 0 && hero5.targetIndexes[0] - 10 < Game.ScreenSize.scene.subScreen.monsterCount - 1) {
                                               final byte[] targetIndexes2 = hero5.targetIndexes;
                                               final int n3 = 0;
                                               ++targetIndexes2[n3];
                                           }
                                       }
                                       else {
                                           hero5.targetIndexes = Game.ScreenSize.scene.subScreen.buildTargets();
                                       }
                                   }
                                   else if (Skill.getEffectType(skill.skillId)[0] == 2) {
                                       if (skill.targetType == 1) {
                                           // A single hero target starts on hero 0, whether or
                                           // not that hero is alive.
                                           hero5.targetIndexes = new byte[1];
                                           hero5.targetIndexes[0] = 0;
                                       }
                                       else {
                                           // A group hero effect lists every hero index from 0 to
                                           // heroes.length - 1, with no check on whether each is
                                           // alive.
                                           hero5.targetIndexes = new byte[Game.ScreenSize.scene.subScreen.heroes.length];
                                           for (int i2 = 0; i2 < Game.ScreenSize.scene.subScreen.heroes.length; ++i2) {
                                               hero5.targetIndexes[i2] = (byte)i2;
                                           }
                                       }
                                   }
                                   // subPhase 2 is set even when the effect type is neither 1 nor
                                   // 2, so handleSkillKey then works with the older targetIndexes.
                                   GameState.subPhase = 2;
                               }
                               else {
                                   // With nothing selected, a plain attack defaults to the first
                                   // living monster slot, searched in the same way as above.
                                   hero5.targetIndexes = new byte[] { 10 };
                                   while (Game.ScreenSize.scene.subScreen.monsters[hero5.targetIndexes[0] - 10].battleState.stats[0] <= 0 && hero5.targetIndexes[0] - 10 < Game.ScreenSize.scene.subScreen.monsterCount - 1) {
                                       final byte[] targetIndexes3 = hero5.targetIndexes;
                                       final int n4 = 0;
                                       ++targetIndexes3[n4];
                                   }
                                   GameState.subPhase = 2;
                               }
                           }
                       }
                       else if (type == 2 || type == 5) {
                           // The left and right keys cycle GameState.skillTab between sub-menus 1 and 2
                           // and redraw the menu.
                           GameState.skillTab = KeyHandler.moveCursor(type, 1, 2, GameState.skillTab);
                           Game.ScreenSize.scene.subScreen.showSkillList();
                       }
                       else if (type == 1 || type == 6) {
                           // Up and down move the list cursor; menu.handleKey is passed true as in
                           // every list in this class.
                           Game.ScreenSize.scene.subScreen.menu.handleKey(type, true);
                       }
                       else if (type == KeyCodes.BACK) {
                           // BACK returns to the command menu without saving GameState.skillTab
                           // into the hero.
                           GameState.subPhase = 0;
                       }
                   }
                else if (GameState.subPhase == 2) {
                    // Target choice for a skill, combo or plain attack; this is where that action
                    // is committed.
                    handleSkillKey(type);                   	
                }
                else if (GameState.subPhase == 3) {
                    // Item list: confirm picks the default targets and moves to subPhase 4.
                    handleItemKey(type);
                }
                else if (GameState.subPhase == 4) {
                    // Item target choice: confirm uses the item and commits the turn.
                    handleTargetKey(type);
                }
                else {
                    // subPhase 5 and any value above 6 match no branch, so the key only reaches
                    // the cheat check.
                    if (GameState.subPhase == 6) {
                        if (type == KeyCodes.SELECT || type == 8) {
                            final Hero hero6 = Game.ScreenSize.scene.subScreen.hero;
                            final Artifact selectedArtifact = Game.ScreenSize.scene.subScreen.menu.getSelectedArtifact();
                            if (selectedArtifact != null && (type == KeyCodes.SELECT || type == 8)) {
                                // An artifact whose activate() returns false is refused with a
                                // message, and no rage is spent.
                                if (!selectedArtifact.activate()) {
                                    Game.ScreenSize.showMessage("\u672a\u6fc0\u6d3b\uff0c\u65e0\u6cd5\u53ec\u5524", true);
                                    break battleMenu;
                                }
                                // Rage still free is ragePool - rageSpent. For example, a pool of
                                // 100 with 70 spent leaves 30, so a cost of 40 is refused.
                                block = selectedArtifact.getRageCost();
                                if (GameData.ragePool - GameData.rageSpent < block) {
                                    Game.ScreenSize.showMessage("\u6012\u6c14\u4e0d\u8db3", true);
                                    break battleMenu;
                                }
                                // The rage is spent when the artifact is chosen, before its action
                                // runs.
                                GameData.rageSpent += block;
                                // The chosen menu cell and artifact are stored on the hero.
                                // menuType 5 and actionType 4 mark an artifact action, animId is
                                // set from the artifact's action points, and phase 1 commits the
                                // turn.
                                hero6.artifactCell = Game.ScreenSize.scene.subScreen.menu.selectedIndex;
                                hero6.activated = selectedArtifact;
                                hero6.menuType = 5;
                                hero6.hasAction = 1;
                                hero6.animId = GameState.chargeFrames(selectedArtifact.getActionPoints());
                                hero6.frame = 0;
                                hero6.frameIndex = 0;
                                GameState.phase = 1;
                                hero6.actionType = 4;
                                break battleMenu;
                            }
                        }
                        else if (type == 1 || type == 6) {
                            Game.ScreenSize.scene.subScreen.menu.handleKey(type, true);
                        }
                        else if (type == KeyCodes.BACK) {
                            GameState.subPhase = 0;
                        }
                    }
                }
                }
                // Runs after every phase-2 key, including those that left through a break. Once a
                // command was committed with phase 1 it returns. Otherwise the script jumps to 3.
                if (Game.ScreenSize.scene.scriptRunner.cheatAll) {
                    if (GameState.phase == 1) {
                        return;
                    }
                    Game.ScreenSize.scene.scriptRunner.jump(3); //作弊
                }
            }
            else if (GameState.phase == 5 || GameState.phase == 6) {
                // A confirm on the report clears the dialog and drops the report object before
                // checking the phase. Other keys are passed to the report while it exists.
                if (type == KeyCodes.SELECT || type == 8) {
                    Game.ScreenSize.scene.subScreen.clearDialog();
                    Game.ScreenSize.scene.subScreen.report = null;
                    if (GameState.phase == 5) {
                        // After a win with no loot the battle closes at once. With loot, the
                        // sub-screen stays open.
                        if (!Game.ScreenSize.scene.subScreen.hasLoot()) {
                            resetBattleState();
                        }
                    }
                    else if (GameState.phase == 6) { //战败
                        // Defeat sets scriptRunner.phase to -1 before leaving the scene.
                        Game.ScreenSize.scene.scriptRunner.phase = -1;
                        // When neither flee block flag is set, the current scene is stored in
                        // GameScene.returnSceneId and GameData.nextScene is set before the exit.
                        if (!Game.ScreenSize.scene.subScreen.fleeBlocked && !Game.ScreenSize.scene.scriptRunner.blockFlee) {
                            GameScene.returnSceneId = GameData.currentScene;
                            GameData.nextScene = GameData.defaultBgm;
                            // GameConfig.unloadBeforeBattle decides the order. When true,
                            // sceneSwitching is cleared before exitScene. When false, start() is
                            // called again after it.
                            if (GameConfig.unloadBeforeBattle) {
                                Game.ScreenSize.scene.sceneSwitching = false;
                            }
                            Game.ScreenSize.scene.exitScene();
                            if (!GameConfig.unloadBeforeBattle) {
                                Game.ScreenSize.scene.start();
                            }
                            if (Game.ScreenSize.scene.playerSprite != null) {
                                // The sprite is moved to y 0 rather than Hero.homeY, and inBattle
                                // is not cleared, unlike on the flee and reset paths.
                                Game.ScreenSize.scene.playerSprite.y = 0;
                                Game.ScreenSize.scene.playerSprite = null;
                            }
                        }
                        else {
                            // With either flee block flag set, the scene is only exited, and the
                            // return scene and sprite are left as they are.
                            Game.ScreenSize.scene.exitScene();
                        }
                        Game.ScreenSize.scene.scriptRunner.jump(0); 
                    }
                    // Bars are reset only if they were started, after either outcome.
                    if (MenuScreen.barsStarted) {
                        MenuScreen.resetBars();
                    }
                }
                else if (Game.ScreenSize.scene.subScreen.report != null) {
                    Game.ScreenSize.scene.subScreen.report.handleKey(type);
                }
            }
            else if (GameState.phase == 10) {
                // Phase 10 is the loot list. Confirms alternate between taking one cell and
                // closing the battle, and up and down move the cursor.
                if (type == KeyCodes.SELECT || type == 8) {
                    // The first confirm runs the focused cell's action and sets lootTaken. The
                    // next confirm clears it and resets the battle.
                    if (Game.ScreenSize.scene.subScreen.lootTaken) {
                        Game.ScreenSize.scene.subScreen.lootTaken = false;
                        resetBattleState();
                    }
                    else {
                        Game.ScreenSize.scene.subScreen.lootTaken = true;
                        // Only the first matching case applies to a cell. A selected cell with a
                        // target goes to the bag, then a visible cell with a source is merged into
                        // the inventory, then an enabled cell adds its height as gold. A null cell
                        // still sets lootTaken.
                        final MenuCell focusedCell = Game.ScreenSize.scene.subScreen.menu.getSelectedItem();
                        if (focusedCell != null) {
                            // focused is set before any case is tested, even when none of the
                            // three applies.
                            focusedCell.focused = true;
                            if (focusedCell.selected && focusedCell.target != null) {
                                GameData.addToBag(focusedCell.target);
                            }
                            else if (focusedCell.visible && focusedCell.source != null) {
                                Inventory.mergeItem(focusedCell.source);
                            }
                            else if (focusedCell.enabled && focusedCell.height > 0) {
                                GameData.addGold(focusedCell.height);
                            }
                        }
                    }
                }
                else if (type == 1 || type == 6) {
                    Game.ScreenSize.scene.subScreen.menu.handleKey(type, true);
                }
            }
        }
    }
    
    /**
     * Handles subPhase 2, where the hero aims the action picked in subPhase 1. A confirm stores
     * the action on the hero and sets phase 1. Keys 1 and 6 move targetIndexes[0] back and
     * forward. BACK returns to the skill list. It reads the same menu selection as the skill list,
     * so the combo, skill or plain-attack branch matches the one that set targetIndexes.
     */
    private static void handleSkillKey(final int key) {
        final Hero hero = Game.ScreenSize.scene.subScreen.hero;
        final ComboSkill selectedCombo = Game.ScreenSize.scene.subScreen.menu.getSelectedCombo();
        if (selectedCombo != null) {
            if (key == KeyCodes.SELECT || key == 8) {
                // The menu cell is stored so the same combo can be found again later.
                hero.comboCell = Game.ScreenSize.scene.subScreen.menu.selectedIndex;
                hero.pendingCombo = selectedCombo;
                // Each matched skill gets the chosen monster (targetType 1) or a fresh target list
                // from buildTargets.
                final Skill[] findMatches = hero.pendingCombo.findMatches(hero);
                // A null result from findMatches leaves every skill's extraData as it was, and the
                // combo is still committed.
                if (findMatches != null) {
                    for (int i = 0; i < findMatches.length; ++i) {
                        if (findMatches[i].targetType == 1) {
                            // extraData refers to the same array object as hero.targetIndexes.
                            // Later writes to hero.targetIndexes[0] show through extraData as
                            // well.
                            findMatches[i].extraData = hero.targetIndexes;
                        }
                        else {
                            findMatches[i].extraData = Game.ScreenSize.scene.subScreen.buildTargets();
                        }
                    }
                }
                // menuType 4 and actionType 3 mark a combo. animId comes from the total action
                // value of the combo's skills for this hero.
                hero.menuType = 4;
                hero.hasAction = 1;
                hero.animId = GameState.chargeFrames(selectedCombo.totalActionValue(hero));
                hero.frame = 0;
                hero.frameIndex = 0;
                GameState.phase = 1;
                // The current menu selection is saved, so the next turn reopens it through
                // GameState.skillTab.
                hero.savedSelection = GameState.skillTab;
                hero.actionType = 3;
                
            }
            else {
                if (key == 1) {
                    // Only a combo that leads with a single target moves the cursor; other lead
                    // types ignore up and down.
                    if (selectedCombo.leadType(hero) == 1) {
                        final byte[] targetIndexes = hero.targetIndexes;
                        final int n = 0;
                        --targetIndexes[n];
                        // Wrap from below: with 3 monsters, stepping back from 10 gives 9, which
                        // becomes 12.
                        if (hero.targetIndexes[0] < 10) {
                            hero.targetIndexes[0] = (byte)(10 + Game.ScreenSize.scene.subScreen.monsterCount - 1);
                        }
                        // Wraps below slot 10 to the last monster slot and keeps stepping back over
                        // members whose values[0] is zero or below. The loop has no exit condition
                        // of its own, so it only ends when some monster has values[0] above
                        // zero.
                        while (Game.ScreenSize.scene.subScreen.monsters[hero.targetIndexes[0] - 10].battleState.stats[0] <= 0) {
                            final byte[] targetIndexes2 = hero.targetIndexes;
                            final int n2 = 0;
                            --targetIndexes2[n2];
                            if (hero.targetIndexes[0] < 10) {
                                hero.targetIndexes[0] = (byte)(10 + Game.ScreenSize.scene.subScreen.monsterCount - 1);
                            }
                        }
                    }
                }else if (key == 6) {
                    if (selectedCombo.leadType(hero) == 1) {
                        final byte[] targetIndexes3 = hero.targetIndexes;
                        final int n3 = 0;
                        ++targetIndexes3[n3];
                        // Wrap from above: with 3 monsters, stepping on from 12 gives 13, and 13 -
                        // 10 = 3 is above 2, so it becomes 10.
                        if (hero.targetIndexes[0] - 10 > Game.ScreenSize.scene.subScreen.monsterCount - 1) {
                            hero.targetIndexes[0] = 10;
                        }
                        // Forward version of the same search: past the last monster slot it wraps to
                        // 10, and it repeats until it lands on a member with values[0] above zero.
                        // With no such member it never ends.
                        while (Game.ScreenSize.scene.subScreen.monsters[hero.targetIndexes[0] - 10].battleState.stats[0] <= 0) {
                            final byte[] targetIndexes4 = hero.targetIndexes;
                            final int n4 = 0;
                            ++targetIndexes4[n4];
                            if (hero.targetIndexes[0] - 10 > Game.ScreenSize.scene.subScreen.monsterCount - 1) {
                                hero.targetIndexes[0] = 10;
                            }
                        }
                    }
                }else if (key == KeyCodes.BACK) {
                    // BACK returns to the skill list and keeps targetIndexes until that list sets
                    // them again.
                    GameState.subPhase = 1;
                    return;
                }
            }
        }
        else {
            // Without a combo, either a single skill is aimed or, with nothing selected, a plain
            // attack.
            final Skill selectedSkill = Game.ScreenSize.scene.subScreen.menu.getSelectedSkill();
            if (selectedSkill != null) {
                if (key == KeyCodes.SELECT || key == 8) {
                    hero.skillCell = Game.ScreenSize.scene.subScreen.menu.selectedIndex;
                    hero.activeSkill = selectedSkill;
                    // The skill's extraData shares hero.targetIndexes, as for combos.
                    hero.activeSkill.extraData = hero.targetIndexes;
                    // menuType 1 and actionType 2 mark a single skill. animId is set from
                    // calcActionValue at the skill's level.
                    hero.menuType = 1;
                    hero.hasAction = 1;
                    hero.animId = GameState.chargeFrames(Skill.calcActionValue((short)selectedSkill.skillId, selectedSkill.level));
                    hero.frame = 0;
                    hero.frameIndex = 0;
                    GameState.phase = 1;
                    // The tab is saved so that the next menuAction 1 reopens it.
                    hero.savedSelection = GameState.skillTab;
                    hero.actionType = 2;
                }
                else {
                    if (key == 1) {
                        // Only single-target skills move the cursor. Effect type 1 moves over
                        // monster slots and effect type 2 over hero indexes.
                        if (selectedSkill.targetType == 1) {
                            final short skillId = (short)selectedSkill.skillId;
                            if (Skill.getEffectType(skillId)[0] == 1) {
                                final byte[] targetIndexes5 = hero.targetIndexes;
                                final int n5 = 0;
                                --targetIndexes5[n5];
                                if (hero.targetIndexes[0] < 10) {
                                    hero.targetIndexes[0] = (byte)(10 + Game.ScreenSize.scene.subScreen.monsterCount - 1);
                                }
                                while (Game.ScreenSize.scene.subScreen.monsters[hero.targetIndexes[0] - 10].battleState.stats[0] <= 0) {
                                    final byte[] targetIndexes6 = hero.targetIndexes;
                                    final int n6 = 0;
                                    --targetIndexes6[n6];
                                    if (hero.targetIndexes[0] < 10) {
                                        hero.targetIndexes[0] = (byte)(10 + Game.ScreenSize.scene.subScreen.monsterCount - 1);
                                    }
                                }
                            }
                            else if (Skill.getEffectType(skillId)[0] == 2) {
                                // Hero targets wrap around without checking whether the hero is
                                // still alive. Hero targets keep their index range from 0 to
                                // heroes.length - 1.
                                final byte[] targetIndexes7 = hero.targetIndexes;
                                final int n7 = 0;
                                --targetIndexes7[n7];
                                if (hero.targetIndexes[0] < 0) {
                                    hero.targetIndexes[0] = (byte)(Game.ScreenSize.scene.subScreen.heroes.length - 1);
                                }
                            }
                        }
                    }else if (key == 6) {
                        if (selectedSkill.targetType == 1) {
                            final short skillId2 = (short)selectedSkill.skillId;
                            if (Skill.getEffectType(skillId2)[0] == 1) {
                                final byte[] targetIndexes8 = hero.targetIndexes;
                                final int n8 = 0;
                                ++targetIndexes8[n8];
                                if (hero.targetIndexes[0] - 10 > Game.ScreenSize.scene.subScreen.monsterCount - 1) {
                                    hero.targetIndexes[0] = 10;
                                }
                                while (Game.ScreenSize.scene.subScreen.monsters[hero.targetIndexes[0] - 10].battleState.stats[0] <= 0) {
                                    final byte[] targetIndexes9 = hero.targetIndexes;
                                    final int n9 = 0;
                                    ++targetIndexes9[n9];
                                    if (hero.targetIndexes[0] - 10 > Game.ScreenSize.scene.subScreen.monsterCount - 1) {
                                        hero.targetIndexes[0] = 10;
                                    }
                                }
                            }
                            else if (Skill.getEffectType(skillId2)[0] == 2) {
                                // Forward hero wrap: with 3 heroes, stepping on from 2 gives 3,
                                // which is above 2 and becomes 0.
                                final byte[] targetIndexes10 = hero.targetIndexes;
                                final int n10 = 0;
                                ++targetIndexes10[n10];
                                if (hero.targetIndexes[0] > Game.ScreenSize.scene.subScreen.heroes.length - 1) {
                                    hero.targetIndexes[0] = 0;
                                }
                            }
                        }
                    }else if (key == KeyCodes.BACK) {
                        GameState.subPhase = 1;
                        return;
                    }
                }
            }
            else if (key == KeyCodes.SELECT || key == 8) {
                hero.skillCell = Game.ScreenSize.scene.subScreen.menu.selectedIndex;
                hero.menuType = 0;
                hero.hasAction = 1;
                hero.animId = GameState.chargeFrames(hero.stats[33]);
                hero.frame = 0;
                hero.frameIndex = 0;
                GameState.phase = 1;
                hero.savedSelection = GameState.skillTab;
                hero.actionType = 1;
            }
            else {
                if (key == 1) {
                    // The plain-attack cursor moves over living monster slots with the same wrap
                    // as skills, and needs no target-type check.
                    final byte[] targetIndexes11 = hero.targetIndexes;
                    final int n11 = 0;
                    --targetIndexes11[n11];
                    if (hero.targetIndexes[0] < 10) {
                        hero.targetIndexes[0] = (byte)(10 + Game.ScreenSize.scene.subScreen.monsterCount - 1);
                    }
                    while (Game.ScreenSize.scene.subScreen.monsters[hero.targetIndexes[0] - 10].battleState.stats[0] <= 0) {
                        final byte[] targetIndexes12 = hero.targetIndexes;
                        final int n12 = 0;
                        --targetIndexes12[n12];
                        if (hero.targetIndexes[0] < 10) {
                            hero.targetIndexes[0] = (byte)(10 + Game.ScreenSize.scene.subScreen.monsterCount - 1);
                        }
                    }
                }else if (key == 6) {
                    final byte[] targetIndexes13 = hero.targetIndexes;
                    final int n13 = 0;
                    ++targetIndexes13[n13];
                    if (hero.targetIndexes[0] - 10 > Game.ScreenSize.scene.subScreen.monsterCount - 1) {
                        hero.targetIndexes[0] = 10;
                    }
                    while (Game.ScreenSize.scene.subScreen.monsters[hero.targetIndexes[0] - 10].battleState.stats[0] <= 0) {
                        final byte[] targetIndexes14 = hero.targetIndexes;
                        final int n14 = 0;
                        ++targetIndexes14[n14];
                        if (hero.targetIndexes[0] - 10 > Game.ScreenSize.scene.subScreen.monsterCount - 1) {
                            hero.targetIndexes[0] = 10;
                        }
                    }
                }else if (key == KeyCodes.BACK) {
                    // BACK goes back to the skill list; as the last step of the method, no return
                    // is needed.
                    GameState.subPhase = 1;
                }
            }
        }
    }
    
    /**
     * Handles subPhase 3, the item list. A confirm chooses default targets from the item's
     * category and subtype and moves to subPhase 4. Up and down move the cursor, and BACK returns
     * to the command menu.
     */
    private static void handleItemKey(final int key) {
        final Hero hero = Game.ScreenSize.scene.subScreen.hero;
        if(key == KeyCodes.SELECT || key == 8){
            final Inventory selectedInventory = Game.ScreenSize.scene.subScreen.menu.getSelectedGoods();
            // state counts the uses already taken from this item through handleTargetKey. An item
            // with count 2 and state 2 is refused with no message.
            if (selectedInventory != null && selectedInventory.count - selectedInventory.state > 0) {
                // Category 1 items aim at heroes. Subtype 1 starts on hero 0, and any other
                // subtype takes every hero.
                if (Inventory.categories[Inventory.findIndex(selectedInventory.itemId)] == 1) {
                    if (Inventory.getSubtype(selectedInventory.itemId) == 1) {
                        hero.targetIndexes = new byte[1];
                        hero.targetIndexes[0] = 0;
                    }
                    else {
                        hero.targetIndexes = new byte[Game.ScreenSize.scene.subScreen.heroes.length];
                        for (int i = 0; i < Game.ScreenSize.scene.subScreen.heroes.length; ++i) {
                            hero.targetIndexes[i] = (byte)i;
                        }
                    }
                }
                else if (Inventory.categories[Inventory.findIndex(selectedInventory.itemId)] == 2) {
                    if (Inventory.getSubtype(selectedInventory.itemId) == 1) {
                        hero.targetIndexes = new byte[] { 10 };
                        while (Game.ScreenSize.scene.subScreen.monsters[hero.targetIndexes[0] - 10].battleState.stats[0] <= 0 && hero.targetIndexes[0] - 10 < Game.ScreenSize.scene.subScreen.monsterCount - 1) {
                            final byte[] targetIndexes = hero.targetIndexes;
                            final int n = 0;
                            ++targetIndexes[n];
                        }
                    }
                    else {
                        hero.targetIndexes = Game.ScreenSize.scene.subScreen.buildTargets();
                    }
                }
                GameState.subPhase = 4;
            }
        }else if (key == 1 || key == 6) {
            Game.ScreenSize.scene.subScreen.menu.handleKey(key, true);
        }
        // This check stands alone rather than in the else-if chain, but it only acts on BACK.
        if (key == KeyCodes.BACK) {
            GameState.subPhase = 0;
        }
    }
    
    /**
     * Handles subPhase 4, aiming an item. A confirm asks GameData.useItem about the targets, and a
     * non-null string from it refuses the use. Otherwise it takes one use of the item and commits
     * the turn. Keys 1 and 6 move a single target, and BACK returns to the item list.
     */
    private static void handleTargetKey(final int key) {
        final Hero hero = Game.ScreenSize.scene.subScreen.hero;
        final Inventory selectedInventory = Game.ScreenSize.scene.subScreen.menu.getSelectedGoods();
        if(key == KeyCodes.SELECT || key == 8){
        {
            if(selectedInventory != null)
            {
            	// With no selected item or no targets from getTargets, a confirm does nothing and
            	// subPhase stays at 4.
            	final Hero[] targets = Game.ScreenSize.scene.subScreen.getTargets();
	            if (targets != null) 
	            {
	            	final String checkCost;
	                if ((checkCost = GameData.useItem(targets, selectedInventory.itemId)) != null) 
	                {
	                    // The returned text is shown and the method returns, so the player stays
	                    // on target choice.
	                    Game.ScreenSize.showMessage(checkCost, (byte)0, 0);
	                    return;
	                }
	                hero.itemCell = Game.ScreenSize.scene.subScreen.menu.selectedIndex;
	                hero.usedItem = selectedInventory;
	                final Inventory inventory = selectedInventory;
	                // Raising state takes one use of the item, which handleItemKey's count - state
	                // check then sees.
	                ++inventory.state;
	                hero.menuType = 2;
	                hero.hasAction = 1;
	                // Every item uses the fixed action value 900 for animId. menuType 2 and
	                // actionType 5 mark an item action.
	                hero.animId = GameState.chargeFrames(900);
	                hero.frame = 0;
	                hero.frameIndex = 0;
	                GameState.phase = 1;
	                hero.actionType = 5;
	            }
            }           
        }
        }else if (key == 1) {
            {
                if (selectedInventory != null) 
                {
                	// Only items of subtype 1 (single target) move their cursor. Type 1 wraps
                	// through hero indexes and type 2 through living monster slots.
                	if (Inventory.getSubtype(selectedInventory.itemId) == 1) 
                	{
                		if (Inventory.categories[Inventory.findIndex(selectedInventory.itemId)] == 1) 
                		{
	                        // Hero indexes wrap with an explicit test rather than step-then-fix.
	                        // With 3 heroes, going back from 0 gives 2.
	                        if (hero.targetIndexes[0] > 0) 
	                        {
	                        	final byte[] targetIndexes = hero.targetIndexes;
	                            final int n = 0;
	                            --targetIndexes[n];
	                        }
	                        else 
	                        {
	                            hero.targetIndexes[0] = (byte)(Game.ScreenSize.scene.subScreen.heroes.length - 1);
	                        }
                		}
                        else 
                        {
                        	// Monster items move back with the same living-slot search as skills.
                        	if (Inventory.categories[Inventory.findIndex(selectedInventory.itemId)] == 2) {
                                final byte[] targetIndexes2 = hero.targetIndexes;
                                final int n2 = 0;
                                --targetIndexes2[n2];
                                if (hero.targetIndexes[0] < 10) {
                                    hero.targetIndexes[0] = (byte)(10 + Game.ScreenSize.scene.subScreen.monsterCount - 1);
                                }
                                while (Game.ScreenSize.scene.subScreen.monsters[hero.targetIndexes[0] - 10].battleState.stats[0] <= 0) {
                                    final byte[] targetIndexes3 = hero.targetIndexes;
                                    final int n3 = 0;
                                    --targetIndexes3[n3];
                                    if (hero.targetIndexes[0] < 10) {
                                        hero.targetIndexes[0] = (byte)(10 + Game.ScreenSize.scene.subScreen.monsterCount - 1);
                                    }
                                }
                            }
                        }
                	}
                	
                }
            }
        }else if (key == 6) {
            {
                if (selectedInventory != null) 
                {
                	if (Inventory.getSubtype(selectedInventory.itemId) == 1) 
                	{
	                	if (Inventory.categories[Inventory.findIndex(selectedInventory.itemId)] == 1) 
	    				{
	    					// Going forward from the last hero index wraps to 0; for example, with
	    					// 3 heroes, 2 becomes 0.
	    					if (hero.targetIndexes[0] < Game.ScreenSize.scene.subScreen.heroes.length - 1) 
	    					{
	    						final byte[] targetIndexes4 = hero.targetIndexes;
	    						final int n4 = 0;
	    						++targetIndexes4[n4];    						
	    					}
	    					else {
	    						hero.targetIndexes[0] = 0;	
	    						
	    					}
	    					
	    				}
	                	else 
	    				{
	    					// Monster items move forward with the same living-slot search as
	    					// skills.
	    					if (Inventory.categories[Inventory.findIndex(selectedInventory.itemId)] == 2) {
	                            final byte[] targetIndexes5 = hero.targetIndexes;
	                            final int n5 = 0;
	                            ++targetIndexes5[n5];
	                            if (hero.targetIndexes[0] - 10 > Game.ScreenSize.scene.subScreen.monsterCount - 1) {
	                                hero.targetIndexes[0] = 10;
	                            }
	                            while (Game.ScreenSize.scene.subScreen.monsters[hero.targetIndexes[0] - 10].battleState.stats[0] <= 0) {
	                                final byte[] targetIndexes6 = hero.targetIndexes;
	                                final int n6 = 0;
	                                ++targetIndexes6[n6];
	                                if (hero.targetIndexes[0] - 10 > Game.ScreenSize.scene.subScreen.monsterCount - 1) {
	                                    hero.targetIndexes[0] = 10;
	                                }
	                            }
	                        }
	    				}
                	}
                }
            }
        }else if (key == KeyCodes.BACK) {
            // BACK returns to the item list. The item's state is only raised by a confirm, so
            // backing out costs nothing.
            GameState.subPhase = 3;
        }
    }
    
    /**
     * Closes the battle scene and returns the script and player sprite to the field. It runs after
     * a won battle whose report has no loot and on the second confirm in the loot list. It sets
     * scriptRunner.phase to 1 before exitScene and jump(0). A sprite, if any, goes back to
     * Hero.homeY with inBattle cleared and is then detached.
     */
    public static void resetBattleState() {
        Game.ScreenSize.scene.scriptRunner.phase = 1;
        Game.ScreenSize.scene.exitScene();
        Game.ScreenSize.scene.scriptRunner.jump(0);
        if (Game.ScreenSize.scene.playerSprite != null) {
            Game.ScreenSize.scene.playerSprite.y = Hero.homeY;
            Game.ScreenSize.scene.playerSprite.inBattle = false;
            Game.ScreenSize.scene.playerSprite = null;
        }
    }
}
