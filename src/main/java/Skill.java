/*
 * Keeps a skill table, read once from /data/sk.txt into static parallel arrays, and per-hero Skill
 * objects holding an id, level, max level and target type. Every table lookup goes through
 * findSkillIndex, which calls loadData first, so the table fills on first use and stays until
 * clearData nulls it. The value methods apply per-level formulas from the table rows, and
 * describe, drawSkillInfo and levelUp choose among them by the effect kind in effectTypes. Upgrade
 * rules give each skill a required item, a hero level and element costs, which canUpgrade checks
 * and getRequirementText reports.
 */
import java.io.DataInputStream;

public final class Skill {
    /**
     * Skill ids in file order; a position here is the row index for the other per-skill arrays, as
     * findSkillIndex returns it.
     */
    static short[]    skillIds;
    private static String[]  skillNames;
    static String[]  skillDescriptions;
    private static byte[]    rangeValues;
    private static byte[]    powerValues;         // maximum level per skill
    private static byte[][]  effectTypes;         // {kind, attribute index, ...}
    private static byte[][]  effectParams;
    static byte[]    triggerTypes;        // 1 single target, 2 all targets
    static byte[]    priorities;
    /**
     * Rows of {base, per level, percent base, percent per level} for damage and stat bonuses;
     * entries 4 and 5 hold the duration base and the number of levels per extra turn, and
     * calcSimpleValue reads only the first two.
     */
    private static short[][] damageFormula;
    /**
     * Same four-entry shape as damageFormula, read by calcMpCost.
     */
    static short[][] mpCostFormula;
    private static String[]  extraTexts;
    // rows: {1, item base} required item, {2, base, step} required hero level, {3, resource, base, step} resource cost
    private static short[][][] bonusRules;
    static byte[]    effectIndexes;       // special effect id per skill, 0 for none
    /**
     * {base, per level} pairs read by calcActionValue.
     */
    private static short[][] actionFormula;
    byte             skillId;
    byte             level;
    byte             maxLevel;
    /**
     * Holds the skill's effectParams row itself, not a copy, so any write through it changes the
     * shared table row.
     */
    byte[]           stats;
    byte             targetType;
    byte[]           extraData;
    /**
     * Special-effect table from the file's special: section, searched by findSpecialIndex; the
     * values in effectIndexes are its ids.
     */
    private static short[] specialIds;
    private static String[] effectNames;
    private static String[] specialDescriptions;
    static String[]  specialTitles;
    static short[][] specialEffects;
    static short[][] specialBonuses;

    /**
     * Leaves id, level and the other fields at their defaults until readFrom fills them.
     */
    public Skill() {
        Equipment.nextId();
    }

    /**
     * Starts at level 0, so the skill is listed but not learned; max level, stats and target type
     * come from the table row, and they stay at defaults when the id is not in the table.
     */
    public Skill(int skillId) {
        this.skillId = (byte)skillId;
        this.level = 0;
        Equipment.nextId();
        short skillIndex;
        if ((skillIndex = findSkillIndex(this.skillId)) >= 0) {
            this.maxLevel = powerValues[skillIndex];
            this.stats = effectParams[skillIndex];
            this.targetType = triggerTypes[skillIndex];
        }
    }

    /**
     * Also true once level has gone past maxLevel, which levelUp can cause by leaving it at
     * maxLevel + 1.
     */
    public final boolean isMaxLevel() {
        if (this.level < this.maxLevel)
            return false;
        return true;
    }

    /**
     * True once the hero has learned the skill (level above 0); a skill at level 0 is listed but
     * not learned.
     */
    public final boolean isActive() {
        return this.level > 0;
    }

