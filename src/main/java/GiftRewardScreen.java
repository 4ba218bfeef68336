/*
 * Shows spending-based gift rewards. load parses /data/gift.txt into spending thresholds with
 * matching reward tables and function notes, then builds the list labels. handleKey moves between
 * a list stage (0) and a detail stage (1). Claiming a reward applies its table, records the
 * threshold in the shared claimedIds and saves. render draws the list frame or a detail text box
 * that is built on first use. describeRewards and applyRewards read the same reward rows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GiftRewardScreen
{
    private Canvas textBox;
    /**
     * Spending needed for each reward; the index matches rewardTables and the menu list selection.
     */
    private short[] thresholds;
    /**
     * One table per threshold; each row holds a type in column 0 and its values in columns 1–3.
     */
    private int[][][] rewardTables;
    private String[] rewardLabels;
    private static String[] functionNotes;
    /**
     * Thresholds already claimed; these act as the claim keys, so two rewards with the same
     * threshold share one claim.
     */
    static short[] claimedIds;
    /**
     * 0 while browsing the list, 1 while showing the selected reward.
     */
    private byte stage;

    /**
     * When caching is off, the image cache is cleared both before and after parsing.
     */
    public final void load()
    {
        if (GameConfig.noCache) ImageLoader.clearCache();
        String fileData = DrawUtil.readText("/data/gift.txt");
        // Each "totalpay:" section yields a threshold cell and a reward cell; the reward cell is
        // split into rows on "|" and into columns on ",".
        String[][] sections = DrawUtil.parseSections(fileData, "totalpay:", "end", null, "\t");
        functionNotes = DrawUtil.parseKeyValue(fileData, "functionNote:", "end", "=");
        if (sections != null)
        {
            rewardTables = new int[sections.length][][];
            for (byte i=0; i < sections.length; i++)
            {
                thresholds = DrawUtil.append(thresholds, DrawUtil.parseShort(sections[i][0]));
                rewardTables[i] = MenuRenderer.parseIntGrid(sections[i][1], "|", ",");
            }
            buildLabels();
            // The scene switches to this screen only when at least one section was parsed.
            Game.ScreenSize.scene.subState = 7;
        }
        if (GameConfig.noCache) ImageLoader.clearCache();
    }

    /**
     * A label gets a claimed or unclaimed suffix only once spending reaches its threshold; lower
     * thresholds show no suffix.
     */
    private void buildLabels()
    {
        if (thresholds != null)
        {
            rewardLabels = new String[thresholds.length];
            for (byte i=0; i < thresholds.length; i++)
            {
                String s = "";
                short t;
                if (ItemShop.totalExp >= (t = thresholds[i]))
                {
                    if (DrawUtil.contains(claimedIds, t))
                    {
                        s = "（已领取）";
                    }
                    else
                    {
                        s = "（未领取）";
                    }
                }
                rewardLabels[i] = t + "元奖励" + s;
            }
            MenuScreen.showMenuList(rewardLabels, true, true);
        }
    }

    /**
     * Key codes 8 and SELECT both act as confirm; keys arrive only while the menu list has items.
     */
    protected final void handleKey(int key)
    {
        if (MenuScreen.helpList == null || MenuScreen.helpList.getItemCount() <= 0) return;
        if (stage == 0)
        {
            // Confirm only switches stages; render builds the detail text on the next frame.
            if (key == 8 || key == KeyCodes.SELECT)
            {
                stage = 1;
            }
            else if (key == KeyCodes.BACK)
            {
                // Leaving drops this screen from the scene and restores the main menu list and
                // substate 1.
                Game.ScreenSize.scene.giftScreen = null;
                MenuScreen.showMenuList(Game.ScreenSize.scene.menuScreen.infoLines, true, true);
                Game.ScreenSize.scene.subState = 1;
                if (GameConfig.noCache) ImageLoader.clearCache();
            }
            else if (key == 1 || key == 6)
            {
                // Keys 1 and 6 go to the list itself to move the selection.
                MenuScreen.helpList.handleKey(key, true);
            }
        }
        else if (stage == 1)
        {
            if (key == KeyCodes.BACK)
            {
                // Dropping textBox makes render rebuild it for whatever entry is opened next.
                stage = 0;
                textBox = null;
            }
            else if (key == 8 || key == KeyCodes.SELECT)
            {
                short t;
                // The checks run in order: spending too low, then already claimed, and only then
                // the grant.
                if (ItemShop.totalExp < (t = thresholds[MenuScreen.helpList.selectedIndex]))
                {
                    Game.ScreenSize.showMessage("抱歉！您的消费未达到该奖励，谢谢支持！", (byte) 0, 0);
                }
                else if (DrawUtil.contains(claimedIds, t))
                {
                    Game.ScreenSize.showMessage("抱歉！您已经领取了该奖励哦，谢谢支持！", (byte) 0, 0);
                }
                else
                {
                    // Rewards are applied before the threshold is recorded; the screen stays in
                    // stage 1 afterwards.
                    applyRewards(rewardTables[MenuScreen.helpList.selectedIndex]);
                    if (!DrawUtil.contains(claimedIds, t))
                    {
                        // The list labels are rebuilt right away so the entry shows as claimed,
                        // and claimedIds is then saved by ItemShop.saveData.
                        claimedIds = DrawUtil.append(claimedIds, t);
                        buildLabels();
                        ItemShop.saveData();
                        // Slot 0 is saved only when the scene has no return point.
                        if (!GameScene.hasReturnPoint) GameData.saveSlot(0);
                    }
                    Game.ScreenSize.showMessage("该奖励领取成功，谢谢支持！", (byte) 0, 0);
                    // Clearing the text box lets the tip line be rebuilt with the claimed state.
                    textBox = null;
                }
            }
            else if (textBox != null)
            {
                // Any other key in stage 1 scrolls or otherwise drives the detail text box.
                textBox.handleKey(key);
            }
        }
    }

    public final void render(Graphics g)
    {
        if (MenuScreen.helpList == null || MenuScreen.helpList.getItemCount() <= 0) return;
        MenuScreen.drawBackground(g, true, null);
        MenuRenderer.drawKeyHints(g, (byte) 3, MenuRenderer.borderWidth, Game.ScreenSize.height - MenuRenderer.borderWidth, Game.ScreenSize.width - MenuRenderer.borderWidth);
        // Top margin is a title row with 8 pixels on each side; with fontHeight 12 it is 28, so on
        // a 320-pixel screen panelH is 320 − 56 = 264.
        int topY = 8 + DrawUtil.fontHeight + 8;
        int panelW = Game.ScreenSize.width - 40;
        int panelH = Game.ScreenSize.height - topY * 2;
        if (stage == 0)
        {
            DrawUtil.drawText(g, "礼包奖励", Game.ScreenSize.width >> 1, 8, 11867911, 16776944, Graphics.HCENTER | Graphics.TOP);
            int listW = 12 * DrawUtil.charWidth;
            // The subtraction binds before the shift, so the box is centred: width 240 with
            // charWidth 12 gives listW 144 and x 48.
            MenuScreen.drawFramedBox(g, Game.ScreenSize.width - listW >> 1, topY, listW, panelH, DrawUtil.fontHeight + 2);
            MenuRenderer.drawScrollingText(g, "当前消费" + ItemShop.totalExp + "元", MenuRenderer.rowHeight + MenuRenderer.borderWidth, Game.ScreenSize.height - (MenuRenderer.borderWidth + DrawUtil.fontHeight), Game.ScreenSize.width - 2 * (MenuRenderer.rowHeight + MenuRenderer.borderWidth), DrawUtil.fontHeight, 8, 3, 16711680);
        }
        else if (stage == 1)
        {
            g.setColor(255);
            g.drawString(rewardLabels[MenuScreen.helpList.selectedIndex], Game.ScreenSize.width / 2, 8, Graphics.HCENTER | Graphics.TOP);
            // The box is built once per detail view; panelW is the width minus 40 and x is 20,
            // which leaves equal side margins.
            if (textBox == null)
            {
                textBox = new Canvas();
                textBox.setPosition(20, topY);
                textBox.setSize(panelW, panelH);
                String[] desc = describeRewards(rewardTables[MenuScreen.helpList.selectedIndex]);
                if (desc != null)
                {
                    textBox.addLine("为了感谢您对本游戏的支持，特对您推行大赠送，消费达" + thresholds[MenuScreen.helpList.selectedIndex] + "元，奖励：", null, 255);
                    textBox.addLine(desc, null, 16711680);
                }
                String tip = "";
                short t;
                // The tip asks the player to claim when the threshold is reached and not yet
                // claimed, shows the claimed marker when claimed, and stays empty below the
                // threshold.
                if (ItemShop.totalExp >= (t = thresholds[MenuScreen.helpList.selectedIndex]))
                {
                    if (!DrawUtil.contains(claimedIds, t))
                    {
                        tip = "请领取！";
                    }
                    else
                    {
                        tip = "（已领取）";
                    }
                }
                textBox.addLine(tip, null, 0);
                textBox.layout();
            }
            textBox.paint(g);
        }
    }

    /**
     * Row types: 1 is silver in column 1; 2 is an item id with a count in column 2; 4 is an
     * equipment id with a count and a quality in column 3; 5 is a function-note number. Unknown
     * ids, unknown types and null rows are skipped.
     */
    public static String[] describeRewards(int[][] table)
    {
        if (table == null) return null;
        String[] result = null;
        Vector vec = new Vector();
        String temp;
        for (short i = 0; i < table.length; i = (short) (i + 1))
        {
            if (table[i] != null)
            {
                if (table[i][0] == 1)
                {
                    vec.addElement("银两：" + table[i][1]);
                }
                else if (table[i][0] == 2)
                {
                    short idx;
                    if ((idx = Inventory.findIndex(table[i][1])) < 0) continue;
                    vec.addElement(Inventory.names[idx] + table[i][2] + "个");
                }
                else if (table[i][0] == 4)
                {
                    short idx;
                    if ((idx = Equipment.findIndex(table[i][1])) >= 0)
                    {
                        // Qualities 1–3 add one of three prefixes; any other value adds none.
                        byte q = (byte) table[i][3];
                        temp = "";
                        if (q == 1)
                        {
                            temp = "(普通)";
                        }
                        else if (q == 2)
                        {
                            temp = "(精致)";
                        }
                        else if (q == 3)
                        {
                            temp = "(天赐)";
                        }
                        vec.addElement(temp + Equipment.names[idx] + table[i][2] + "件");
                    }
                }
                else if (table[i][0] == 5)
                {
                    if (functionNotes == null) continue;
                    // Function numbers start at 1, so a value of 1 reads functionNotes[0].
                    temp = "功能：" + functionNotes[table[i][1] - 1];
                    vec.addElement(temp);
                }
            }
        }
        // Returns null rather than an empty array when no row produced text.
        if (vec.size() > 0)
        {
            result = new String[vec.size()];
            vec.copyInto(result);
        }
        return result;
    }

    /**
     * Uses the same row layout as describeRewards.
     */
    public static void applyRewards(int[][] table)
    {
        if (table == null) return;
        for (short i=0; i < table.length; i = (short) (i + 1))
        {
            if (table[i] == null) continue;
            if (table[i][0] == 1)
            {
                GameData.addGold(table[i][1]);
            }
            else if (table[i][0] == 2)
            {
                Inventory.addItem(table[i][1], table[i][2]);
            }
            else if (table[i][0] == 4)
            {
                // For equipment only the id and the quality in column 3 are passed on; the count
                // in column 2 is shown by describeRewards but not passed here.
                GameData.addEquipment(table[i][1], table[i][3]);
            }
            else if (table[i][0] == 5)
            {
                // Function 1 sets save mode 2 unless the mode is already 4, and function 2 sets
                // mode 4, so this method never lowers mode 4 to 2.
                if (table[i][1] == 1)
                {
                    if (ItemShop.saveMode != 4)
                    {
                        ItemShop.saveMode = 2;
                    }
                }
                else if (table[i][1] == 2)
                {
                    ItemShop.saveMode = 4;
                }
            }
        }
    }
}
