import javax.microedition.lcdui.Graphics;

/**
 * Modal message box drawn over the game view. show leaves action as it is and hide resets it to 0,
 * so action must be set again for each showing.
 */
public final class ConfirmDialog {

   private boolean visible;
   byte action;
   // 0: message closed with the OK key, 1: yes/no prompt
   private byte dialogType;
   private String message;
   private Canvas textBox;

   /**
    * Dropping the text box makes the next draw lay out the new message. type must be 0 or 1,
    * because draw paints nothing for other values.
    */
   public final void show(String message, int type) {
      this.textBox = null;
      this.dialogType = (byte)type;
      this.message = message;
      this.visible = true;
   }

   public final void draw(Graphics g) {
      if(this.visible) {
         if(this.dialogType == 1 || this.dialogType == 0) {
            int menuWidth = GameView.instance.screenWidth - 30 - 15;
            int textHeight;
            // The text area holds three lines plus padding. With lineHeight 16 the text area is 58
            // and the box is 88.
            int boxHeight = (textHeight = 3 * DrawUtil.lineHeight + 10) + 30;
            if(this.dialogType == 0) {
               // The OK caption needs a taller box only when its line is more than 15 pixels:
               // lineHeight 16 gives 58 + 15 + 21 = 94.
               if(DrawUtil.lineHeight + 5 > 15) {
                  boxHeight = textHeight + 15 + DrawUtil.lineHeight + 5;
               }
            } else if(this.dialogType == 1) {
               // The image is loaded once and kept in a static field. If loading fails, the box
               // keeps its default height.
               if(MenuRenderer.keyHintImage == null) {
                  MenuRenderer.keyHintImage = ImageLoader.loadImage("/sys/yn.png", 0);
               }

               if(MenuRenderer.keyHintImage != null && MenuRenderer.keyHintImage.getHeight() + 5 > 15) {
                  boxHeight = textHeight + 15 + MenuRenderer.keyHintImage.getHeight() + 5;
               }
            }

            // The box is centred vertically. It starts at x 30 and the text starts at x 45, 15
            // pixels inside.
            int y = (GameView.instance.screenHeight - boxHeight) / 2;
            GameMenu.drawMenuList(g, 30, y, menuWidth, boxHeight, 2);
            int textY = y + 15;
            int textWidth = menuWidth - 30 - MenuRenderer.frameWidth;
            // Layout runs once per show, not on every frame.
            if(this.textBox == null) {
               this.textBox = new Canvas();
               this.textBox.setPosition(45, textY);
               this.textBox.setSize(textWidth, textHeight);
               this.textBox.setText(this.message, "|", 3618615);
               // Caps the visible height at the text height, so a short message does not reserve
               // all three lines.
               if(this.textBox.getTextHeight() < this.textBox.maxHeight) {
                  this.textBox.maxHeight = this.textBox.getTextHeight();
               }

               this.textBox.layoutText();
            }

            if(this.textBox != null) {
               this.textBox.drawContent(g, 2);
            }

            if(this.dialogType == 0) {
               // Registers the whole box as the OK touch area.
               if(Config.unusedFlag) {
                  MenuRenderer.softKeyOkRect = new int[]{30, y, menuWidth, boxHeight};
               }

               DrawUtil.drawButtonText(g, "确定键继续", 45 + textWidth / 2, y + boxHeight - 5, 16769628, 15626775, 33);
            } else if(this.dialogType == 1) {
               MenuRenderer.drawKeyHints(g, (byte)3, 45, y + boxHeight - 5, menuWidth + 30 - 15);
            }
         }
      }
   }

   private void onCancel() {
      if(this.textBox != null) {
         this.textBox.handleKey(6);
      }

   }

