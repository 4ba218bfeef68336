/*
 * Shows a store screen that sells a fixed amount of silver per purchase and previews the bonus
 * reward for each cumulative purchase count. loadGiftData reads the reward tiers from
 * "/data/gift.txt" and builds the first menu. paint and keyPressed either run that menu in state 1
 * or hand everything to the scene's payScreen when state is 3 and a pay screen exists. onSmsResult
 * receives the payment outcome and, on success, grantSilver credits silver, applies the tier
 * reward, saves, and appends the next tier preview. ItemShop.yy holds the purchase count that this
 * class reads and increments.
 */
import javax.microedition.lcdui.Graphics;

public final class SilverStore implements Drawable {
   byte state;
   /**
    * One reward grid per tier; index i covers cumulative purchase i+1, and the last tier also
    * covers every later purchase.
    */
   private int[][][] giftTable;
   /**
    * Defaults to 10 until loadGiftData replaces it with the tier count from the file.
    */
   private byte maxPurchases = 10;
   /**
    * Zero-based tier currently previewed; it stays within 0..maxPurchases-1 and wraps at both
    * ends.
    */
   private byte purchaseIndex;
   private String menuTitle;
   private Canvas menu;
   private short menuX;
   private short menuY;
   private short menuWidth;
   private short menuHeight;
   private byte titleOffsetY = 8;
   private int silverPerPurchase = 8000;
   private byte itemId;

   public SilverStore() {
      this.menuX = 20;
      // On a 176-pixel screen the margin shrinks to 10, giving a 156-pixel menu width; at 240
      // pixels the margin is 20 and the width is 200.
      if (Game.ScreenSize.width <= 176) {
         this.menuX = 10;
      }

      // The menu starts below the title row with 8 pixels above and below it; with fontHeight 16,
      // menuY is 32.
      this.menuY = (short)(this.titleOffsetY + DrawUtil.fontHeight + this.titleOffsetY);
      this.menuWidth = (short)(Game.ScreenSize.width - (this.menuX << 1));
      // The bottom reserves a border plus one text row for the scrolling status line, with 3 more
      // pixels of gap.
      this.menuHeight = (short)(Game.ScreenSize.height - this.menuY - (MenuRenderer.borderWidth + DrawUtil.fontHeight) - 3);
      this.itemId = ItemShop.ITEM_TABLE[8][0];
   }

   public final void loadGiftData() {
      if (GameConfig.noCache) {
         ImageLoader.clearCache();
      }

      String text;
      text = DrawUtil.readText("/data/gift.txt");
      String[][] rows;
      // If the section is missing, giftTable stays null, state is not set to 1, and the screen
      // never shows the menu.
      if ((rows = DrawUtil.parseSections(text, "buymoney:", "end", null, "\t")) != null) {
         this.maxPurchases = (byte)rows.length;
         this.giftTable = new int[this.maxPurchases][][];

         for(int i = 0; i < rows.length; ++i) {
            // Only the second tab-separated column of each row is used; it is split into a grid
            // first by "|" and then by ",".
            this.giftTable[i] = DrawUtil.parseIntGrid(rows[i][1], "|", ",");
         }

         this.buildPurchaseMenu(true);
         this.state = 1;
         Game.ScreenSize.scene.pendingSwitch = true;
      }

      if (GameConfig.noCache) {
         ImageLoader.clearCache();
      }

   }

   public final void paint(Graphics graphics) {
      MenuScreen.drawBackground(graphics, true, (Canvas)null);
      if (this.state == 1) {
         if (!Game.ScreenSize.paused) {
            // Which key hints are shown depends on whether the menu has more content below; at the
            // end, the select key starts a purchase.
            if (this.menu != null && !this.menu.isAtEnd()) {
               MenuRenderer.drawKeyHints(graphics, (byte)2, MenuRenderer.borderWidth, Game.ScreenSize.height - MenuRenderer.borderWidth, Game.ScreenSize.width - MenuRenderer.borderWidth);
            } else {
               MenuRenderer.drawKeyHints(graphics, (byte)3, MenuRenderer.borderWidth, Game.ScreenSize.height - MenuRenderer.borderWidth, Game.ScreenSize.width - MenuRenderer.borderWidth);
            }
         }

         graphics.setColor(255);
         graphics.drawString("购买银两", Game.ScreenSize.width / 2, this.titleOffsetY, 17);
         this.menu.paint(graphics);
         String info;
         info = "已购买银两 " + ItemShop.yy + " 次，拥有银两：" + GameData.silver;
         MenuRenderer.drawScrollingText(graphics, info, MenuRenderer.rowHeight + MenuRenderer.borderWidth, Game.ScreenSize.height - (MenuRenderer.borderWidth + DrawUtil.fontHeight), Game.ScreenSize.width - 2 * (MenuRenderer.rowHeight + MenuRenderer.borderWidth), DrawUtil.fontHeight, 8, 1, 16711680);
      } else if (this.state == 3 && Game.ScreenSize.scene.payScreen != null) {
         Game.ScreenSize.scene.payScreen.paint(graphics);
      }

   }

