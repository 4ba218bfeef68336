/*
 * Runs an in-game shop screen. It loads a menu tree and per-item tables from text config, lists
 * the items under the current parent, shows an info panel for a chosen leaf, and then either
 * deducts silver or opens a payment screen before applying the item's effect. handleKey and paint
 * both dispatch on state (0 list, 1 info, 2 success, 3 paying), and defer to the scene's extra
 * screen while a switch is pending. Purchase flags and counters are static, so they outlive any
 * shop instance. saveData and loadData serialize them in one fixed field order that both must
 * keep. onSmsResult turns a payment result into either completePurchase or closing or resetting
 * the shop.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemShop implements Drawable
{
  //道具ID
  static short itemId;
  //道具信息表，每行第0项为道具类型，第1项为计费代码
  static final byte ITEM_TABLE[][] = 
  {
    {0, 2, 2, 1},
    {1, 3, 3, 0},
    {2, 4, 4, 0},
    {3, 13, 13, 2},
    {4, 14, 10, 5},
    {5, 21, 17, 0},
    {6, 22, 17, 2},
    {7, 23, 17, 5},
    {8, 6, 6, 4},
    {9, 24, 17, 5},
    {10, 38, 3, 0},
    {11, 25, 17, 0},
    {12, 26, 17, 1},
    {13, 39, 17, 0},
    {14, 27, 17, 0},
    {15, 3, 3, 0},
    {16, 25, 17, 5},
    {17, 36, 17, 5},
    {18, 11, 11, 5},
    {19, 15, 15, 2},
    {20, 9, 9, 0},
    {21, 28, 17, 0},
    {22, 1, 1, 3},
    {23, 1, 1, 0},
    {24, 17, 17, 0},
    {25, 10, 17, 5},
    {26, 18, 17, 5},
    {27, 16, 17, 5},
    {28, 17, 17, 5}
  };
  
  //状态
  //0：显示道具列表
  //1：显示道具说明
  //2：已购买成功
  //3：付款中
  byte state;
  //购买结束后交给界面的状态，为6时购买后停留在本界面
  byte resultCode;
  //自定义的道具说明
  String customNote;
  //标题
  String title;

  //道具对应的菜单项
  private String menu[][];
  //道具说明
  private String note[];
  //购买道具的数量
  private short buyCount[];
  //购买道具的支付方式与价格
  //{2,100} 表示花费100银两购买
  private int buyPrice[][];
  //购买道具所赠送的银两
  private short giveMoney[];
  
  //当前一级中显示的菜单项
  private String newMenu[][];
  /**
   * Rebuilt by refreshList from newMenu in the same order, so one selMenu value indexes both the
   * list and newMenu.
   */
  private MenuList list;
  /**
   * Index into newMenu and list. refreshList clamps it to the last item when a level has fewer
   * entries.
   */
  private short selMenu;
  //当前显示的上级菜单ID
  private short slmid;
  //选中项在menu中的下标
  private short menuIndex;
  
  //显示区域
  private short ox;
  /**
   * oy, ww and wh are set once in the constructor from the screen size and shared by the list, the
   * info panel and the result panel.
   */
  private short oy;
  private short ww;
  private short wh;
  /**
   * Text panel for state 1, built by showItemInfo. paint moves it down by flyH while the flight
   * animation is shown.
   */
  private Canvas infoPanel;
  /**
   * Result panel for state 2. completePurchase creates it lazily, and BACK in state 2 sets it to
   * null so that the next success starts empty. The experience branch adds hero lines to it before
   * the summary line.
   */
  private Canvas aboutMe;
  
  //累计支付金额
  static int totalExp;
  //[1]购买次数，[2]当前倍数
  static short[]expTemp = {0, 0, 1};
  /**
   * Same layout as expTemp: [1] counts purchases and [2] holds the current multiplier, which
   * starts at 1 and is capped at 3. A drop-rate purchase sets it straight to 3.
   */
  static short[]dropTemp = {0, 0, 1};
  /**
   * Set by its own purchase and also by the ITEM_TABLE[11] purchase. Once set, the entry is drawn
   * with the highlight colour and showItemInfo refuses it.
   */
  static boolean lockInitA;
  static byte rowSize = 40;
  static boolean lockInitB;
  static byte[]dxy = {0, 0};
  static short yy;
  /**
   * Number of ITEM_TABLE[9] purchases. Each one is reported as +50%, and any value above 0 blocks
   * a further purchase.
   */
  static short kk;
  static boolean rr;
  static boolean chE5;
  /**
   * Ids recorded by ITEM_TABLE[22] purchases, with no duplicates added. The array is persisted
   * behind a short length prefix.
   */
  static short[] gifts;
  static boolean snb;
  static byte saveMode = 1;
  static boolean showlaa;
  static boolean cy;
  /**
   * Count of ITEM_TABLE[17] purchases. Any value above 0 marks the entry and blocks buying it
   * again.
   */
  static byte gg;
  //九天金鹏附赠的属性加成，顺序对应Hero.attrNames
  static final short flyBonus[] = new short[] {
    200,
    100,30,50,20,20,
    20
  };
  /**
   * Set together with gg on an ITEM_TABLE[17] purchase and written as the last field of the shop
   * record.
   */
  static boolean av;
  // +50% equipment attributes and sell price (read by Equipment and Inventory); no purchase in this file sets it
  static boolean unlockedAttrD;
  //当前道具类型
  byte sbyte;

  /**
   * Type codes stored per draw in bonusType by the lottery branch. The silver draw writes the
   * literal 0, which equals bonusMoney.
   */
  private byte bonusMoney = 0;
  private byte bonusItem = 1;
  private byte bonusEquip = 2;

  /**
   * Per-draw record of the last lottery, sized by buyCount. bonusIndex values are 1-based
   * positions in the matching pool list.
   */
  private byte[] bonusType;
  private byte[] bonusIndex;
  /**
   * Reward pools read from config by readShortArray. Each lottery draw picks one entry of one
   * pool.
   */
  private short[] ernieMoneyList;
  private short[] ernieItemList;
  private short[] ernieEquipList;
  
  /**
   * 1 means paid through the payment screen and 2 means paid in silver. paint copies it from
   * buyPrice column 0 for the highlighted leaf, and showItemInfo refreshes it when resultCode is
   * 6.
   */
  byte payType;
  int payNum;
  //附送的银两
  int getMoney;

  /**
   * Created only in showItemInfo for ITEM_TABLE[17] on screens taller than 220 pixels, and
   * released on a failed or cancelled payment.
   */
  private AnimationPlayer flyPlayer;
  /**
   * Counts how many times the current direction clip is replayed before paint switches to the next
   * direction.
   */
  private byte flyTime = 3;
  private short flyy;
  private short flyH;
  /**
   * Gap above and below the title row. It feeds oy, so the list starts just under the title.
   */
  private byte margin = 8;

  /**
   * 初始化显示区域
   */
  public ItemShop()
  {
    // Narrow screens (176 pixels wide or less) get a 10 pixel side inset instead of 20. For
    // example, a 240 pixel wide screen gives ww = 240 - 40 = 200.
    ox = 20;
    if(Game.ScreenSize.width <= 176) ox = 10;
    oy = (short)(margin + DrawUtil.fontHeight + margin);
    ww = (short)(Game.ScreenSize.width-(ox<<1));
    // The height leaves room below the list for the soft-key row and the one-line silver text,
    // plus a 3 pixel gap.
    wh = (short)(Game.ScreenSize.height-oy-(MenuRenderer.borderWidth+DrawUtil.fontHeight)-3);
  }
  
  /**
   * 描述：载入资源信息
   * @param data
   */
  public final void loadConfig(String data)
  {
    // With noCache on, the image cache is cleared before and after parsing to keep memory low
    // during loading.
    if(GameConfig.noCache)
      ImageLoader.clearCache(0);
    
    //数据预处理
    data = DrawUtil.readText(data);
    // Each table is the section between its key and "end", split on '='. A menu row holds its own
    // id in [0], parent id in [1], label in [2] and, optionally, item type in [3] and a store
    // argument in [4]. A row's index in menu is also its index into note, buyCount, buyPrice and
    // giveMoney, through menuIndex.
    menu = DrawUtil.parseTable(data, "menu:", "end","=");
    note = DrawUtil.parseStrings(data, "note:", "end", "=");
    buyCount = DrawUtil.parseShorts(data, "buyCount:", "end", "=");
    buyPrice = DrawUtil.parseIntTable(data, "buyPrice:", "end", "=");
    giveMoney = DrawUtil.parseShorts(data, "giveMoney:", "end", "=");

    Inventory.loadTable();
    ernieMoneyList = DrawUtil.readShortArray(data, "ErnieMoneyList");
    ernieItemList = DrawUtil.readShortArray(data, "ErnieGetItemList");
    ernieEquipList = DrawUtil.readShortArray(data, "ErnieGetEquipList");
    // slmid starts at 0, so the first list shows the rows whose parent column is 0.
    refreshCurrentMenu();
    if(GameConfig.noCache)
      ImageLoader.clearCache(0);
  }
  
  //取出当前上级菜单下的菜单项
  private void refreshCurrentMenu()
  {
    // Collects, in config order, the rows whose parent column equals slmid.
    Vector temp = new Vector(1, 1);
    for(int i = 0; menu != null && i < menu.length; i++)
    {
      if(DrawUtil.parseShort(menu[i][1]) == slmid)
        temp.addElement(menu[i]);
    }
    // When no row matches, newMenu keeps its earlier contents and the previous level stays on
    // screen.
    if(temp.size() > 0)
    {
      newMenu = new String[temp.size()][];
      temp.copyInto(newMenu);
    }
    refreshList();
  }
  
  /**
   * 刷新列表
   */
  private void refreshList()
  {
    // The same MenuList is reused across levels, and only its items are cleared.
    if(list == null)
    {
      list = new MenuList();
    }
    else
    {
      list.clear();
    }
    list.displayMode = 0;
    if(newMenu != null)
    {
      for(short idx=0; idx<newMenu.length; idx++) 
      {
        int borderColor = 0x373737;
        //已经拥有的道具换色显示
        if(newMenu[idx].length >= 4) 
        {
          byte temp = DrawUtil.parseByte(newMenu[idx][3]);
          boolean disabled = false;
          
          if(temp == ITEM_TABLE[3][0] && expTemp[2] >= 3) 
          {
            disabled = true;
          }
          else if(temp == ITEM_TABLE[4][0] && dropTemp[2] >= 3) 
          {
            disabled = true;
          }
          else if(temp == ITEM_TABLE[5][0] && lockInitA) 
          {
            disabled = true;
          }
          else if(temp == ITEM_TABLE[6][0] && lockInitB) 
          {
            disabled = true;
          }
          else if(temp == ITEM_TABLE[9][0] && kk > 0) 
          {
            disabled = true;
          }
          else if(temp == ITEM_TABLE[11][0] && rr) 
          {
            disabled = true;
          }
          else if(temp == ITEM_TABLE[14][0] && chE5) 
          {
            disabled = true;
          }
          else if(temp == ITEM_TABLE[17][0] && gg > 0) 
          {
            disabled = true;
          }
          else if(temp == ITEM_TABLE[18][0] && snb) 
          {
            disabled = true;
          }
          else if(temp == ITEM_TABLE[20][0] && showlaa) 
          {
            disabled = true;
          }
          
          if(disabled) 
          {
            borderColor = 0xff00ff;
          }
        }
        // The item id passed is the row's index in newMenu, which keeps list positions aligned
        // with selMenu.
        list.addItem(newMenu[idx][2], null, 0, 0, 0, idx, 1, borderColor);
      }
    }
    // The first index is set before clamping, so an empty list is never indexed. When selMenu is
    // past the end, it drops to the last item.
    if(list.getItemCount() > 0)
    {
      list.selectedIndex = 0;
      
      if(selMenu >= list.getItemCount())
      {
        selMenu = (short)(list.getItemCount()-1);
      }
      else
      {
        list.selectedIndex = selMenu;
      }
      list.selectedIndex = selMenu;
    }
  }

  /**
   * 检查菜单中是否有以指定ID为上级的项
   */
  private boolean hasMenuItem(int parentId)
  {
    // A menu id with no children is a leaf, and the rest of the class treats a leaf as a buyable
    // item.
    for(short n1=0; menu != null && n1<menu.length; n1++) 
    {
      if(DrawUtil.parseShort(menu[n1][1]) == parentId)
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * 按键处理：根据状态（道具列表、道具说明、购买成功、付款中）处理按键
   */
  protected final void handleKey(int key)
  {  
    //如果子界面存在则优先处理
    if(Game.ScreenSize.scene.pendingSwitch)
    {
      // While the scene has a switch pending, keys go only to the extra screen, such as the silver
      // store opened by showItemInfo.
      if(Game.ScreenSize.scene.extraScreen != null)
      {
        Game.ScreenSize.scene.extraScreen.keyPressed(key);
      }
      return ;
    }

    // Resetting on every key restarts the bottom scrolling text.
    MenuRenderer.resetScrollState();

    switch(state)
    {
    case 0: //道具列表
      // Both 8 and SELECT confirm. Every other key is handled as back or navigation.
      if(key != 8 && key != KeyCodes.SELECT)
      {
        if(key == KeyCodes.BACK)
        {
          // The parent id of the highlighted row decides the move. A value of 0 or less means the
          // top level, so the shop closes and hands control back through subState 1.
          short parent = DrawUtil.parseShort(newMenu[selMenu][1]);
          if(parent <= 0)
          {
            //已在顶层，退出商店
            Game.ScreenSize.scene.payScreen = null;
            Game.ScreenSize.scene.shopScreen = null;
            Game.ScreenSize.scene.subState = 1;
            if(GameConfig.noCache)
            {
              MenuScreen.releaseImages();
              ImageLoader.clearCache(0);
            }
            return ;
          }
          //回到上一级菜单
          for(int idx=0; menu!=null && idx<menu.length; idx++)
          {
            // Finds the row whose own id is the parent and takes that row's parent as the new
            // level. Example: an item with parent 5, where row 5 has parent 0, sets slmid to 0.
            // selMenu is not reset, and refreshList clamps it.
            if(DrawUtil.parseShort(menu[idx][0]) == parent)
            {
              slmid = DrawUtil.parseShort(menu[idx][1]);
              refreshCurrentMenu();
            }
          }
        }
        else if(key == 1 || key == 6)
        {
          list.handleKey(key, true);
          selMenu = list.selectedIndex;
          return ;
        }
      }
      else
      {
        // A row without a type column counts as type 0 here.
        sbyte = 0;
        if(newMenu != null && newMenu[selMenu] != null && newMenu[selMenu].length >= 4)
        {
          sbyte = DrawUtil.parseByte(newMenu[selMenu][3]);
        }
        // Types 1, 2 and 15 open a store rather than buying. Type 1 gets the item title and the
        // other two get the equipment title. Column 4 is passed on, and 6 is the store's return
        // code.
        if(sbyte == ITEM_TABLE[1][0] || sbyte == ITEM_TABLE[2][0] || sbyte == ITEM_TABLE[15][0])
        {
          Game.ScreenSize.scene.openStore(sbyte == ITEM_TABLE[1][0] ? "买道具" : "买装备",
                             DrawUtil.parseByte(newMenu[selMenu][4]),
                             "随身店", (byte)6);
          return ;
        }
        short newMenuIdx = DrawUtil.parseShort(newMenu[selMenu][0]);
        // A leaf goes to the info step. resultCode 6 keeps the shop open after the purchase, with
        // the success panel.
        if(!hasMenuItem(newMenuIdx))
        {
          resultCode = 6;   //购买成功后停留在本界面
          sbyte = DrawUtil.parseByte(newMenu[selMenu][3]);
          showItemInfo(sbyte);
          return ;
        }
        //进入下一级菜单
        slmid = newMenuIdx;
        selMenu = 0;
        refreshCurrentMenu();
      }
      break;
    case 1: //道具说明
      // BACK reuses the failure path with the reason that suppresses the failure message. With
      // resultCode 6, that path returns to the list.
      if(key == KeyCodes.BACK)
      {
        onSmsResult(1, "返回");
        return;
      }
      // Keys other than confirm scroll the description panel.
      if(key != 8 && key != KeyCodes.SELECT)
      {
        if(infoPanel != null)
        {
          infoPanel.handleKey(key);
          return ;
        }
      }
      else if(infoPanel != null)
      {
        //说明未看完时先向下翻
        if(!infoPanel.isAtEnd())
        {
          infoPanel.handleKey(6);
          return ;
        }
        // A silver price is checked against the balance. When it is short, a query dialog is
        // shown. Otherwise completePurchase deducts the amount.
        if(payType == 2) //银两支付
        {
          if(GameData.silver < payNum)
          {
            Game.ScreenSize.showMessage("银两不够，是否便捷购买银两？", (byte)1, 2);
            return ;
          }
          completePurchase();
          return ;
        }
        // For ITEM_TABLE[17], showItemInfo showed the panel instead of opening payment, so payment
        // opens here with a description built from flyBonus. Each attribute above 0 is listed with
        // its name from Hero.attrNames.
        if(sbyte == ITEM_TABLE[17][0])
        {
          StringBuffer dd = new StringBuffer();
          dd.append("上古神兽“九天金鹏”，召唤可自由翱翔（穿越碰撞，同时不遇敌）");
          if(flyBonus != null)
          {
            dd.append("，并附赠超值属性（");
            short eh;
            for(byte i_13=0; i_13<flyBonus.length; i_13++)
            {
              if(flyBonus[i_13] > 0)
              {
                eh = flyBonus[i_13];
                dd.append(new StringBuffer().append(Hero.attrNames[i_13]).append("+").append(eh).append("，").toString());
              }
            }
          }
          dd.append("按9键或点击9标识开启、关闭）");
          showPayDialog(sbyte, dd.toString(), 0, this, payNum);
          return ;
        }
      }
      break;
    case 2: //购买成功
      if(key == KeyCodes.BACK)
      {
        // The list is rebuilt so the item just bought is recoloured. Clearing aboutMe gives the
        // next success a fresh panel.
        refreshList();
        state = 0;
        aboutMe = null;
        return ;
      } 
      if(aboutMe != null)
      {
        aboutMe.handleKey(key); 
        return ;
      } 
      break;
    case 3: //付款中
      // While paying, every key goes to the payment screen.
      if(Game.ScreenSize.scene.payScreen != null)
      {
        Game.ScreenSize.scene.payScreen.handleKey(key);
      }
      break;
    }
  }
  
  /**
   * 绘制购买界面
   */
  public final void paint(Graphics g)
  {
    //如果子界面存在则优先绘制子界面
    if(Game.ScreenSize.scene.pendingSwitch)
    {
      if(Game.ScreenSize.scene.extraScreen != null)
      {
        Game.ScreenSize.scene.extraScreen.paint(g);
      }
      return ;
    }
    // The background is drawn first in every state, except while an extra screen is shown.
    MenuScreen.drawBackground(g, true, null);
    switch(state)
    {
    case 0: //道具列表
      if(!Game.ScreenSize.paused)
      {
        MenuRenderer.drawKeyHints(g, (byte)3, MenuRenderer.borderWidth, Game.ScreenSize.height - MenuRenderer.borderWidth, Game.ScreenSize.width - MenuRenderer.borderWidth);
      }
      DrawUtil.drawText(g, title, Game.ScreenSize.width >> 1, margin, 0xb51707, 0xfffef0, Graphics.TOP | Graphics.HCENTER);
      if(list != null)
      {
        // Size and bounds are reapplied on every frame before the list paints.
        list.setCellSize(ww, DrawUtil.fontHeight + 2);
        list.setBounds(ox, oy, ww, wh);
        list.paint(g);
      }
      // Finds the highlighted item's row in menu, so that menuIndex can index the per-item tables.
      // If no row matches, menuIndex keeps its previous value.
      for(short s=0; menu != null && s<menu.length; s++)
      {
        if(DrawUtil.parseShort(menu[s][0]) == DrawUtil.parseShort(newMenu[selMenu][0]))
        {
          menuIndex = s;
          break;
        }
      }
      String hk = "";
      // For a leaf, paint also loads payType and payNum from buyPrice. handleKey and showItemInfo
      // rely on these values when resultCode is not 6. Only a silver price is shown in the bottom
      // line.
      if(buyPrice != null && menuIndex<buyPrice.length)
      {
        boolean nm = hasMenuItem(DrawUtil.parseShort(newMenu[selMenu][0]));
        if(!nm && buyPrice[menuIndex] != null)
        {
          payType = (byte)buyPrice[menuIndex][0];
          payNum = buyPrice[menuIndex][1];
          if(payType == 2)
          {
            hk = new StringBuffer().append("需花费银两").append(payNum).append("，").toString();
          }
        }
      }
      // The bottom line joins the cost text, which may be empty, with the current silver balance.
      MenuRenderer.drawScrollingText(g, new StringBuffer().append(hk).append("当前有银两：").append(GameData.silver).toString(),
                                      MenuRenderer.rowHeight + MenuRenderer.borderWidth, Game.ScreenSize.height - MenuRenderer.borderWidth - DrawUtil.fontHeight, Game.ScreenSize.width - 2 * (MenuRenderer.rowHeight + MenuRenderer.borderWidth), DrawUtil.fontHeight, 8, 3, 0xff0000);
      break;
    case 1: //道具说明
      if(!Game.ScreenSize.paused)
      {
        MenuRenderer.drawKeyHints(g, (byte)3, MenuRenderer.borderWidth, Game.ScreenSize.height - MenuRenderer.borderWidth, Game.ScreenSize.width - MenuRenderer.borderWidth);
      }
      DrawUtil.drawText(g, "说明提示", Game.ScreenSize.width/2, margin, 0x0000ff, 0xffffff, Graphics.TOP | Graphics.HCENTER);
      int ty = oy;
      // Plays the flight animation above the panel. Each clip plays to its last frame and is then
      // restarted while flyTime counts down. With flyTime starting at 3, each direction plays
      // three times, and then the index moves through 0 to 3 and wraps back to 0.
      if(sbyte == ITEM_TABLE[17][0] && flyPlayer != null)
      {
        flyPlayer.paint(g);
        if(flyPlayer.getFrameIndex() < flyPlayer.getCurrentFrameCount()-1)
        {
          flyPlayer.nextFrame(false);
        }
        else
        {
          //播放完一遍后停留几帧再换方向
          if(flyTime <= 1)
          {
            if(flyPlayer.getAnimIndex() < 3)
            {
              flyPlayer.setAnimIndex(flyPlayer.getAnimIndex()+1);
            }
            else
            {
              flyPlayer.setAnimIndex(0);
            }
            flyTime = 3;
          }
          else
          {
            flyTime--;
            flyPlayer.setFrameIndex(0);
          }
        }
        // Shifts the panel down by flyH, which matches the 100 pixels that showItemInfo took off
        // the panel height.
        ty += flyH;
        if(GameConfig.debug)
        {
          flyPlayer.paintBoxes(g);
        }
      }
      infoPanel.setPosition(ox, ty);
      infoPanel.paint(g);
      MenuRenderer.drawScrollingText(g, new StringBuffer().append("当前有银两：").append(GameData.silver).toString(),
                                        MenuRenderer.rowHeight + MenuRenderer.borderWidth, Game.ScreenSize.height - MenuRenderer.borderWidth - DrawUtil.fontHeight, Game.ScreenSize.width - 2 * (MenuRenderer.rowHeight + MenuRenderer.borderWidth), DrawUtil.fontHeight, 8, 3, 0xff0000);
      break;
    case 2: //购买成功
      MenuRenderer.drawKeyHints(g, (byte)2, MenuRenderer.borderWidth, Game.ScreenSize.height - MenuRenderer.borderWidth, Game.ScreenSize.width - MenuRenderer.borderWidth);
      g.setColor(0x0000ff);
      g.drawString("购买成功", Game.ScreenSize.width/2, margin, Graphics.TOP | Graphics.HCENTER);
      // State 2 is only entered from completePurchase after aboutMe has been created.
      aboutMe.paint(g);
      break;
    case 3: //付款中
      if(Game.ScreenSize.scene.payScreen != null)
      {
        Game.ScreenSize.scene.payScreen.paint(g);
      }
    }
  }

  /**
   * 描述：跳出提示框
   */
  private static void showMessage(String text)
  {
    // Mode 0 with argument 0 shows a plain notice. It is used for the "cannot buy" replies.
    Game.ScreenSize.showMessage(text, (byte)0, 0);
  }
  
  /**
   * 描述：支付成功后发放道具
   */
  private void completePurchase()
  {
    // Silver is only deducted here. Cash payments are added to totalExp in onSmsResult instead.
    if(payType == 2) //银两支付
    {
      GameData.silver -= payNum;
    }
    StringBuffer dd;
    dd = new StringBuffer();
    dd.append("购买成功！");
    if(sbyte == ITEM_TABLE[22][0])
    {
      // The id is recorded once, so repeat purchases do not grow the array.
      if(!DrawUtil.contains(gifts, itemId))
      {
        gifts = DrawUtil.append(gifts, itemId);
      }
      Game.ScreenSize.scene.itemBar.select(0);
    }
    else if(sbyte == ITEM_TABLE[24][0])
    {
      cy = true;
    }
    else if(sbyte == ITEM_TABLE[21][0])
    {
    }
    else if(sbyte == ITEM_TABLE[20][0])
    {
      showlaa = true;
    }
    else if(sbyte == ITEM_TABLE[28][0])
    {
      // Raises both bag capacities to their maximum and refreshes and lays out the bag view.
      GameData.equipCapacity = GameData.maxEquipCapacity;
      GameData.bagCapacity = GameData.maxBagCapacity;
      Game.ScreenSize.scene.bag.refresh();
      Game.ScreenSize.scene.bag.layout();
    }
    else if(sbyte == ITEM_TABLE[0][0])
    {
      //恢复队伍中成员的状态
      if(Game.ScreenSize.scene.subScreen != null)
      {
        for(byte i_10=0; i_10<Game.ScreenSize.scene.subScreen.heroes.length; i_10++)
        {
          if(GameData.heroes[i_10].inParty)
          {
            Game.ScreenSize.scene.subScreen.heroes[i_10].stats[3] = Game.ScreenSize.scene.subScreen.heroes[i_10].calcMaxHp();
            Game.ScreenSize.scene.subScreen.heroes[i_10].stats[5] = Game.ScreenSize.scene.subScreen.heroes[i_10].calcMaxMp();
          }
        }
        GameState.refreshFlag = 1;
      }
    }
    else if(sbyte == ITEM_TABLE[27][0])
    {
      Game.ScreenSize.scene.subScreen.defeatAllMonsters();
    }
    else if(sbyte == ITEM_TABLE[18][0])
    {
      snb = true;
    }
    else if(sbyte == ITEM_TABLE[25][0] || sbyte == ITEM_TABLE[26][0])
    {
      ;
    }
    else if(sbyte == ITEM_TABLE[3][0])
    {//战斗经验倍数，最高3倍
      // Example: a multiplier of 1 becomes 2 on the first purchase and 3 on the second. After that
      // it stays 3, while the purchase counter keeps rising.
      expTemp[1]++;
      if(expTemp[2] < 3) expTemp[2]++;
      dd.append("恭喜！您获得").append(expTemp[2]).append("倍战斗经验");
    }
    else if(sbyte == ITEM_TABLE[4][0])
    {//战斗掉率，直接为3倍
      dropTemp[1]++;
      // Any drop-rate purchase takes the multiplier from 1 straight to 3.
      if(dropTemp[2] < 3) dropTemp[2] = 3;
      dd.append("恭喜！您获得").append(dropTemp[2]).append("倍战斗掉率");
    }
    else if(sbyte == ITEM_TABLE[5][0])
    {
      lockInitA = true;
      dd.append("（现已开通此功能）");
    }
    else if(sbyte == ITEM_TABLE[6][0])
    {
      lockInitB = true;
      dd.append("（现已开通此功能）");
    }
    else if(sbyte == ITEM_TABLE[9][0])
    {//装备极品率，每次提升50%
      kk++;
      dd.append(new StringBuffer().append("（已将出现“").append(Equipment.qualityNames[2]).append("”装备概率提升了").append(kk*50).append("%）").toString());
    }
    else if(sbyte == ITEM_TABLE[12][0])
    {//随机抽取银两、道具或装备
      StringBuffer fip = new StringBuffer("");
      // The lottery makes buyCount draws and appends each reward to one summary line.
      byte count = (byte)buyCount[menuIndex];
      bonusType = new byte[count];
      bonusIndex = new byte[count];
      fip.append("恭喜您获得");
      for(short wi=0; wi<count; wi++)
      {
        int ernieValue;
        // ernieValue = 100 - |r % 100| falls in 1 to 100. Values 1 to 69 give an item (69%), 70 to
        // 92 give silver (23%), 93 to 99 give equipment (7%), and 100 gives nothing.
        if((ernieValue = 100-Math.abs(Game.random.nextInt()%100)) < 70)
        {
          bonusType[wi] = bonusItem;
          // pick = length - |r % length| falls in 1 to length, hence the -1 when indexing.
          // Example: with 5 entries, |r % 5| is 0 to 4, so pick is 5 down to 1.
          byte pick = (byte)(ernieItemList.length-Math.abs(Game.random.nextInt()%ernieItemList.length));
          bonusIndex[wi] = pick;
          short idx;
          // Only ids found in the inventory table are added and named in the summary.
          if((idx = Inventory.findIndex(ernieItemList[bonusIndex[wi]-1])) >= 0)
          {
            fip.append("道具：").append(Inventory.names[idx]).append("1个,");
            Inventory.addItem(ernieItemList[bonusIndex[wi]-1], 1);
          }
        }
        else if(ernieValue < 93)
        {
          bonusType[wi] = 0;
          byte pick = (byte)(ernieMoneyList.length-Math.abs(Game.random.nextInt()%ernieMoneyList.length));
          bonusIndex[wi] = pick;
          fip.append("银两：").append(ernieMoneyList[bonusIndex[wi]-1]).append(",");
          GameData.addGold(ernieMoneyList[bonusIndex[wi]-1]);
        }
        else if(ernieValue < 100)
        {
          bonusType[wi] = bonusEquip;
          byte pick = (byte)(ernieEquipList.length-Math.abs(Game.random.nextInt()%ernieEquipList.length));
          bonusIndex[wi] = pick;
          short idx;
          if((idx = Equipment.findIndex(ernieEquipList[bonusIndex[wi]-1])) >= 0)
          {
            fip.append("装备：").append(Equipment.names[idx]).append("1件,");
            GameData.addEquipment(ernieEquipList[bonusIndex[wi]-1], -1);
          }
        }
      }
      dd.append(fip.toString());
    }
    else if(sbyte == ITEM_TABLE[14][0])
    {
      chE5 = true;
      dd.append("（现已开通此功能）");
    }
    else if(sbyte == ITEM_TABLE[17][0])
    {
      gg++;
      av = true;
      if(GameConfig.useTouchScreen)
        dd.append("已获得“九天金鹏”，点击9标志开启/关闭");
      else
        dd.append("已获得“九天金鹏”，按9键开启/关闭");
    }
    else if(sbyte == ITEM_TABLE[19][0])
    {//队伍成员增加经验
      if(aboutMe == null)
      {
        aboutMe = new Canvas();
        aboutMe.setPosition(ox, oy);
        aboutMe.setSize(ww, wh);
      }
      // Each party member gains buyCount experience. The level is recomputed from the new total,
      // and the name plus level-up text go into aboutMe before the heroes are saved.
      for(byte i_10=0; GameData.heroes!=null && i_10<GameData.heroes.length; i_10++)
      {
        if(GameData.heroes[i_10].inParty)
        {
          GameData.heroes[i_10].stats[0] += buyCount[menuIndex]; //经验
          GameData.recordEvent(1, buyCount[menuIndex], 0);
          GameData.heroes[i_10].stats[2] = GameState.expForLevel(GameData.heroes[i_10].stats[0]);
          aboutMe.addLine(((Hero)GameData.heroes[i_10]).name, null, 0xff);
          Task.levelUp(GameData.heroes[i_10], (byte)buyCount[menuIndex], aboutMe, 0);
        }
      }
      GameData.saveHeroes(GameData.heroes);
    }
    else if(sbyte == ITEM_TABLE[20][0])
    {
      showlaa = true;
    }
    else if(sbyte == ITEM_TABLE[8][0])
    {
      // The silver amount granted is the row's buyCount value.
      GameData.silver += buyCount[menuIndex];
      dd.append("已获得银两 ").append(buyCount[menuIndex]);
    }
    else if(sbyte == ITEM_TABLE[11][0])
    {
      rr = true;
      for(byte i_10=0; GameData.heroes != null && i_10<GameData.heroes.length; i_10++)
      {
        // Active skills already at their max level go up one level above that maximum. This
        // purchase also sets lockInitA and lockInitB.
        for(byte j = 0; GameData.heroes[i_10] != null && GameData.heroes[i_10].skills != null && j < GameData.heroes[i_10].skills.length; j++)
        {
          if(GameData.heroes[i_10].skills[j] != null)
          {
            //技能等级已到上限的，上限加一级
            if(GameData.heroes[i_10].skills[j].isActive() && GameData.heroes[i_10].skills[j].level == GameData.heroes[i_10].skills[j].maxLevel)
            {
              GameData.heroes[i_10].skills[j].level+=1;
              GameData.recordEvent(4, 1, 0);
            }
          }
          
        }
      }
      GameData.saveHeroes(GameData.heroes);
      lockInitA = true;
      lockInitB = true;
      dd.append("（现已开通此功能）");
    }
    // getMoney is the bonus silver set by showItemInfo from giveMoney.
    if(getMoney > 0)
    {
      GameData.addGold(getMoney);
    }
    // resultCode 2 skips both the slot save and the message. Otherwise, when there is no return
    // point, slot 0 is saved and a note is appended after '|', which aboutMe splits into a new
    // line.
    if(resultCode != 2)
    {
      if(!GameScene.hasReturnPoint)
      {
        dd.append("|已保存到第1个记录，谢谢支持！");
        GameData.saveSlot(0);
      }
    }
    // The shop record is written after every purchase, whatever the item type.
    saveData();
    
    // resultCode 6 keeps the shop open on the success panel. Any other code removes the shop from
    // the scene. A message is then shown unless the item is type 22 or resultCode is 2.
    if(resultCode == 6)
    {
      if(aboutMe == null)
      {
        aboutMe = new Canvas();
        aboutMe.setPosition(ox, oy);
        aboutMe.setSize(ww, wh);
      }
      aboutMe.addLine(dd.toString(), "|", 0xff);
      aboutMe.layout();
      state = 2;
    }
    else
    {
      Game.ScreenSize.scene.shopScreen = null;
      if(sbyte != ITEM_TABLE[22][0] && resultCode != 2)
      {
        Game.ScreenSize.showMessage(dd.toString(), (byte)0, 0);
      }
    }
    // subState receives resultCode, which tells the scene where to go next.
    Game.ScreenSize.scene.subState = resultCode;
  }
  
  /**
   * 保存购买数据
   */
  public static void saveData() 
  {
    // Record layout: int totalExp, three shorts of expTemp, three of dropTemp, lockInitA,
    // lockInitB, short yy, short kk, rr, chE5, a short count plus gifts, byte gg, snb, byte
    // saveMode, a short count plus claimedIds, then showlaa, cy and av. loadData reads the same
    // order.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try 
    {
      dos.writeInt(totalExp);
      for (byte i = 0; i < expTemp.length; i++) 
      {
        dos.writeShort(expTemp[i]);
      }
      
      for (byte i = 0; i < dropTemp.length; i++) 
      {
        dos.writeShort(dropTemp[i]);
      }
      
      dos.writeBoolean(lockInitA);
      dos.writeBoolean(lockInitB);
      dos.writeShort(yy);
      dos.writeShort(kk);
      dos.writeBoolean(rr);
      dos.writeBoolean(chE5);
      
      // 保存gifts
      int gLength = (gifts != null) ? gifts.length : 0;
      dos.writeShort(gLength);
      if(gLength > 0) 
      {
        for (byte i = 0; i < gLength; i++) 
        {
          dos.writeShort(gifts[i]);
        }
      }
      
      dos.writeByte(gg);
      dos.writeBoolean(snb);
      dos.writeByte(saveMode);
      
      // 保存GiftRewardScreen.gifts
      int giftsLength = (GiftRewardScreen.claimedIds != null) ? GiftRewardScreen.claimedIds.length : 0;
      dos.writeShort(giftsLength);
      if(giftsLength > 0) 
      {
        for (byte i = 0; i < giftsLength; i++) 
        {
          dos.writeShort(GiftRewardScreen.claimedIds[i]);
        }
      }
      
      dos.writeBoolean(showlaa);
      dos.writeBoolean(cy);
      dos.writeBoolean(av);
      
      byte[] sa = baos.toByteArray();
      // Written only when every field was serialized. On an exception the trace is printed and no
      // record is written.
      GameData.writeRecord(GameData.shopRecord, sa);
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
    }
  }

  /**
   * 载入购买数据
   */
  public static void loadData()
  {
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    
    // When there is no record, every static field keeps its default.
    byte sa[] = GameData.readRecord(GameData.shopRecord);
    if(sa != null)
    {
      bais = new ByteArrayInputStream(sa);
      dis = new DataInputStream(bais);
      
      try 
      {
        totalExp = dis.readInt();
        
        for (byte i = 0; i < expTemp.length; i++) 
        {
          expTemp[i] = dis.readShort();
        }
        
        for (byte i = 0; i < dropTemp.length; i++) 
        {
          dropTemp[i] = dis.readShort();
        }
        
        lockInitA = dis.readBoolean();
        lockInitB = dis.readBoolean();
        yy = dis.readShort();
        kk = dis.readShort();
        rr = dis.readBoolean();
        chE5 = dis.readBoolean();
        
        // 读取gifts
        short gLength = dis.readShort();
        // A stored count of 0 leaves the current array as it is.
        if(gLength > 0) 
        {
          gifts = new short[gLength];
          for (byte i = 0; i < gLength; i++) 
          {
            gifts[i] = dis.readShort();
          }
        }
        
        gg = dis.readByte();
        snb = dis.readBoolean();
        saveMode = dis.readByte();
        
        // 读取GiftRewardScreen.gifts
        short giftsLength = dis.readShort();
        if(giftsLength > 0) 
        {
          GiftRewardScreen.claimedIds = new short[giftsLength];
          for (byte i = 0; i < giftsLength; i++) 
          {
            GiftRewardScreen.claimedIds[i] = dis.readShort();
          }
        }
        
        showlaa = dis.readBoolean();
        cy = dis.readBoolean();
        av = dis.readBoolean();
      } 
      catch (Exception e) 
      {
        // A short record ends reading with an exception. Fields already read keep their new
        // values, and the rest keep their old ones.
        e.printStackTrace();
      }
    }
  }
  
  /**
   * 描述：打开付费界面，psm为0时付费对象是ItemShop，否则是SilverStore
   */
  public final static void showPayDialog(byte i, String targetMenu, int psm, Drawable targetScreen, int price)
  {
    // A null target does nothing. psm decides whether the target is cast to ItemShop or to
    // SilverStore.
    if(targetScreen == null)
    {
      return ;
    }
    // In free-code mode the purchase is granted at once, with no payment screen and no change to
    // totalExp.
    if(SmsConfig.useFreeCode)
    {
      if(psm == 0)
      {
        ((ItemShop)targetScreen).completePurchase();
      }
      else
      {
        ((SilverStore)targetScreen).grantSilver();
      }
      return ;
    }
    String codeNum;
    // The billing code is padded to two digits. For example, 2 becomes "02" and 13 stays "13".
    if(ITEM_TABLE[i][1] < 10) //单数补零
    {
      codeNum = new StringBuffer().append("0").append(ITEM_TABLE[i][1]).toString();
    }
    else
    {
      codeNum = new StringBuffer().append("").append(ITEM_TABLE[i][1]).toString();
    }
    if(GameConfig.useTouchScreen)
    {
      // On touch devices the shared soft-key hit areas are cleared before the payment screen takes
      // over.
      MenuRenderer.softKeyBackRect = null;
      MenuRenderer.softKeyOkRect = null;
    }
    Game.ScreenSize.scene.payScreen = new PayScreen(Main.instance);
    Game.ScreenSize.scene.payScreen.setScreenSize(Game.ScreenSize.width, Game.ScreenSize.height);
    // Every listed model makes the same applyLotteryTexts(true) call. Other models keep the
    // payment screen's default texts.
    if(GameConfig.model.equals("E2") || GameConfig.model.equals("E398"))
    {    
      Game.ScreenSize.scene.payScreen.applyLotteryTexts(true);
    }
    else if(GameConfig.model.equals("L7") || GameConfig.model.equals("L6"))
    {    
      Game.ScreenSize.scene.payScreen.applyLotteryTexts(true);
    }else if(GameConfig.model.equals("K1") || GameConfig.model.equals("V8") || GameConfig.model.equals("V600"))
    {    
      Game.ScreenSize.scene.payScreen.applyLotteryTexts(true);
    }
    // The amount is passed as price * 100, so a price of 2 becomes 200. The prompt text adds a
    // line with the plain price.
    Game.ScreenSize.scene.payScreen.startPurchase(price * 100, codeNum,
                           new StringBuffer().append(targetMenu).append("\n需支付信息费").append(price).append("元").toString(), targetScreen);
    // State 3 sends keys and painting to the payment screen until a result arrives.
    if(psm == 0)
    {
      ((ItemShop)targetScreen).state = 3;
    }
    else
    {
      ((SilverStore)targetScreen).state = 3;
    }
  }

  /**
   * 描述：支付结果传递
   * @param resultInt 为0表示支付成功
   * @param reason 失败时的说明
   */
  public final void onSmsResult(int resultInt, String reason)
  {
    // Only a result of 0 counts as paid. payNum is added to the running total before the item is
    // granted.
    if(resultInt == 0)
    {
      totalExp+=payNum;
      completePurchase();
    }
    else
    {
      // On failure or cancel, a shop opened with any code other than 6 is removed from the scene
      // and its animation released. With 6, the shop returns to the list.
      if(resultCode != 6)
      {
        if(GameConfig.noCache)
        {
          MenuScreen.releaseImages();
        }
        if(Game.ScreenSize.scene.shopScreen.flyPlayer != null)
        {
          Game.ScreenSize.scene.shopScreen.flyPlayer = null;
          if(GameConfig.noCache)
            ImageLoader.clearCache(0);
        }
        Game.ScreenSize.scene.shopScreen = null;
      }
      else
      {
        state = 0;
      }
      Game.ScreenSize.scene.subState = resultCode;
      if(sbyte == ITEM_TABLE[22][0])
      {
        Game.ScreenSize.scene.itemBar.select(0);
      }
      // The reason string from BACK in handleKey suppresses the failure message.
      if(!reason.equals("返回"))
      {
        Game.ScreenSize.showMessage("购买失败", true);
      }
    }
    // The payment screen is dropped after every result.
    Game.ScreenSize.scene.payScreen = null;
  }
  
  /**
   * 描述：显示道具说明，不能购买时给出提示
   */
  public final void showItemInfo(byte kind)
  {
    StringBuffer ddd = new StringBuffer();
    // A custom note replaces the per-item note from config.
    if(customNote != null && !customNote.equals(""))
    {
      ddd.append(customNote);
    }
    else if(note != null && (menuIndex<note.length && !"".equals(note[menuIndex])))
    {
      ddd.append(note[menuIndex]); //购买界面说明信息
    }
    // giveMoney is only read when resultCode is 6. Otherwise getMoney keeps whatever value it held
    // before.
    if(resultCode == 6 && giveMoney != null)
    {
      getMoney = giveMoney[menuIndex];
    }
    if(getMoney > 0)
    {
      ddd.append(new StringBuffer().append("（附送").append(getMoney).append("银两）").toString());
    }
    // Example: with a multiplier of 2, the panel shows the current 2 and a result of 3. At 3 the
    // purchase is refused with a notice.
    if(kind == ITEM_TABLE[3][0])
    {
      if(expTemp[2] > 1)
      {
        ddd.append("\n当前拥有").append(expTemp[2]).append("倍战斗经验");
      }
      if(expTemp[2] >= 3)
      {
        showMessage(new StringBuffer().append("您当前有最高的").append(expTemp[2]).append("倍战斗经验，不用再买了！").toString());
        return ;
      }
      else
      {
        ddd.append("\n本次购买将获得").append(expTemp[2]+1).append("倍战斗经验");
      }
    }
    else if(kind == ITEM_TABLE[4][0])
    {
      if(dropTemp[2] > 1)
      {
        ddd.append("\n当前拥有").append(dropTemp[2]).append("倍战斗掉率");
      }
      if(dropTemp[2] >= 3)
      {
        showMessage(new StringBuffer().append("您当前有最高的").append(dropTemp[2]).append("倍战斗掉率，不用再买了！").toString());
        return ;
      }
      else
      {
        ddd.append("\n本次购买将获得").append(3).append("倍战斗掉率");
      }
    }
    else if(kind == ITEM_TABLE[5][0])
    {
      if(lockInitA)
      {
        showMessage("您已开通此功能，不用再买了！");
        return ;
      }
    }
    else if(kind == ITEM_TABLE[6][0])
    {
      if(lockInitB)
      {
        showMessage("您已开通此功能，不用再买了！");
        return ;
      }
    }
    else if(kind == ITEM_TABLE[8][0])
    {
      //银两在单独的界面中购买
      if(Game.ScreenSize.scene.extraScreen == null)
      {
        Game.ScreenSize.scene.extraScreen = new SilverStore();
      }
      Game.ScreenSize.scene.extraScreen.loadGiftData();
      return ;
    }
    else if(kind == ITEM_TABLE[9][0])
    {//装备极品率
      if(kk > 0)
      {
        showMessage(new StringBuffer().append("您当前出现“").append(Equipment.qualityNames[2]).append("”装备概率提升了").append(kk*50).append("%，不能再买了！").toString());
        return ;
      }
      else
      {
        ddd.append(new StringBuffer().append("（本次购买可将出现“").append(Equipment.qualityNames[2]).append("”装备概率提升").append(kk*50+50).append("%）").toString());
      }
    }
    else if(kind == ITEM_TABLE[11][0])
    {
      if(rr)
      {
        showMessage("您已开通此功能。");
        return ;
      }
    }
    else if(kind == ITEM_TABLE[14][0])
    {
      if(chE5)
      {
        showMessage("您已开通此功能。");
        return ;
      }
    }
    else if(kind == ITEM_TABLE[17][0])
    {
      if(gg > 0)
      {
        showMessage("您已拥有“九天金鹏”。");
        return ;
      }
      // The attribute bonus text is only added when the shop stays open after the purchase.
      if(resultCode == 6)
      {
        if(flyBonus != null)
        {
          ddd.append("（");
          int temp;
          for(byte i=0; i<flyBonus.length; i++)
          {
            if(flyBonus[i] > 0)
            {
              temp = flyBonus[i];
              ddd.append(new StringBuffer().append(Hero.attrNames[i]).append("+").append(temp).append("，").toString());
            }
          }
        }
        ddd.append("按9键或点击9标识开启、关闭）");
      }
      
      //屏幕够高时显示飞行动画
      if(Game.ScreenSize.height > 220)
      {
        flyPlayer = new AnimationPlayer();
        flyPlayer.load("/av/rolefly01.av", "/av/pics", 0);
        flyH = 100;
        flyPlayer.setAnimIndex(0);
        flyy = (short)(oy + flyH);
        flyPlayer.setPosition((Game.ScreenSize.width>>1), flyy);
      }
    }
    else if(kind == ITEM_TABLE[18][0])
    {
      if(snb)
      {
        showMessage("您已开通此功能。");
        return ;
      }
    }
    else if(kind == ITEM_TABLE[20][0])
    {
      if(showlaa)
      {
        showMessage("您已开通此功能。");
        return ;
      }
    }
    else if(kind == ITEM_TABLE[12][0])
    {
      // The lottery can add up to buyCount equipment pieces, so free equipment slots are checked
      // first. Example: capacity 50, 48 held and buyCount 3 gives 51 > 50, so the notice reports 2
      // free slots and asks for 3.
      if(GameData.getEquipCount()+buyCount[menuIndex] > GameData.equipCapacity)
      {//提示包裹格子不够
        StringBuffer etq;
        (etq=new StringBuffer()).append("包裹中装备格子");
        if(GameData.equipCapacity - GameData.getEquipCount() > 0)
        {
          etq.append("剩").append((GameData.equipCapacity-GameData.getEquipCount())).append("格");
        }
        else
        {
          etq.append("已满");
        }
        etq.append("，请清理出").append(buyCount[menuIndex]).append("格子再来吧");
        showMessage(etq.toString());
        return ;
      }
    }
    
    // With resultCode 6 the price is read from the table. Otherwise the values paint stored for
    // the highlighted row are used.
    if(resultCode == 6 && buyPrice != null)
    {
      payType = (byte)buyPrice[menuIndex][0];
      payNum = buyPrice[menuIndex][1];
    }
    
    int wwhh = wh;
    
    // Cash items other than ITEM_TABLE[17] skip the info panel and go straight to payment.
    // ITEM_TABLE[17] shows the panel first, shortened by the animation height.
    if(payType == 1) //现金购买
    {
      if(kind != ITEM_TABLE[17][0])
      {
        showPayDialog(kind, ddd.toString(), 0, this, payNum);
        return ;
      }
      // 九天金鹏先显示说明，说明区域让出动画的高度
      if(kind == ITEM_TABLE[17][0] && flyPlayer != null)
      {
        wwhh = wwhh - flyH;
      }
    }
    
    infoPanel = new Canvas();
    infoPanel.setPosition(ox, oy);
    infoPanel.setSize(ww, wwhh);
    infoPanel.addLine(ddd.toString(), "\n", 0xff);
    // A silver price is added as a last line under the description.
    if(payType == 2)
    {
      infoPanel.addLine(new StringBuffer().append("需花费银两：").append(payNum).toString(), null, 0);
    }
    infoPanel.layout();
    // Entering state 1 makes handleKey and paint use infoPanel.
    state = 1;
  }
}
