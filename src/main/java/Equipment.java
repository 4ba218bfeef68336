/*
 * Loads the equipment table from /data/equip.txt into parallel static arrays that share one row
 * index, and each instance maps its equipId to that row through findIndex to read name, level,
 * cost, value, effects, requirements and role. The quality constructor rolls a quality, then
 * setAttributes scales the row's effects into a seven-slot attribute array and allocates empty gem
 * slots. describe renders name, attributes, role, requirements and gems either as lines on a
 * Canvas or as one comma-joined string, and canEquip checks the same requirements against a Hero
 * and GameData. save and load form a matching binary pair, except that load expects the caller to
 * have read the equipId already.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

public final class Equipment
{


    //根据装备编号查找其在数据表中的索引，找不到返回-1
    public static short findIndex(int id)
    {
        // The table is loaded lazily here. ids can still be null afterwards if parsing failed, so
        // the loop rechecks it. An id of 0 or less returns -1 without scanning, and the first
        // matching row wins.
        if (ids == null)
            loadData();
        short index = -1;
        for (short i = 0; id > 0 && ids != null && i < ids.length; i = (short)(i + 1)){
            if (ids[i] == id){
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Public table columns, indexed by the same row number that findIndex returns.
     */
    public static String[] names = null;
    public static byte[] levels = null;

    /**
     * Two offset bytes per icon, stored at icon number minus one.
     */
    private static byte[][] iconOffsets;
    private static String[] iconPaths;
    private static short[] ids;
    private static short[] costs;
    private static short[] values;
    /**
     * Per row, a list of [type, value] pairs: type 1 is a minimum hero stats[0] and type 3 is a
     * minimum GameData.reputation. The entry is null when the column reads "0".
     */
    private static int[][][] requirements;
    /**
     * Per row, a list of [attribute index, base value] pairs. The entry is null when the column
     * reads "-1" or "0".
     */
    private static short[][][] effects;
    private static short[] roleIds;
    private static String[] descriptions = null;

    /**
     * The first two entries are cumulative thresholds on a 1-100 roll for quality 1 and quality 2;
     * anything above both gives quality 3.
     */
    public static byte[] rarityWeights = null;

    /**
     * Post-increments the shared counter, so successive calls return 1, 2, 3 and so on. The short
     * cast wraps once the counter passes 32767.
     */
    public static short nextId()
    {
        return (short)idCounter++;
    }

    //装载装备数据（已装载时不再重复读取）
    public static void loadData()
    {
        // Reading happens only while names is null. Any exception is printed and swallowed: arrays
        // built up to that point stay, and once names is non-null no later call reloads.
        try{
            //获取装备文件
            if (names == null){
                String text = DrawUtil.readText("/data/equip.txt");
                // Row columns used: 0 id, 1 name, 2 level, 3 effects, 5 description, 6 cost, 7
                // value, 8 requirements and optional 9 role. Column 4 is not read here.
                String[][] equipRows = DrawUtil.parseSections(text, "equip:", "end", null, "\t");
                // Each icon row gives the path at [0] and two offset bytes at [1] and [2].
                // clearData does not reset these arrays, so they are nulled here before being
                // rebuilt.
                String[][] iconRows = DrawUtil.parsePairs(text, "iconPath:", "end", "=");
                // Resets the appended columns so that the appends below start from empty arrays.
                Equipment.clearData();
                if (iconRows != null){
                    iconPaths = null;
                    iconOffsets = null;
                    for (int i = 0; i < iconRows.length; i++){
                        iconPaths = DrawUtil.append(iconPaths, iconRows[i][0]);
                        byte[] offset = new byte[2];
                        offset[0] = DrawUtil.parseByte(iconRows[i][1]);
                        offset[1] = DrawUtil.parseByte(iconRows[i][2]);
                        iconOffsets = DrawUtil.append(iconOffsets, offset);
                    }
                }
                rarityWeights = DrawUtil.parseBytes(text, "equippro:", "end", "=");
                if (equipRows != null){
                    // These three columns are preallocated to the row count and filled by index,
                    // so rows without the data keep null or 0. The other columns grow by append.
                    effects = new short[equipRows.length][][];
                    requirements = new int[equipRows.length][][];
                    roleIds = new short[equipRows.length];
                    for (short i = 0; i < equipRows.length; i = (short)(i + 1)){
                        ids = DrawUtil.append(ids, DrawUtil.parseShort(equipRows[i][0]));
                        names = DrawUtil.append(names, equipRows[i][1]);
                        levels = DrawUtil.append(levels, DrawUtil.parseByte(equipRows[i][2]));
                        // Entries are separated by "|" and fields by ",". Each entry is later read
                        // as [attribute index, value].
                        if ((!equipRows[i][3].equals("-1")) && (!equipRows[i][3].equals("0"))){
                            effects[i] = DrawUtil.parseShortGrid(equipRows[i][3], "|", ",");
                        }
                        descriptions = DrawUtil.append(descriptions, equipRows[i][5]);
                        costs = DrawUtil.append(costs, DrawUtil.parseShort(equipRows[i][6]));
                        values = DrawUtil.append(values, DrawUtil.parseShort(equipRows[i][7]));
                        if (!equipRows[i][8].equals("0")){
                            requirements[i] = DrawUtil.parseIntGrid(equipRows[i][8], "|", ",");
                        }
                        // The role column is optional; a row without it keeps role 0 (any role).
                        if (equipRows[i].length >= 10)
                            roleIds[i] = DrawUtil.parseShort(equipRows[i][9]);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    //装备编号
    public short equipId;

    /**
     * Seven slots, indexed by the same attribute numbers as the effect rows and
     * Hero.attrNames.
     */
    private short[] attributes;
    /**
     * Each slot is read as [attribute index, bonus], and a bonus of 0 or less counts as empty.
     * setAttributes allocates the slots as short[n][2], while load accepts any length.
     */
    short[][] gems;
    /**
     * When false, canEquip always passes and describe omits requirements. The flag is persisted by
     * save and load.
     */
    boolean needsRequirements = true;


    /**
     * Static and shared by every instance; it is not saved, so serials restart from 1 on each run.
     */
    private static int idCounter = 1;

    public int serial;

    /**
     * Expected to be 1 to 3, because describe indexes qualityColors and qualityNames with quality
     * - 1. Both no-quality constructors leave it at 0.
     */
    public byte quality;//品质

    /**
     * Indexed by quality - 1, for the name line on the panel.
     */
    public static final int[] qualityColors = {16777215, 5100793, 16770647};
    static final String[] qualityNames = { "凡品", "上品", "仙品" };

    /**
     * Base attributes[2] plus the bonus of every gem on attribute 2 with a positive bonus. For
     * example, base 10 with gems {2,5}, {3,4} and {2,0} gives 15. The other getAttributeN methods
     * follow the same pattern for their own index.
     */
    public final int getAttribute2(){
        int i = 0 + this.attributes[2];
        for (byte b = 0; this.gems != null && b < this.gems.length; b = (byte)(b + 1)){
            if (this.gems[b][0] == 2 && this.gems[b][1] > 0)
                i += this.gems[b][1];
        }
        return i;
    }

    public final int getAttribute3(){
        int i = 0 + this.attributes[3];
        for (byte b = 0; this.gems != null && b < this.gems.length; b = (byte)(b + 1)){
            if (this.gems[b][0] == 3 && this.gems[b][1] > 0)
                i += this.gems[b][1];
        }
        return i;
    }

    public final int getAttribute0(){
        int i = 0 + this.attributes[0];
        for (byte b = 0; this.gems != null && b < this.gems.length; b = (byte)(b + 1)){
            if (this.gems[b][0] == 0 && this.gems[b][1] > 0)
                i += this.gems[b][1];
        }
        return i;
    }

    public final int getAttribute1(){
        int i = 0 + this.attributes[1];
        for (byte b = 0; this.gems != null && b < this.gems.length; b = (byte)(b + 1)){
            if (this.gems[b][0] == 1 && this.gems[b][1] > 0){
                i += this.gems[b][1];
            }
        }
        return i;
    }

    public final int getAttribute5(){
        int i = 0 + this.attributes[5];
        for (byte b = 0; this.gems != null && b < this.gems.length; b = (byte)(b + 1)){
            if (this.gems[b][0] == 5 && this.gems[b][1] > 0)
                i += this.gems[b][1];
        }
        return i;
    }

    public final int getAttribute6(){
        int i = 0 + this.attributes[6];
        for (byte b = 0; this.gems != null && b < this.gems.length; b = (byte)(b + 1)){
            if (this.gems[b][0] == 6 && this.gems[b][1] > 0)
                i += this.gems[b][1];
        }
        return i;
    }

    public final int getAttribute4(){
        int i = 0 + this.attributes[4];
        for (byte b = 0; this.gems != null && b < this.gems.length; b = (byte)(b + 1)){
            if (this.gems[b][0] == 4 && this.gems[b][1] > 0)
                i += this.gems[b][1];
        }
        return i;
    }

    /**
     * In scene view mode 3 this shows the bare name and the table's unscaled effects. Otherwise it
     * shows a "[quality]" tag, a name coloured by quality, the rolled attributes and the gem
     * slots. With a panel, each part becomes a line and the returned string holds only the name
     * part; without one, the parts are joined by "，" into the returned string.
     */
    public final String describe(Canvas panel, int style)
    {
        //装备在数据表中的索引
        short i = findIndex(this.equipId);
        StringBuffer buffer = new StringBuffer();
        //装备品质
        if ((Game.ScreenSize.scene == null) || (Game.ScreenSize.scene.view == null) || (Game.ScreenSize.scene.view.mode != 3))
        {
            buffer.append(new StringBuffer().append("[").append(qualityNames[(this.quality - 1)]).append("]").toString());
        }
        buffer.append(names[i]);
        if ((Game.ScreenSize.scene == null) || (Game.ScreenSize.scene.view == null) || (Game.ScreenSize.scene.view.mode != 3)){
            if (panel != null){
                //[品质]装备名称
                panel.addLine(new StringBuffer().append(buffer.toString()).toString(), null, qualityColors[(this.quality - 1)]);
            }

        } else if(panel != null){
            panel.addLine(buffer.toString(), null, 0);
        }

        if ((Game.ScreenSize.scene != null) && (Game.ScreenSize.scene.view != null) && (Game.ScreenSize.scene.view.mode == 3)){
            short[][] effectRows = effects[i];
            for (byte b = 0; effectRows != null && b < effectRows.length; b++){
                short s1 = effectRows[b][0];
                short s2;
                //显示附加属性加成文字
                if ((s2 = effectRows[b][1]) != 0){
                    String str2;
                    if (s2 > 0){
                        str2 = new StringBuffer().append(Hero.attrNames[s1]).append("+").append(s2).toString();
                    } else {
                        str2 = new StringBuffer().append(Hero.attrNames[s1]).append("").append(s2).toString();
                    }
                    if (panel != null) {
                        panel.addLine(new StringBuffer().append(" ").append(str2).toString(), null, 0);
                    } else {
                        buffer.append( new StringBuffer().append("，").append(str2).toString());
                    }
                }
            }
        } else {
            for (byte b = 0; this.attributes != null && b < this.attributes.length; b++){
                //附加属性加成
                if (this.attributes[b] != 0){
                    String text;
                    if (this.attributes[b] > 0){
                        text = new StringBuffer().append(Hero.attrNames[b]).append("+").append(this.attributes[b]).toString();
                    } else {
                        text = new StringBuffer().append(Hero.attrNames[b]).append("").append(this.attributes[b]).toString();
                    }
                    if (panel != null){
                        panel.addLine(new StringBuffer().append(" ").append(text).toString(), null, 0);
                    } else {
                        buffer.append(new StringBuffer().append("，").append(text).toString());
                    }
                }
            }
        }

        // Role 0, or any role GameData.findRole cannot find, is shown as usable by everyone.
        short roleId = getRoleId();
        short classIndex;
        String text;
        //如果职业存在
        if(( classIndex = GameData.findRole(roleId)) >= 0){
            text = new StringBuffer().append("适用于：").append(GameData.roleNames[classIndex]).toString();

            //适用于所有人
        }else{
            text = "适用于所有人";
        }
        if (panel != null) {
            panel.addLine(text, null, 0);
        } else {
            buffer.append(new StringBuffer().append("，").append(text).toString());
        }

        if ((this.needsRequirements) && (i >= 0) && (requirements != null) && (requirements[i] != null)){
            text = "装备需求：";
            if (panel != null){
                panel.addLine(text, null, 0);
            } else {
                buffer.append(new StringBuffer().append("，").append(text).toString());
            }
            //装备需求
            int reqs[][] = requirements[i];
            for (int k = 0; k < reqs.length; k++){
                // Type 1 renders as character level and type 3 as reputation, each followed by the
                // required value.
                byte n = (byte)reqs[k][0];
                if (n == 1){
                    text = new StringBuffer().append("人物等级").append(reqs[k][1]).toString();
                } else if (n == 3){
                    text = new StringBuffer().append("声望").append(reqs[k][1]).toString();
                }

                if (panel != null){
                    panel.addLine(new StringBuffer().append(" ").append(text).toString(), null, 0);
                } else {
                    // In string mode the first requirement follows the "装备需求：" header with no
                    // comma, and later ones are separated by "，".
                    if (k != 0){
                        buffer.append("，");
                    }
                    buffer.append(text);
                }
            }
        }

        if ((Game.ScreenSize.scene == null) || (Game.ScreenSize.scene.view == null) || (Game.ScreenSize.scene.view.mode != 3)){
            //镶嵌的晶石
            for (int k = 0; (this.gems != null) && (k < this.gems.length); k++){
                // A slot that is null or has a bonus of 0 or less is shown as empty.
                text = "未镶嵌晶石";
                if ((this.gems[k] != null) && (this.gems[k][1] > 0)){
                    text = new StringBuffer().append(Hero.attrNames[this.gems[k][0]]).append("+").append(this.gems[k][1]).toString();
                }
                if (panel != null){
                    panel.addLine(new StringBuffer().append(" ").append(text).toString(), null, 0);
                } else {
                    buffer.append(new StringBuffer().append("，").append(text).toString());
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Returns false at the first unmet requirement. An unknown id, a row without requirements or
     * needsRequirements == false returns true. For example, requirements {{1,20}} against a hero
     * with stats[0] = 15 gives false.
     */
    public final boolean canEquip(Hero hero){
        if (this.needsRequirements){
            short i = 0;
            if (((i = findIndex(this.equipId)) >= 0) && (requirements != null) && (requirements[i] != null)){
                int[][] reqs = requirements[i];
                for (int k = 0; k < reqs.length; k++) {
                    byte b2 = (byte)reqs[k][0];
                    if (b2 == 1){
                        if (hero.stats[0] < reqs[k][1]){
                            return false;
                        }
                    }else if ((b2 == 3) && (GameData.reputation < reqs[k][1])){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns 0, meaning usable by everyone, when the id is unknown or the table was not loaded.
     */
    public final short getRoleId(){
        short i = 0;
        if (((i = findIndex(this.equipId)) >= 0) && (roleIds != null)){
            return roleIds[i];
        }
        return 0;
    }

    static String[] ModelDt = { "武器", "帽子", "衣服", "裤子", "鞋子", "首饰" };

    /**
     * Leaves equipId and quality at 0 and gems null, so the caller must fill them, for example
     * through load.
     */
    public Equipment()
    {
        this.serial = nextId();
        this.attributes = new short[7];
    }

    /**
     * Only the seven zero attributes are set: no quality roll and no gem slots.
     */
    public Equipment(int id)
    {
        loadData();
        this.equipId = ((short)id);
        this.serial = nextId();
        this.attributes = new short[7];
    }

    //forcedQuality <= 0 时随机生成品质
    public Equipment(int id, int forcedQuality)
    {
        loadData();
        this.equipId = ((short)id);
        this.serial = nextId();
        this.attributes = new short[7];

        // The roll is raised by 50 for each unit of ItemShop.kk. With weights {60, 30}, a roll of
        // 1-60 gives quality 1, 61-90 gives 2 and above 90 gives 3. With kk = 1, a roll of 45
        // becomes 95 and gives quality 3. rarityWeights must be loaded and hold at least two
        // entries.
        if (forcedQuality <= 0){

            int i = MenuRenderer.randomInRange(1, 100);
            if (ItemShop.kk > 0){
                i += ItemShop.kk * 50;
            }

            if (i <= rarityWeights[0])
            {
                this.quality = 1;

            }
            else if (i <= (rarityWeights[0] + rarityWeights[1]))
            {
                this.quality = 2;

            }
            else
            {
                this.quality = 3;
            }

        }
        else
        {
            // Cast to byte. A value outside 1 to 3 gets the unscaled 100% effects and no gem slots
            // in setAttributes.
            this.quality = ((byte)forcedQuality);
        }
        //按品质生成属性与晶石槽
        setAttributes();
    }

    /**
     * Each effect value is scaled by a random percentage: exactly 100 for quality 1, 100-150 for
     * quality 2 and 130-200 for quality 3. Integer division truncates, so 15 at 133% gives 1995 /
     * 100 = 19. The result is added to attributes[index], so repeated rows for the same attribute
     * accumulate. The slot count is drawn from 1-4, 1-6 or 1-9 by quality, and every slot starts
     * as {0,0}, which is empty.
     */
    private void setAttributes(){
        //装备在数据表中的索引
        short i;
        if ((i = findIndex(this.equipId)) < 0) return;
        if (this.attributes != null){

            short[][] effectRows = effects[i];
            for (byte b = 0; (effectRows != null) && (b < effectRows.length); b++){
                short s1 = effectRows[b][0];//属性类型
                short s2 = effectRows[b][1];//数值
                int i1 = 100;
                if (this.quality == 1){
                    i1 = MenuRenderer.randomInRange(100, 100);
                } else if (this.quality == 2){
                    i1 = MenuRenderer.randomInRange(100, 150);//加成数值按比例放大
                } else if (this.quality == 3){
                    i1 = MenuRenderer.randomInRange(130, 200);//加成数值按比例放大
                }

                int i2 = s2 * i1 / 100;
                this.attributes[s1] += i2;
            }
        }

        int i1 = 0;
        //根据品质随机晶石槽数
        if (this.quality == 1){
            i1 = MenuRenderer.randomInRange(1, 4);
        } else if (this.quality == 2){
            i1 = MenuRenderer.randomInRange(1, 6);
        } else if (this.quality == 3){
            i1 = MenuRenderer.randomInRange(1, 9);
        }
        if (i1 > 0)
            this.gems = new short[i1][2];
    }

    //根据图标编号（从1开始）载入图标
    public static Image getIcon(int index)
    {
        Image image = null;

        loadData();

        if ((iconPaths != null) && (index > 0))
        {
            image = ImageLoader.loadImage(iconPaths[(index - 1)], 0);
        }

        return image;
    }

    /**
     * Does not load the table, so it returns {0,0} until loadData has run. A fresh array is
     * returned on each call.
     */
    public static byte[] getIconOffset(int index)
    {
        byte[] offset = { 0, 0 };

        if ((iconOffsets != null) && (index > 0))
        {
            offset[0] = iconOffsets[(index - 1)][0];
            offset[1] = iconOffsets[(index - 1)][1];
        }

        return offset;
    }

    /**
     * After this, names is null, so the next loadData or findIndex reloads the file. iconPaths and
     * iconOffsets are left untouched.
     */
    public static void clearData()
    {
        levels = null;
        rarityWeights = null;
        costs = null;
        values = null;
        ids = null;
        descriptions = null;

        names = null;
        effects = null;
        requirements = null;
        requirements = null;
        roleIds = null;

    }

    /**
     * Returns 0 for an unknown id.
     */
    public final short getCost()
    {
        short i = 0;
        short s;
        if ((s = findIndex(this.equipId)) >= 0)
            i = costs[s];
        return i;
    }

    /**
     * Quality 1 halves the table value, quality 3 adds half of it, and ItemShop.unlockedAttrD adds
     * half of the result again. Value 100 at quality 3 with the unlock gives 150, then 225. Each
     * step truncates and is cast to short.
     */
    public final short getSellPrice()//售价
    {
        short i = 0;
        short s;
        if ((s = findIndex(this.equipId)) >= 0)
        {
            i = values[s];

            byte b = this.quality;

            if (b == 1)
                i = (short)(i / 2);
            else if (b == 3)
                i = (short)(i + i / 2);

            if (ItemShop.unlockedAttrD){
                i = (short)(i + i / 2);
            }

        }
        return i;
    }

    public final byte getLevel()
    {
        short s;
        byte b = 0;
        if ((s = findIndex(this.equipId)) >= 0)
            b = levels[s];
        return b;
    }

    /**
     * Writes the layout: short id, byte quality, byte attribute count then shorts, byte gem count
     * then, per gem, a byte length and shorts, and finally the boolean flag. Null arrays and null
     * gems are written as count 0. load must read in exactly this order.
     */
    public final void save(DataOutputStream out)
    {
        try
        {
            out.writeShort(this.equipId);

            out.writeByte(this.quality);

            byte i;
            if (this.attributes != null)
            {
                out.writeByte(this.attributes.length);
                for (i = 0; i < this.attributes.length; i = (byte)(i + 1)){
                    out.writeShort(this.attributes[i]);
                }
            }
            else
            {
                out.writeByte(0);
            }

            if (this.gems != null)
            {
                out.writeByte(this.gems.length);
                for (i = 0; i < this.gems.length; i = (byte)(i + 1))
                {
                    if (this.gems[i] != null)
                    {
                        out.writeByte(this.gems[i].length);
                        for (int j = 0; j < this.gems[i].length; j++)
                            out.writeShort(this.gems[i][j]);
                    }
                    else
                    {
                        out.writeByte(0);
                    }
                }
            }
            else
            {
                out.writeByte(0);
            }
            out.writeBoolean(this.needsRequirements);

            return;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //不读取装备编号，编号由调用方先行读取
    public final void load(DataInputStream in)
    {
        try
        {
            short i;

            this.quality = in.readByte();//品质

            byte b1;
            if ((b1 = in.readByte()) > 0)
            {
                this.attributes = new short[b1];
                for (i = 0; i < this.attributes.length; i = (short)(i + 1))
                    this.attributes[i] = in.readShort();
            }

            if ((b1 = in.readByte()) > 0)
            {
                this.gems = new short[b1][];
                for (byte b2 = 0; b2 < this.gems.length; b2 = (byte)(b2 + 1))
                {
                    b1 = in.readByte();
                    this.gems[b2] = new short[b1];

                    for (i = 0; i < this.gems[b2].length; i = (short)(i + 1))
                        this.gems[b2][i] = in.readShort();
                }
            }
            this.needsRequirements = in.readBoolean();

            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Counts slots holding a positive bonus; null or zero-bonus slots are not counted.
     */
    public final byte countGems()
    {
        byte b = 0;
        for (byte i = 0; (this.gems != null) && (i < this.gems.length); i = (byte)(i + 1))
            if ((this.gems[i] != null) && (this.gems[i][1] > 0))
                b = (byte)(b + 1);
        return b;
    }

}
