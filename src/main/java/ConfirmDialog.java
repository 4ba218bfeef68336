/*
 * Shows a modal message box or yes/no prompt and carries out the confirmed choice. show() stores
 * the text and type. draw() lays out a centred panel and builds the text Canvas on the first frame
 * after show(). onKey() scrolls that text, or runs the branch picked by the caller-set action
 * field. hide() clears the dialog and the reference held in Game.ScreenSize.dialogBox, and resumes
 * a script waiting on it by jumping it with 3.
 */
import javax.microedition.lcdui.Graphics;

public final class ConfirmDialog {

   private boolean visible;
   /**
    * Picks what confirming does. onKey handles 1, 2, 3, 6, 16, 18, 19 and 20, and any other value
    * just closes the dialog. show() leaves it alone, so callers may set it before or after show(),
    * while hide() resets it to 0.
    */
   byte action;
   // 0: message closed with the OK key, 1: yes/no prompt
   private byte dialogType;
   private String message;
   /**
    * Built lazily by draw() and discarded by show() and hide(), so the next frame lays out the
    * current message afresh.
    */
   private Canvas textBox;

   public final void show(String message, int type) {
      // Dropping the old Canvas makes the next draw() wrap the new message instead of reusing the
      // previous layout.
      this.textBox = null;
      this.dialogType = (byte)type;
      this.message = message;
      this.visible = true;
   }

   public final void draw(Graphics g) {
      if(this.visible) {
         if(this.dialogType == 1 || this.dialogType == 0) {
            // The panel starts at x = 30 and leaves 15 pixels at the right edge; the text area
            // holds three font lines plus 10 pixels of padding.
            int menuWidth = Game.ScreenSize.width - 30 - 15;
            int textHeight;
            int boxHeight = (textHeight = 3 * DrawUtil.fontHeight + 10) + 30;
            // The default box leaves 15 pixels below the text for the hint; the box grows when the
            // hint plus 5 pixels is taller. For example, with fontHeight 16, textHeight is 58 and
            // the default box is 88; since 21 > 15 the box becomes 58 + 15 + 21 = 94.
            if(this.dialogType == 0) {
               if(DrawUtil.fontHeight + 5 > 15) {
                  boxHeight = textHeight + 15 + DrawUtil.fontHeight + 5;
               }
            } else if(this.dialogType == 1) {
               if(MenuRenderer.keyHintImage == null) {
                  // The yes/no hint image is cached in a shared static, so it loads once; if
                  // loading fails it stays null and the default height is kept.
                  MenuRenderer.keyHintImage = ImageLoader.loadImage("/sys/yn.png", 0);
               }

               if(MenuRenderer.keyHintImage != null && MenuRenderer.keyHintImage.getHeight() + 5 > 15) {
                  boxHeight = textHeight + 15 + MenuRenderer.keyHintImage.getHeight() + 5;
               }
            }

            // Centres the box vertically; the text then starts 15 pixels below its top and 15
            // pixels right of the panel edge, at x = 45.
            int y = (Game.ScreenSize.height - boxHeight) / 2;
            MenuScreen.drawPanel(g, 30, y, menuWidth, boxHeight, 2);
            int textY = y + 15;
            int textWidth = menuWidth - 30 - MenuRenderer.frameWidth;
            if(this.textBox == null) {
               this.textBox = new Canvas();
               this.textBox.setPosition(45, textY);
               this.textBox.setSize(textWidth, textHeight);
               this.textBox.addLine(this.message, "|", 3618615);
               // Caps maxHeight at the real text height before layout(), so a message shorter than
               // three lines is not treated as the full three-line area.
               if(this.textBox.getTextHeight() < this.textBox.maxHeight) {
                  this.textBox.maxHeight = this.textBox.getTextHeight();
               }

               this.textBox.layout();
            }

            if(this.textBox != null) {
               this.textBox.drawContent(g, 2);
            }

            if(this.dialogType == 0) {
               if(GameConfig.useTouchScreen) {
                  // On touch screens the whole panel is registered as the OK area, and it is
                  // rebuilt each frame because the position depends on the box height.
                  MenuRenderer.softKeyOkRect = new int[]{30, y, menuWidth, boxHeight};
               }

               // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the hint is centred under the
               // text and sits 5 pixels above the panel bottom.
               DrawUtil.drawText(g, "确定键继续", 45 + textWidth / 2, y + boxHeight - 5, 16769628, 15626775, 33);
            } else if(this.dialogType == 1) {
               MenuRenderer.drawKeyHints(g, (byte)3, 45, y + boxHeight - 5, menuWidth + 30 - 15);
            }
         }
      }
   }