    /**
     * Does nothing for a hero outside the party. It uses up one upgrade item when getTierBonus
     * names one, raises the level, saves the hero and shows the effect value at the new level. It
     * checks no requirements itself; canUpgrade holds those checks.
     */
    public final void levelUp(Hero hero) {
        if (!hero.inParty)
            return;
        short itemId;
        // The item id comes from the level before the increment, which is the same id canUpgrade
        // checked.
        if ((itemId = getTierBonus()) > 0)
            Inventory.removeItem(itemId, 1);
        this.level++;
        GameData.recordEvent(4, 1, 0);
        // With ItemShop.rr set, reaching exactly maxLevel grants one more level and one
        // more progress count, leaving level at maxLevel + 1.
        if (ItemShop.rr && isMaxLevel() && this.level == this.maxLevel) {
            this.level++;
            GameData.recordEvent(4, 1, 0);
        }
        GameData.saveHeroes(new Hero[] {hero});
        MenuScreen.targetX = null;
        // The effect kind picks the value shown: 1 is damage, labelled with attribute name 2; 2 is
        // a stat bonus on the attribute in entry 1; 3 is a flat value by level.
        byte[] effectTypeArr = getEffectType(this.skillId);
        int statId = 0;
        String statName = null;
        if (effectTypeArr[0] == 1) {
            statId = calcDamageValue(hero, (short)this.skillId, this.level, (byte)1);
            statName = Hero.attrNames[2];
        } else if (effectTypeArr[0] == 2) {
            byte attrType;
            attrType = getEffectType(this.skillId)[1];
            statId = calcStatBonus(hero, (short)this.skillId, this.level);
            statName = Hero.attrNames[attrType];
        } else if (effectTypeArr[0] == 3) {
            byte statType;
            statType = getEffectType(this.skillId)[1];
            statId = calcSimpleValue((short)this.skillId, this.level);
            statName = Hero.attrNames[statType];
        }
        Game.ScreenSize.showMessage("升级或学习成功！|" + statName + "升到" + statId, (byte)0, 0);
    }

    /**
     * Parses only while skillIds is null, so repeated calls cost only that check. Tab-separated
     * skill row columns: 0 id, 1 name, 3 description, 4 range, 5 max level, 6 effect type and 7
     * params as comma lists, 8 target type, 9 priority, 10 damage and 11 MP formulas, 12 extra
     * text, 13 upgrade rules, 14 special-effect id, 15 action formula.
     */
    public static void loadData() {
        if (skillIds == null) {
            String content;
            String[][] skills = DrawUtil.parseSections(content = DrawUtil.readText("/data/sk.txt"), "skill:", "end", null, "\t");
            // Clears the tables before parsing, so the appends below start from empty arrays.
            clearData();
            if (skills != null)
                bonusRules = new short[skills.length][][];
            for (byte i = 0; skills != null && i < skills.length; ++i) {
                skillIds = DrawUtil.append(skillIds, DrawUtil.parseShort(skills[i][0]));
                skillNames = DrawUtil.append(skillNames, skills[i][1]);
                skillDescriptions = DrawUtil.append(skillDescriptions, skills[i][3]);
                rangeValues = DrawUtil.append(rangeValues, DrawUtil.parseByte(skills[i][4]));
                powerValues = DrawUtil.append(powerValues, DrawUtil.parseByte(skills[i][5]));
                effectTypes = DrawUtil.append(effectTypes, DrawUtil.splitBytes(skills[i][6], ","));
                effectParams = DrawUtil.append(effectParams, DrawUtil.splitBytes(skills[i][7], ","));
                triggerTypes = DrawUtil.append(triggerTypes, DrawUtil.parseByte(skills[i][8]));
                priorities = DrawUtil.append(priorities, DrawUtil.parseByte(skills[i][9]));
                damageFormula = DrawUtil.append(damageFormula, DrawUtil.splitShorts(skills[i][10], ","));
                mpCostFormula = DrawUtil.append(mpCostFormula, DrawUtil.splitShorts(skills[i][11], ","));
                if (skills[i].length >= 13)
                    extraTexts = DrawUtil.append(extraTexts, skills[i][12]);
                if (skills[i].length >= 14 && !skills[i][13].equals("0"))
                    bonusRules[i] = DrawUtil.parseShortGrid(skills[i][13], "|", ",");
                if (skills[i].length >= 15)
                    effectIndexes = DrawUtil.append(effectIndexes, DrawUtil.parseByte(skills[i][14]));
                actionFormula = DrawUtil.append(actionFormula, DrawUtil.splitShorts(skills[i][15], ","));
            }
            // Specials come from the same file text, in rows of id, name, description, title and
            // two comma lists.
            String[][] specials = DrawUtil.parseSections(content, "special:", "end", null, "\t");
            for (byte i = 0; specials != null && i < specials.length; ++i) {
                specialIds = DrawUtil.append(specialIds, DrawUtil.parseShort(specials[i][0]));
                effectNames = DrawUtil.append(effectNames, specials[i][1]);
                specialDescriptions = DrawUtil.append(specialDescriptions, specials[i][2]);
                specialTitles = DrawUtil.append(specialTitles, specials[i][3]);
                specialEffects = DrawUtil.append(specialEffects, DrawUtil.splitShorts(specials[i][4], ","));
                specialBonuses = DrawUtil.append(specialBonuses, DrawUtil.splitShorts(specials[i][5], ","));
            }
        }
    }