   /**
    * Codes follow mapKeyCode: 1 is up, 6 is down and 8 is fire. Up and down scroll the text.
    */
   public final void onKey(int keyCode) {
      if(this.visible) {
         if(keyCode == 1) {
            if(this.textBox != null) {
               this.textBox.handleKey(1);
            }
         } else if(keyCode == 6) {
            this.onCancel();
         } else if(keyCode == KeyCodes.softLeftCode || keyCode == 8) {
            if(this.dialogType == 0) {
               // A message closes only once its text is scrolled to the end. Until then the
               // confirm key pages down like the down key.
               if(this.textBox != null && this.textBox.isAtEnd()) {
                  if(this.action == 1) {
                     GameView.instance.scene.scriptRunner.jump(0);
                  }

                  this.hide();
               } else {
                  this.onCancel();
               }
            } else if(this.dialogType == 1) {
               // Each action runs before hide, because hide resets action to 0.
               if(this.action == 1) {
                  GameView.instance.scene.scriptRunner.jump(0);
               } else if(this.action == 2) {
                  if(GameView.instance.scene.extraScreen == null) {
                     GameView.instance.scene.extraScreen = new ExtraScreen();
                  }

                  GameView.instance.scene.extraScreen.loadGiftData();
               } else if(this.action == 3) {
                  int gold = 0;
                  if(GameMenu.subMode == 7) {
                     if(GameView.instance.scene.menuScreen != null && GameView.instance.scene.menuScreen.allItemList != null) {
                        Equipment equipItem = GameView.instance.scene.menuScreen.allItemList.getEquip();
                        // Level minus one picks the role slot. It stays -1 when nothing is
                        // selected, and then the sale is skipped.
                        byte slot = -1;
                        if(equipItem != null) {
                           slot = (byte)(equipItem.getLevel() - 1);
                        }

                        if(slot >= 0) {
                           short sellPrice = equipItem.getSellPrice();
                           GameData.addGold(sellPrice);
                           GameData.roleEquips[slot] = GameData.equipItem(GameData.roleEquips[slot], equipItem);
                           GameView.instance.scene.menuScreen.buildEquipList();
                           if(GameView.instance.scene.menuScreen.allItemList == null || GameView.instance.scene.menuScreen.allItemList.getCount() <= 0) {
                              GameMenu.subMode = 6;
                           }

                           GameMenu.pendingTarget = null;
                        }
                     }
                  } else if(GameMenu.subMode == 8) {
                     short item = GameView.instance.scene.menuScreen.bagList.getSelected().itemId;
                     short price;
                     // The whole stack is sold at once: price 12 with 5 in the bag gives 60.
                     if(Inventory.indexOf(item) >= 0 && (price = GameView.instance.scene.menuScreen.bagList.getSelected().getSellPrice()) > 0) {
                        GameData.addGold(gold = price * Inventory.countOf(item));
                     }

                     // Only the first bag entry with this id is removed.
                     for(short i = 0; i < GameData.bagItems.length; ++i) {
                        if(GameData.bagItems[i].itemId == item) {
                           GameData.bagItems = Inventory.removeAt(GameData.bagItems, i);
                           break;
                        }
                     }

                     GameView.instance.scene.menuScreen.buildBagList();
                     if(GameView.instance.scene.menuScreen.bagList == null || GameView.instance.scene.menuScreen.bagList.getCount() <= 0) {
                        GameMenu.subMode = 6;
                     }

                     GameMenu.pendingTarget = null;
                     // The notice still shows 0 when the item had no price or was not in the bag.
                     GameView.instance.showNotice("获得银两" + gold, true);
                  }
               } else if(this.action == 6) {
                  short sellPrice = 0;
                  if(GameMenu.subMode == 4) {
                     Equipment equipItem;
                     // With no equipment in the panel, the role's worn piece in that slot is sold
                     // and the role data is updated. Otherwise the panel item is sold through
                     // equipItem.
                     if((equipItem = GameView.instance.scene.menuScreen.listPanels[GameView.instance.scene.menuScreen.equipIndex].getEquip()) == null) {
                        sellPrice = GameMenu.roles[GameMenu.roleIndex].equips[GameView.instance.scene.menuScreen.equipIndex].getSellPrice();
                        GameMenu.roles[GameMenu.roleIndex].equips[GameView.instance.scene.menuScreen.equipIndex] = null;
                        GameView.instance.scene.menuScreen.refreshEquipList();
                        GameData.updateRoles(new Hero[]{GameMenu.roles[GameMenu.roleIndex]});
                     } else {
                        sellPrice = equipItem.getSellPrice();
                        GameData.roleEquips[GameView.instance.scene.menuScreen.equipIndex] = GameData.equipItem(GameData.roleEquips[GameView.instance.scene.menuScreen.equipIndex], equipItem);
                        GameView.instance.scene.menuScreen.refreshEquipList();
                     }

                     GameData.addGold(sellPrice);
                     GameMenu.pendingTarget = null;
                     GameMenu.popupBox = null;
                  }

                  // Shown for any sub-mode, with 0 when the sub-mode is not 4.
                  GameView.instance.showNotice("获得银两" + sellPrice, true);
               } else if(this.action == 19) {
                  GameView.instance.scene.menuScreen.showNameInput();
               } else if(this.action == 20) {
                  GameMenu.roles[GameMenu.roleIndex].skills[GameMenu.skillIndex].levels[GameMenu.levelIndex] = (byte) GameView.instance.scene.menuScreen.skillList.getSelectedValue();
                  GameMenu.roles[GameMenu.roleIndex].skills[GameMenu.skillIndex].selected = 0;
                  if(GameMenu.roles[GameMenu.roleIndex].skills[GameMenu.skillIndex].isReady()) {
                     GameView.instance.scene.menuScreen.loadSkillAnimation(GameMenu.roles[GameMenu.roleIndex]);
                  }
               } else if(this.action == 16) {
                  GameView.instance.screen.state = 13;
               } else if(this.action == 18) {
                  // Progress is saved before the music stops and the main menu opens. With
                  // moreSleep set, a 200 ms pause follows the save, and an interrupt just ends the
                  // pause early.
                  GameData.saveProgress();
                  if(Config.moreSleep) {
                     try {
                        System.gc();
                        Thread.sleep(200L);
                     } catch (InterruptedException e) {
                     }
                  }

                  Main.instance.stopMusic();
                  Main.instance.showMenu();
               }

               this.hide();
            }
         } else if(keyCode == KeyCodes.softRightCode) {
            if(this.action == 1) {
               GameView.instance.scene.scriptRunner.jump(0);
            }

            this.hide();
         }
      }
   }

   /**
    * Besides clearing the dialog, releases the view for input. If a script is waiting on this
    * dialog, it is resumed with jump(3).
    */
   private void hide() {
      GameView.instance.uiBusy = false;
      this.visible = false;
      this.textBox = null;
      this.action = 0;
      GameView.instance.currentPanel = null;
      if(GameView.instance.scene != null && GameView.instance.scene.scriptRunner != null && GameView.instance.scene.scriptRunner.waiting) {
         GameView.instance.scene.scriptRunner.waiting = false;
         GameMenu.popupBox = null;
         GameView.instance.scene.scriptRunner.jump(3);
      }

   }
}