   /**
    * Forwards code 6 to the text box. onKey also uses it to keep scrolling a type-0 message whose
    * text is not yet at its end.
    */
   private void onCancel() {
      if(this.textBox != null) {
         this.textBox.handleKey(6);
      }

   }

   /**
    * The codes tested are the values KeyCodes.mapKeyCode produces: 1 up, 6 down, 8 fire, SELECT
    * and BACK. Nothing happens while the dialog is hidden.
    */
   public final void onKey(int keyCode) {
      if(this.visible) {
         if(keyCode == 1) {
            if(this.textBox != null) {
               this.textBox.handleKey(1);
            }
         } else if(keyCode == 6) {
            this.onCancel();
         } else if(keyCode == KeyCodes.SELECT || keyCode == 8) {
            if(this.dialogType == 0) {
               // A plain message closes only once its text has scrolled to the end; before that,
               // each confirm press scrolls it on.
               if(this.textBox != null && this.textBox.isAtEnd()) {
                  if(this.action == 1) {
                     Game.ScreenSize.scene.scriptRunner.jump(0);
                  }

                  this.hide();
               } else {
                  this.onCancel();
               }
            } else if(this.dialogType == 1) {
               if(this.action == 1) {
                  Game.ScreenSize.scene.scriptRunner.jump(0);
               } else if(this.action == 2) {
                  // The gift store is created on first use and kept on the scene, so later prompts
                  // reuse it.
                  if(Game.ScreenSize.scene.extraScreen == null) {
                     Game.ScreenSize.scene.extraScreen = new SilverStore();
                  }

                  Game.ScreenSize.scene.extraScreen.loadGiftData();
               } else if(this.action == 3) {
                  int gold = 0;
                  if(MenuScreen.subMode == 7) {
                     if(Game.ScreenSize.scene.menuScreen != null && Game.ScreenSize.scene.menuScreen.equipBag != null) {
                        Equipment equipItem = Game.ScreenSize.scene.menuScreen.equipBag.getSelectedEquipment();
                        byte slot = -1;
                        if(equipItem != null) {
                           // Bag equipment is grouped by level, so level-3 equipment lives in
                           // equipBag[2]; with nothing selected the slot stays -1 and nothing is
                           // sold.
                           slot = (byte)(equipItem.getLevel() - 1);
                        }

                        if(slot >= 0) {
                           short sellPrice = equipItem.getSellPrice();
                           GameData.addGold(sellPrice);
                           GameData.equipBag[slot] = GameData.removeEquipment(GameData.equipBag[slot], equipItem);
                           Game.ScreenSize.scene.menuScreen.buildEquipList();
                           // When the rebuilt list is missing or empty, subMode drops to 6 so the
                           // menu leaves the empty list.
                           if(Game.ScreenSize.scene.menuScreen.equipBag == null || Game.ScreenSize.scene.menuScreen.equipBag.getItemCount() <= 0) {
                              MenuScreen.subMode = 6;
                           }

                           MenuScreen.targetX = null;
                        }
                     }
                  } else if(MenuScreen.subMode == 8) {
                     short item = Game.ScreenSize.scene.menuScreen.itemBag.getSelectedGoods().itemId;
                     short price;
                     // Sells the whole stack: a price of 20 with 3 held adds 60 gold. The loop
                     // below then removes the first items entry with that id, and the message
                     // shows the gold, 0 if nothing was paid.
                     if(Inventory.findIndex(item) >= 0 && (price = Game.ScreenSize.scene.menuScreen.itemBag.getSelectedGoods().getSellPrice()) > 0) {
                        GameData.addGold(gold = price * Inventory.countOf(item));
                     }

                     for(short i = 0; i < GameData.items.length; ++i) {
                        if(GameData.items[i].itemId == item) {
                           GameData.items = Inventory.removeAt(GameData.items, i);
                           break;
                        }
                     }

                     Game.ScreenSize.scene.menuScreen.buildBagList();
                     if(Game.ScreenSize.scene.menuScreen.itemBag == null || Game.ScreenSize.scene.menuScreen.itemBag.getItemCount() <= 0) {
                        MenuScreen.subMode = 6;
                     }

                     MenuScreen.targetX = null;
                     Game.ScreenSize.showMessage("获得银两" + gold, true);
                  }
               } else if(this.action == 6) {
                  short sellPrice = 0;
                  if(MenuScreen.subMode == 4) {
                     Equipment equipItem;
                     // With no equipment selected in the slot's list, the hero's worn item in that
                     // slot is sold and cleared, and only that hero is saved; otherwise the
                     // selected bag item is removed from equipBag at the same slot index.
                     if((equipItem = Game.ScreenSize.scene.menuScreen.equipSlots[Game.ScreenSize.scene.menuScreen.slotIndex].getSelectedEquipment()) == null) {
                        sellPrice = MenuScreen.roles[MenuScreen.roleIndex].equipments[Game.ScreenSize.scene.menuScreen.slotIndex].getSellPrice();
                        MenuScreen.roles[MenuScreen.roleIndex].equipments[Game.ScreenSize.scene.menuScreen.slotIndex] = null;
                        Game.ScreenSize.scene.menuScreen.refresh();
                        GameData.saveHeroes(new Hero[]{MenuScreen.roles[MenuScreen.roleIndex]});
                     } else {
                        sellPrice = equipItem.getSellPrice();
                        GameData.equipBag[Game.ScreenSize.scene.menuScreen.slotIndex] = GameData.removeEquipment(GameData.equipBag[Game.ScreenSize.scene.menuScreen.slotIndex], equipItem);
                        Game.ScreenSize.scene.menuScreen.refresh();
                     }

                     GameData.addGold(sellPrice);
                     MenuScreen.targetX = null;
                     MenuScreen.popupBox = null;
                  }

                  // Shown for action 6 in any sub-mode, with 0 when subMode is not 4.
                  Game.ScreenSize.showMessage("获得银两" + sellPrice, true);
               } else if(this.action == 19) {
                  Game.ScreenSize.scene.menuScreen.confirmSkill();
               } else if(this.action == 20) {
                  // Stores the selected learned skill as step comboStep of the combo and resets
                  // its rate to 0; once every step is filled, the hero is selected again.
                  MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].requiredIds[MenuScreen.comboStep] = (byte) Game.ScreenSize.scene.menuScreen.learnedSkills.getSelectedValue();
                  MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].rate = 0;
                  if(MenuScreen.roles[MenuScreen.roleIndex].comboSkills[MenuScreen.comboIndex].isFulfilled()) {
                     Game.ScreenSize.scene.menuScreen.selectHero(MenuScreen.roles[MenuScreen.roleIndex]);
                  }
               } else if(this.action == 16) {
                  Game.ScreenSize.mainMenu.state = MainMenu.STATE_EXIT_PAGE;
               } else if(this.action == 18) {
                  GameData.saveProgress();
                  // With moreSleep, garbage collection and a 200 ms pause run between saving and
                  // leaving for the main menu.
                  if(GameConfig.moreSleep) {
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
         } else if(keyCode == KeyCodes.BACK) {
            // Declining still jumps the script to 0 for action 1, just as confirming does.
            if(this.action == 1) {
               Game.ScreenSize.scene.scriptRunner.jump(0);
            }

            this.hide();
         }
      }
   }

   private void hide() {
      Game.ScreenSize.paused = false;
      this.visible = false;
      this.textBox = null;
      this.action = 0;
      Game.ScreenSize.dialogBox = null;
      // A script paused on this dialog is released: its popup box is cleared and it jumps with 3.
      if(Game.ScreenSize.scene != null && Game.ScreenSize.scene.scriptRunner != null && Game.ScreenSize.scene.scriptRunner.waiting) {
         Game.ScreenSize.scene.scriptRunner.waiting = false;
         MenuScreen.popupBox = null;
         Game.ScreenSize.scene.scriptRunner.jump(3);
      }

   }
}