    /**
     * Linear search that returns -1 for ids of zero or below, for an empty table and for unknown
     * ids; callers test for a negative result.
     */
    public static short findSkillIndex(int skillId) {
        loadData();
        short result = -1;
        for (byte i = 0; skillId > 0 && skillIds != null && i < skillIds.length; ++i) {
            if (skillIds[i] == skillId){
                result = i; break;
            }
        }
        return result;
    }

    public static short findSpecialIndex(int specialId) {
        loadData();
        short result = -1;
        for (byte i = 0; specialId > 0 && specialIds != null && i < specialIds.length; ++i) {
            if (specialIds[i] == specialId){
                result = i; break;
            }
        }
        return result;
    }

    /**
     * Builds one line: the name with its level and 级, a top-level marker, the target kind, then
     * the effect value at the current level and any special effect name. For an unknown id it
     * stops after the target kind.
     */
    public final String describe(Hero hero, boolean inBattle) {
        StringBuffer sb = new StringBuffer();
        short skillIdx = findSkillIndex(this.skillId);
        sb.append(getSkillName(this.skillId) + this.level + "级");
        if (isMaxLevel())
            sb.append(",已达顶级,");
        if (this.targetType == 1)
            sb.append(",单体");
        else if (this.targetType == 2)
            sb.append(",全体");
        if (skillIdx < 0)
            return sb.toString();
        byte effectType = getEffectType(this.skillId)[0];
        // runs exactly once
        for (byte currentLevel = 0; currentLevel <= 0; currentLevel = 1) {
            byte level = (byte)this.level;
            if (effectType == 1) {
                sb.append(", " + Hero.attrNames[2] + calcDamageValue(hero, (short)this.skillId, level, (byte)1));
            } else if (effectType == 2) {
                byte attrType = getEffectType(this.skillId)[1];
                sb.append(",战斗中使用后加 " + Hero.attrNames[attrType] + calcStatBonus(hero, (short)this.skillId, level));
                byte duration;
                if ((duration = calcDuration((short)this.skillId, level)) > 0)
                    sb.append(",持续" + duration + "回合");
            } else if (effectType == 3) {
                byte statType = getEffectType(this.skillId)[1];
                sb.append(",加 " + Hero.attrNames[statType] + calcSimpleValue((short)this.skillId, level));
            }
            byte effectIndex;
            short effIdx;
            // A special id of 0 means none, and an id missing from the special table is skipped as
            // well.
            if ((effectIndex = effectIndexes[skillIdx]) > 0 && (effIdx = findSpecialIndex(effectIndex)) >= 0)
                sb.append(",特效： " + effectNames[effIdx]);
        }
        return sb.toString();
    }

    /**
     * Cost = f[0] + f[1]*level + (f[2] + f[3]*level) * stat / 100, with f taken from
     * mpCostFormula. Stat type 1 uses the hero's max MP, type 2 its base value 3, and any other
     * type 0. Rows shorter than four give 0.
     */
    public static int calcMpCost(Hero hero, short skillId, byte level, byte statType) {
        short skillIdx = findSkillIndex(skillId);
        int atkAdd = 0;
        if (skillIdx >= 0 && mpCostFormula[skillIdx].length >= 4) {
            int statBonus = 0;
            if (statType == 1) {
                statBonus = hero.calcMaxMp();
            } else if (statType == 2) {
                statBonus = hero.profile.baseValues[3];
            }
            // With f = {10, 2, 5, 1}, level 3 and stat 200: 10 + 6 + (5 + 3) * 200 / 100 = 32. The
            // division comes after the product, so truncation happens only once.
            atkAdd = 0 + mpCostFormula[skillIdx][0] + mpCostFormula[skillIdx][1] * level + (mpCostFormula[skillIdx][2] + mpCostFormula[skillIdx][3] * level) * statBonus / 100;
            if (statType == 1)
                atkAdd -= 0 / 100;
        }
        return atkAdd;
    }