   protected final void keyPressed(int key) {
      if (this.state == 1) {
         if (key == KeyCodes.BACK) {
            Game.ScreenSize.scene.extraScreen = null;
            Game.ScreenSize.scene.pendingSwitch = false;
            if (GameConfig.noCache) {
               ImageLoader.clearCache();
            }

            return;
         }

         // Keys 2 and 5 step the previewed tier down and up with wraparound; any other non-select
         // key scrolls the menu.
         if (key != 8 && key != KeyCodes.SELECT) {
            if (key == 2) {
               if (this.purchaseIndex > 0) {
                  --this.purchaseIndex;
               } else {
                  this.purchaseIndex = (byte)(this.maxPurchases - 1);
               }

               this.buildPurchaseMenu(true);
               return;
            }

            if (key == 5) {
               if (this.purchaseIndex < this.maxPurchases - 1) {
                  ++this.purchaseIndex;
               } else {
                  this.purchaseIndex = 0;
               }

               this.buildPurchaseMenu(true);
               return;
            }

            if (this.menu != null) {
               this.menu.handleKey(key);
               return;
            }
         } else if (this.menu != null) {
            // Select first scrolls the menu; a purchase is offered only once its content has been
            // read to the end.
            if (!this.menu.isAtEnd()) {
               this.menu.handleKey(6);
               return;
            }

            String payText;
            payText = "购买银两 " + this.silverPerPurchase + "，并获得丰富奖励";
            // This store is passed as the callback, so the payment result comes back through
            // onSmsResult.
            ItemShop.showPayDialog(this.itemId, payText, 1, this, 2);
         }
      } else if (this.state == 3 && Game.ScreenSize.scene.payScreen != null) {
         Game.ScreenSize.scene.payScreen.handleKey(key);
      }

   }

   /**
    * The count is incremented before the tier is chosen, so the first purchase uses tier 0; with
    * 10 tiers, a 12th purchase clamps to tier 9.
    */
   public final void grantSilver() {
      int amount = this.silverPerPurchase;
      GameData.silver += amount;
      this.menu = new Canvas();
      this.menu.setPosition(this.menuX, this.menuY);
      this.menu.setSize(this.menuWidth, this.menuHeight);
      ItemShop.yy++;
      this.menu.addLine("已获得银两 " + amount, (String)null, 255);
      byte rewardIndex = (byte)(ItemShop.yy - 1);
      if (ItemShop.yy > this.maxPurchases) {
         rewardIndex = (byte)(this.maxPurchases - 1);
      }

      String[] rewards;
      // Rewards are applied only when the tier produces a description; otherwise only the silver
      // is credited.
      if (this.giftTable != null && (rewards = GiftRewardScreen.describeRewards(this.giftTable[rewardIndex])) != null) {
         GiftRewardScreen.applyRewards(this.giftTable[rewardIndex]);
         this.menu.addLine("另外已获得“累计购买 " + ItemShop.yy + " 次”的奖励如下：", (String)null, 16711680);
         this.menu.addLine(rewards, (String)null, 16711680);
      }

      ItemShop.saveData();
      // Slot 0 is saved and the message is shown, except when the scene is in sub-state 3 with a
      // view whose return state is 2, or when GameScene.hasReturnPoint is set.
      if ((Game.ScreenSize.scene.subState != 3 || Game.ScreenSize.scene.view == null || Game.ScreenSize.scene.view.returnState != 2) && !GameScene.hasReturnPoint) {
         GameData.saveSlot(0);
         Game.ScreenSize.showMessage("购买成功，已保存到第1个记录，谢谢支持！", (byte)0, 0);
      }

      this.menu.addLine("是否继续购买？", (String)null, 0);
      // Passing false appends the current tier preview below the purchase summary in the same menu
      // instead of replacing it.
      this.buildPurchaseMenu(false);
      this.state = 1;
   }

   private void buildPurchaseMenu(boolean createMenu) {
      if (createMenu) {
         this.menu = new Canvas();
         this.menu.setPosition(this.menuX, this.menuY);
         this.menu.setSize(this.menuWidth, this.menuHeight);
      }

      // The title shows the one-based tier number, so index 0 reads as purchase 1.
      this.menuTitle = "累计购买 " + (this.purchaseIndex + 1) + " 次";
      this.menu.addLine("每次可获得银两 " + this.silverPerPurchase, (String)null, 255);
      if (MainMenu.sliderArrow == null) {
         // The arrow image is loaded once and shared through MainMenu, so later rebuilds reuse it.
         MainMenu.sliderArrow = ImageLoader.loadImage("/sys/240menuar01.png", 0);
      }

      this.menu.addImage(MainMenu.sliderArrow, MainMenu.sliderArrow.getWidth() / 2, MainMenu.sliderArrow.getHeight(), 0);
      this.menu.addSpacing(8);
      this.menu.drawTextLine(this.menuTitle, 16711680);
      this.menu.addSpacing(8);
      this.menu.addImage(MainMenu.sliderArrow, MainMenu.sliderArrow.getWidth() / 2, MainMenu.sliderArrow.getHeight(), 1);
      this.menu.setAlignment((byte)2);
      String[] rewards;
      if (this.giftTable != null && (rewards = GiftRewardScreen.describeRewards(this.giftTable[this.purchaseIndex])) != null) {
         // The last tier gets different wording, because grantSilver clamps every purchase beyond
         // the tier count to it.
         if (this.purchaseIndex + 1 >= this.maxPurchases) {
            this.menu.addLine("累计购买 " + this.maxPurchases + " 次以上（包括" + this.maxPurchases + "次）将获得以下奖励：", (String)null, 16711680);
         } else {
            this.menu.addLine("累计购买 " + (this.purchaseIndex + 1) + " 次将获得以下奖励：", (String)null, 16711680);
         }

         this.menu.addLine(rewards, (String)null, 16711680);
      }

      // layout runs after all lines are added, so the menu's sizing covers everything appended on
      // both paths.
      this.menu.layout();
   }

   public final void onSmsResult(int result, String message) {
      // Result 0 counts as success and credits experience before granting. Any other result
      // returns to the menu, and the pay screen is cleared in both cases.
      if (result == 0) {
         ItemShop.totalExp += 2;
         this.grantSilver();
      } else {
         this.state = 1;
         Game.ScreenSize.showMessage("购买失败", true);
      }

      Game.ScreenSize.scene.payScreen = null;
   }
}
