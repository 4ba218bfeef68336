import javax.microedition.lcdui.Image;

/**
 * A role: its data (stats, growth, skills, combos, equipment, artifacts), its menu state, its
 * map sprite (x, y, width, height and id come from Sprite; id is the role id) and its battle
 * state. In a fight the monsters are Heroes too, with battleState and lootId set.
 *
 * stats layout: [0] level, [1] exp, [2] exp to next level, [3] current HP, [5] current MP,
 * [11] base attack, [12] base defense, [13] base HP, [14] base MP, [15] base attribute 4,
 * [16] base attribute 5, [24..28] the five elements, [29] free attribute points,
 * [30] attribute 13, [32] base attribute 6, [33] plain-attack action value.
 */
public class Hero extends Sprite
{
    // Attribute names, index = attribute: 0..6 as in the calc methods, 7..11 the five elements,
    // 12 free points, 13 stats[30].
    static String[] attrNames = { "生命", "法力", "攻击", "防御", "速度", "命中", "闪避",
            "金", "水", "木", "火", "土", "属性点", "悟性" };
    // Labels of the equipment sort modes 0..6 (the equipment attributes).
    static String[] sortKeys = { "生命", "法力", "攻击", "防御", "速度", "命中", "闪避" };
    // Map y the player sprite is put back at after a battle.
    static short homeY;

    /**
     * 34 entries, so index 33 (the action value) fits. Indexes the layout does not name are not
     * read here.
     */
    int[] stats = new int[34];
    // Gains per level, index = attribute.
    int[] growth;
    String name;
    boolean inParty;
    // Set while the sprite stands in a fight.
    boolean inBattle;
    Skill[] skills;
    ComboSkill[] comboSkills;
    // Worn pieces, index = slot type - 1.
    Equipment[] equipments = new Equipment[6];
    Artifact[] artifacts;
    Skill[] passives;
    // Texts of the role entry page (menu mode 6).
    String[] entries;
    // Task marker drawn over the role on the map.
    Image taskMarker;
    // The role's starting values from the role table; skill formulas of stat type 2 use them.
    Profile profile;

    // Menu state.
    Object pendingAction;
    byte lockState;
    boolean selected;

    // Battle drawing: alt* is the position and animation used when facing left.
    int altX;
    int altY;
    AnimationPlayer anim;
    AnimationPlayer altAnim;
    Image image;

    // Battle command state.
    byte[] targetIndexes;
    byte savedSelection;
    byte subMode;
    byte menuType;
    byte actionType;
    byte hasAction;
    int animId;
    int frame;
    int frameIndex;
    short skillCell;
    short itemCell;
    short comboCell;
    short artifactCell;
    Skill activeSkill;
    ComboSkill pendingCombo;
    Artifact activated;
    Inventory usedItem;
    long timer;
    int guard;
    int morale;
    int shield;
    // Monsters only.
    EnemyData battleState;
    int lootId;

    static final class Profile
    {
        int[] baseValues;
    }

    /**
     * Base value plus the worn pieces (with their gems) plus the activated artifacts.
     */
    private int calc(int attr, int base) {
        int value = base;
        // A null array ends the loop at once, and empty slots are skipped.
        for (int i = 0; this.equipments != null && i < this.equipments.length; i++) {
            Equipment e = this.equipments[i];
            if (e == null)
                continue;
            // Equipment adds only to attributes 0..6. A higher attr still collects artifact
            // bonuses when the bonus array is long enough.
            if (attr == 0)
                value += e.getAttribute0();
            else if (attr == 1)
                value += e.getAttribute1();
            else if (attr == 2)
                value += e.getAttribute2();
            else if (attr == 3)
                value += e.getAttribute3();
            else if (attr == 4)
                value += e.getAttribute4();
            else if (attr == 5)
                value += e.getAttribute5();
            else if (attr == 6)
                value += e.getAttribute6();
        }
        for (int i = 0; this.artifacts != null && i < this.artifacts.length; i++) {
            Artifact a = this.artifacts[i];
            // Only activated artifacts count. A bonus array too short for attr adds nothing
            // instead of throwing.
            if (a != null && a.activated && a.attributeBonus != null && attr < a.attributeBonus.length)
                value += a.attributeBonus[attr];
        }
        return value;
    }

    // Attribute 0: maximum HP.
    public final int calcMaxHp() {
        // Reads the base value stats[13], not the current HP in stats[3]. Current HP is not capped
        // here.
        return calc(0, this.stats[13]);
    }

    // Attribute 1: maximum MP.
    public final int calcMaxMp() {
        return calc(1, this.stats[14]);
    }

    // Attribute 2.
    public final int calcAttack() {
        return calc(2, this.stats[11]);
    }

    // Attribute 3.
    public final int calcDefense() {
        return calc(3, this.stats[12]);
    }

    // Attribute 4.
    public final int calcMagic() {
        return calc(4, this.stats[15]);
    }

    // Attribute 5.
    public final int calcSpeed() {
        return calc(5, this.stats[16]);
    }

    // Attribute 6.
    public final int calcLuck() {
        return calc(6, this.stats[32]);
    }

    /**
     * Attack in the current battle: attribute 2 plus the morale bonus.
     */
    public final int getPower() {
        // Morale counts only here. calcAttack leaves it out.
        return calcAttack() + this.morale;
    }

    public final int getMetal() {
        return this.stats[24];
    }

    public final int getWater() {
        return this.stats[25];
    }

    public final int getWood() {
        return this.stats[26];
    }

    public final int getFire() {
        return this.stats[27];
    }

    public final int getEarth() {
        return this.stats[28];
    }

    /**
     * Flee strength: attributes 4, 5 and 6 together.
     */
    public final int totalPower() {
        // Each call runs calc three times, so worn pieces and artifacts are summed anew every
        // time.
        return calcMagic() + calcSpeed() + calcLuck();
    }
}