    /**
     * Same formula on damageFormula. Stat type 1 takes hero.getPower() and type 2 takes base value
     * 4. With f = {10, 5, 20, 2}, level 3 and power 150: 10 + 15 + 26 * 150 / 100 = 64.
     */
    public static int calcDamageValue(Hero hero, short skillId, byte level, byte statType) {
        short skillIdx = findSkillIndex(skillId);
        int damage = 0;
        if (skillIdx >= 0 && damageFormula[skillIdx].length >= 4) {
            int statBonus = 0;
            if (statType == 1) {
                statBonus = hero.getPower();
            } else if (statType == 2) {
                statBonus = hero.profile.baseValues[4];
            }
            damage = 0 + damageFormula[skillIdx][0] + damageFormula[skillIdx][1] * level + (damageFormula[skillIdx][2] + damageFormula[skillIdx][3] * level) * statBonus / 100;
        }
        return damage;
    }

    /**
     * Applies only when effectTypes gives kind 2. Its entry 1 picks the hero stat that scales the
     * percent part: 0 max HP, 1 max MP, 2 attack, 3 defense, 4 magic, 5 speed, 6 luck, and
     * anything else 0.
     */
    public static int calcStatBonus(Hero hero, short skillId, byte level) {
        short skillIdx = findSkillIndex(skillId);
        int bonus = 0;
        byte[] effType;
        if (skillIdx >= 0 && damageFormula[skillIdx].length >= 4 && (effType = getEffectType(skillId)) != null && effType.length >= 2 && effType[0] == 2) {
            byte effSubType = effType[1];
            int statBonus = 0;
            if (effSubType == 0) {
                statBonus = hero.calcMaxHp();
            } else if (effSubType == 1) {
                statBonus = hero.calcMaxMp();
            } else if (effSubType == 2) {
                statBonus = hero.calcAttack();
            } else if (effSubType == 3) {
                statBonus = hero.calcDefense();
            } else if (effSubType == 5) {
                statBonus = hero.calcSpeed();
            } else if (effSubType == 6) {
                statBonus = hero.calcLuck();
            } else if (effSubType == 4) {
                statBonus = hero.calcMagic();
            }
            bonus = 0 + (damageFormula[skillIdx][0] + damageFormula[skillIdx][1] * level + (damageFormula[skillIdx][2] + damageFormula[skillIdx][3] * level) * statBonus / 100);
        }
        return bonus;
    }

    /**
     * Turns = f[4] + level / f[5], which needs six entries. With f[4] = 2, f[5] = 3 and level 7
     * this gives 2 + 2 = 4. Shorter rows give 0.
     */
    public static byte calcDuration(short skillId, byte level) {
        short skillIdx = findSkillIndex(skillId);
        byte duration = 0;
        if (skillIdx >= 0 && damageFormula[skillIdx].length >= 6)
            duration = (byte)(0 + (damageFormula[skillIdx][4] + level / (int)damageFormula[skillIdx][5]));
        return duration;
    }

    /**
     * Flat value f[0] + f[1]*level from damageFormula, with no hero stat involved; {5, 3} at level
     * 4 gives 17.
     */
    private static int calcSimpleValue(short skillId, byte level) {
        int value = 0;
        short skillIdx;
        if ((skillIdx = findSkillIndex(skillId)) >= 0 && damageFormula[skillIdx] != null && damageFormula[skillIdx].length >= 2)
            value = 0 + (damageFormula[skillIdx][0] + damageFormula[skillIdx][1] * level);
        return value;
    }

    /**
     * Unknown ids give {0, 0}, so callers can read entries 0 and 1 without a null check; known ids
     * get the shared table row.
     */
    public static byte[] getEffectType(int skillId) {
        byte[] effType = new byte[]{0, 0};
        short skillIdx;
        if ((skillIdx = findSkillIndex(skillId)) >= 0)
            effType = effectTypes[skillIdx];
        return effType;
    }

    /**
     * The first kind 1 rule gives the upgrade item id as base plus current level, so base 300 at
     * level 2 needs item 302 and each level needs the next id. A result of 0 means no item is
     * needed.
     */
    public final short getTierBonus() {
        short bonus = 0;
        loadData();
        short skillIdx;
        if (bonusRules == null || (skillIdx = findSkillIndex(this.skillId)) < 0 || bonusRules[skillIdx] == null) {
            return bonus;
        } else {
            for (byte i = 0; i < bonusRules[skillIdx].length; ++i) {
                if (bonusRules[skillIdx][i] != null && bonusRules[skillIdx][i].length >= 2)
                    if (bonusRules[skillIdx][i][0] == 1)
                        return (short)(bonusRules[skillIdx][i][1] + this.level);
            }
            return bonus;
        }
    }

    /**
     * The first kind 2 rule gives the required hero level as base + step * level; base 5 and step
     * 3 at level 2 give 11. The result is 0 when there is no such rule.
     */
    public final short getRequiredLevel() {
        short level = 0;
        loadData();
        short skillIdx;
        if (bonusRules == null || (skillIdx = findSkillIndex(this.skillId)) < 0 || bonusRules[skillIdx] == null) {
            return level;
        } else {
            for (byte i = 0; i < bonusRules[skillIdx].length; ++i) {
                if (bonusRules[skillIdx][i] != null && bonusRules[skillIdx][i].length >= 3)
                    if (bonusRules[skillIdx][i][0] == 2)
                        return (short)(bonusRules[skillIdx][i][1] + bonusRules[skillIdx][i][2] * this.level);
            }
            return level;
        }
    }

    /**
     * Each kind 3 rule adds a pair {resource type, base + step * level}. The result is null, not
     * an empty array, when no rule applies.
     */
    public final short[][] getCostRequirements() {
        short[][] costs = null;
        loadData();
        short skillIdx;
        if (bonusRules == null || (skillIdx = findSkillIndex(this.skillId)) < 0 || bonusRules[skillIdx] == null) {
            return costs;
        } else {
            for (byte i = 0; i < bonusRules[skillIdx].length; ++i) {
                if (bonusRules[skillIdx][i] != null && bonusRules[skillIdx][i].length >= 4)
                    if (bonusRules[skillIdx][i][0] == 3) {
                        short costValue = (short)(bonusRules[skillIdx][i][2] + bonusRules[skillIdx][i][3] * this.level);
                        costs = DrawUtil.append(costs, new short[] {bonusRules[skillIdx][i][1], (short)costValue});
                    }
            }
            return costs;
        }
    }

    /**
     * Only checks and consumes nothing: the upgrade item must be in stock, hero.stats[0] must
     * reach the required level, and each cost must be covered by metal, water, wood, fire or earth
     * for types 1 to 5. Unknown resource types pass.
     */
    public final boolean canUpgrade(Hero hero) {
        short tierBonus;
        if ((tierBonus = getTierBonus()) > 0)
            if (Inventory.countOf(tierBonus) <= 0)
                return false;
        short requiredLevel;
        if (hero.stats[0] < (requiredLevel = getRequiredLevel()))
            return false;
        short[][] costs;
        if ((costs = getCostRequirements()) != null)
            for (byte i = 0; i < costs.length; ++i) {
                short resourceType;
                if ((resourceType = costs[i][0]) == 1) {
                    if (hero.getMetal() < costs[i][1])
                        return false;
                } else if (resourceType == 2) {
                    if (hero.getWater() < costs[i][1])
                        return false;
                } else if (resourceType == 3) {
                    if (hero.getWood() < costs[i][1])
                        return false;
                } else if (resourceType == 4) {
                    if (hero.getFire() < costs[i][1])
                        return false;
                } else if (resourceType == 5 && hero.getEarth() < costs[i][1])
                    return false;
            }
        return true;
    }

    /**
     * Lists only the unmet requirements, joined by |. It is empty at max level or when every
     * requirement is met. The item line appears only when the item id is in the inventory
     * catalogue.
     */
    public final String getRequirementText(Hero hero) {
        StringBuffer sb = new StringBuffer();
        if (!isMaxLevel()) {
            short tierBonus;
            short itemIdx;
            if ((itemIdx = Inventory.findIndex(tierBonus = getTierBonus())) >= 0 && Inventory.countOf(tierBonus) <= 0)
                sb.append(Inventory.names[itemIdx] + "（无）");
            if (hero.stats[0] < getRequiredLevel())
                sb.append("|人物 " + getRequiredLevel() + "级（当前" + hero.stats[0] + "级）");
            short[][] costs;
            if ((costs = getCostRequirements()) != null)
                for (byte i = 0; i < costs.length; ++i) {
                    short resourceType;
                    if ((resourceType = costs[i][0]) == 1) {
                        if (hero.getMetal() < costs[i][1])
                            sb.append("|金 " + costs[i][1] + "（当前" + hero.getMetal() + "）");
                    } else if (resourceType == 2) {
                        if (hero.getWater() < costs[i][1])
                            sb.append("|水 " + costs[i][1] + "（当前" + hero.getWater() + "）");
                    } else if (resourceType == 3) {
                        if (hero.getWood() < costs[i][1])
                            sb.append("|木 " + costs[i][1] + "（当前" + hero.getWood() + "）");
                    } else if (resourceType == 4) {
                        if (hero.getFire() < costs[i][1])
                            sb.append("|火 " + costs[i][1] + "（当前" + hero.getFire() + "）");
                    } else if (resourceType == 5) {
                        if (hero.getEarth() < costs[i][1])
                            sb.append("|土 " + costs[i][1] + "（当前" + hero.getEarth() + "）");
                    }
                }
        }
        return sb.toString();
    }

    /**
     * Returns the shared params row, or null for an unknown id.
     */
    public static byte[] getEffectParams(int skillId) {
        short skillIdx;
        if ((skillIdx = findSkillIndex(skillId)) >= 0)
            return effectParams[skillIdx];
        return null;
    }

    /**
     * Entry 1 of the params row, or 0 when the row is missing or has fewer than two entries.
     */
    public static byte getEffectSubtype(int skillId) {
        byte[] effParams;
        if ((effParams = getEffectParams(skillId)) != null && effParams.length >= 2)
            return effParams[1];
        return 0;
    }

    /**
     * Draws current against next-level values, treating a hero without the skill as level 0. Kinds
     * 1 and 2 also draw the MP cost, plus the action row when the hero has the skill. Duration is
     * shown only for kind 2 on attribute 3 or 4.
     */
    public static void drawSkillInfo(Canvas g, Hero hero, short skillId) {
        if (g == null)
            return;
        short skillIdx;
        if ((skillIdx = findSkillIndex(skillId)) < 0)
            return;
        short heroSkillIdx = GameData.findSkill(hero.skills, skillId);
        byte level = 0;
        if (heroSkillIdx >= 0)
            level = hero.skills[heroSkillIdx].level;
        MenuRenderer.loadNumberImages(8);
        byte effType = getEffectType(skillId)[0];
        int origVal = 0;
        int newVal = 0;
        String label = null;
        if (effType == 1) {
            origVal = calcDamageValue(hero, skillId, level, (byte)1);
            newVal = calcDamageValue(hero, skillId, (byte)(level + 1), (byte)1);
            label = "威力";
        } else if (effType == 2) {
            byte statType = getEffectType(skillId)[1];
            origVal = calcStatBonus(hero, skillId, level);
            newVal = calcStatBonus(hero, skillId, (byte)(level + 1));
            label = Hero.attrNames[statType];
        } else if (effType == 3) {
            byte statType = getEffectType(skillId)[1];
            origVal = calcSimpleValue(skillId, level);
            newVal = calcSimpleValue(skillId, (byte)(level + 1));
            label = Hero.attrNames[statType];
        }
        Task.drawCompare(g, label, origVal, newVal, MenuRenderer.battleNumbersB, MenuRenderer.battleNumbersBWidth, MenuRenderer.battleNumbersBHeight);
        if (effType == 1 || effType == 2) {
            int chiValueOrig = calcMpCost(hero, skillId, level, (byte)1);
            int chiValueNew = calcMpCost(hero, skillId, (byte)(level + 1), (byte)1);
            Task.drawCompare(g, "耗" + Hero.attrNames[1], chiValueOrig, chiValueNew, MenuRenderer.battleNumbersB, MenuRenderer.battleNumbersBWidth, MenuRenderer.battleNumbersBHeight);
            if (heroSkillIdx >= 0) {
                short actionVal = (short)hero.skills[heroSkillIdx].skillId;
                Task.drawCompare(g, "行动 ",
                        calcActionValue(actionVal, hero.skills[heroSkillIdx].level),
                        calcActionValue(actionVal, hero.skills[heroSkillIdx].level + 1),
                        MenuRenderer.battleNumbersB, MenuRenderer.battleNumbersBWidth, MenuRenderer.battleNumbersBHeight);
            }
        }
        StringBuffer extraInfo = new StringBuffer();
        byte duration;
        byte statTypeDur;
        if (effType == 2 && ((statTypeDur = getEffectType(skillId)[1]) == 3 || statTypeDur == 4) &&
                (duration = calcDuration(skillId, level)) > 0) {
            extraInfo.append("持续" + duration + "回合");
        }
        byte effectIndex;
        short effIdx;
        if ((effectIndex = effectIndexes[skillIdx]) > 0 && (effIdx = findSpecialIndex(effectIndex)) >= 0) {
            extraInfo.append("|特效：" + effectNames[effIdx]);
        }
        if (extraInfo.length() > 0) {
            g.addLine(extraInfo.toString(), "|", 3618615);
        }
    }

    /**
     * Works only for kind 3 rows with at least three entries. When targetA and targetB match
     * entries 1 and 2, it returns the flat value for the current level; otherwise it returns 0.
     */
    public final short getMatchBonus(int targetA, int targetB) {
        short bonus = 0;
        byte[] effParams;
        if ((effParams = getEffectType(this.skillId)) != null && effParams.length >= 3 && effParams[0] == 3) {
            if (targetA == effParams[1] && targetB == effParams[2])
                bonus = (short)(0 + calcSimpleValue((short)this.skillId, this.level));
        }
        return bonus;
    }
    /**
     * Computes actionFormula f[0] + f[1]*level, giving 0 for unknown skills or rows shorter than
     * two.
     */
    public static short calcActionValue(short skillId, int level) {
        short skillIdx;
        short upgradeVal = 0;
        if ((skillIdx = findSkillIndex(skillId)) >= 0 && actionFormula[skillIdx].length >= 2)
            upgradeVal = (short)(0 + (actionFormula[skillIdx][0] + actionFormula[skillIdx][1] * level));
        return upgradeVal;
    }

    /**
     * Reads four bytes in order: id, level, max level, target type. Stats come from the table, not
     * the stream. A read failure is printed and keeps whatever fields were already read.
     */
    public final void readFrom(DataInputStream dis) {
        try {
            this.skillId = dis.readByte();
            loadData();
            short skillIdx;
            if ((skillIdx = findSkillIndex(this.skillId)) >= 0)
                this.stats = effectParams[skillIdx];
            this.level = dis.readByte();
            this.maxLevel = dis.readByte();
            this.targetType = dis.readByte();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nulls every table, so the next lookup reparses the file through loadData.
     */
    public static void clearData() {
        specialIds            = null;
        skillIds              = null;
        skillDescriptions     = null;
        specialTitles         = null;
        specialDescriptions   = null;
        effectNames           = null;
        extraTexts            = null;
        skillNames            = null;
        effectIndexes         = null;
        priorities            = null;
        triggerTypes          = null;
        powerValues           = null;
        rangeValues           = null;
        effectParams          = null;
        effectTypes           = null;
        specialBonuses        = null;
        specialEffects        = null;
        mpCostFormula         = null;
        damageFormula         = null;
        bonusRules            = null;
        actionFormula        = null;
    }

    /**
     * Returns an empty string for unknown ids.
     */
    public static String getSkillName(int skillId) {
        short skillIdx;
        if ((skillIdx = findSkillIndex(skillId)) >= 0)
            return skillNames[skillIdx];
        return "";
    }
}
