/*
 * Models one combo skill for a hero: a set of required skill ids with a rate and a tier, plus a
 * flag that marks it unlocked. findMatches collects the hero's skills whose ids appear in
 * requiredIds and puts some of them first. countMatches, totalMpCost, totalActionValue, totalBonus
 * and leadType all start from that list. write and read use one shared field order, and addCombo
 * appends a new numbered combo to a hero and saves that hero.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ComboSkill
{
    String description = "";
    /**
     * Percentage bonus for totalBonus; a quarter of it is also taken off the tier percentage in
     * totalMpCost and totalActionValue.
     */
    short rate;
    byte tier;
    /**
     * Required skill ids; an entry of zero or less counts as not yet filled in isFulfilled and
     * isPartial.
     */
    byte[] requiredIds;
    boolean unlocked;

    public ComboSkill() { Equipment.nextId(); }
    public ComboSkill(int t) { Equipment.nextId(); tier = (byte) t; }

    /**
     * True when unlocked, or when every required id is positive; a null array gives false, while
     * an empty array gives true because the loop never runs.
     */
    public final boolean isFulfilled()
    {
        if (unlocked) return true;
        if (requiredIds == null) return false;
        for (byte i=0; i < requiredIds.length; i = (byte) (i + 1))
        {
            if (requiredIds[i] <= 0) return false;
        }
        return true;
    }

    /**
     * The unlocked flag wins over any missing slot, so an unlocked combo is never partial; null or
     * empty requiredIds also give false.
     */
    public final boolean isPartial()
    {
        if (unlocked) return false;
        if (requiredIds == null) return false;
        for (byte i=0; i < requiredIds.length; i = (byte) (i + 1))
        {
            if (requiredIds[i] <= 0) return true;
        }
        return false;
    }

    /**
     * Counts the matched skills whose effect type has at least two entries with the second one
     * zero, which is the first test findMatches uses when it reorders.
     */
    public final byte countMatches(Hero h)
    {
        byte count = 0;
        Skill[] matches = findMatches(h);
        for (byte i=0; matches != null && i < matches.length; i = (byte) (i + 1))
        {
            byte[] et;
            if ((et = Skill.getEffectType(matches[i].skillId)) != null && et.length >= 2 && et[1] == 0)
            {
                count = (byte) (count + 1);
            }
        }
        return count;
    }

    /**
     * Order follows requiredIds first and hero skills second; a required id listed twice, or two
     * hero skills sharing an id, adds the same skill more than once.
     */
    public final Skill[] findMatches(Hero h)
    {
        Skill[] matches = null;
        for (byte i=0; requiredIds != null && i < requiredIds.length; i = (byte) (i + 1))
        {
            for (byte j=0; h.skills != null && j < h.skills.length; j = (byte) (j + 1))
            {
                if (h.skills[j].skillId == requiredIds[i])
                {
                    matches = GameData.appendSkill(matches, h.skills[j]);
                }
            }
        }
        // Stable reorder: skills with effect-type second entry 0 and a description other than "0"
        // come first, and the rest keep their order, so [A, B, C] with only B qualifying becomes
        // [B, A, C].
        if (matches != null)
        {
            Skill[] sorted = null;
            byte[] indices = null;
            byte i;
            for (i=0; i < matches.length; i = (byte) (i + 1))
            {
                byte[] et;
                short idx;
                if ((et = Skill.getEffectType(matches[i].skillId)) != null && et.length >= 2 && et[1] == 0)
                {
                    if ((idx = Skill.findSkillIndex(matches[i].skillId)) >= 0)
                    {
                        if (Skill.skillDescriptions[idx] != null && !Skill.skillDescriptions[idx].equals("0"))
                        {
                            sorted = GameData.appendSkill(sorted, matches[i]);
                            indices = DrawUtil.append(indices, i);
                        }
                    }
                }
            }
            // indices holds the positions already taken in the first pass, so no skill is added
            // twice.
            for (i = 0; i < matches.length; i = (byte) (i + 1))
            {
                if (!DrawUtil.contains(indices, i))
                {
                    sorted = GameData.appendSkill(sorted, matches[i]);
                }
            }
            matches = sorted;
        }
        return matches;
    }

    /**
     * Sums each matched skill's cost, then scales tiers 2–4 by (70, 60 or 50 minus rate/4) percent
     * with integer truncation; for example sum 200, tier 3, rate 20 gives 200 × 55 / 100 = 110.
     * Any other tier is left unscaled.
     */
    public final int totalMpCost(Hero h)
    {
        int sum = 0;
        Skill[] matches = findMatches(h);
        for (byte i=0; matches != null && i < matches.length; i = (byte) (i + 1))
        {
            sum += Skill.calcMpCost(h, (short) matches[i].skillId, matches[i].level, (byte) 1);
        }
        if (tier == 2) sum = sum * (70 - rate / 4) / 100;
        else if (tier == 3) sum = sum * (60 - rate / 4) / 100;
        else if (tier == 4) sum = sum * (50 - rate / 4) / 100;
        return sum;
    }

    public final int totalActionValue(Hero h)
    {
        int sum = 0;
        Skill[] matches = findMatches(h);
        for (byte i=0; matches != null && i < matches.length; i = (byte) (i + 1))
        {
            sum += Skill.calcActionValue((short) matches[i].skillId, matches[i].level);
        }
        // Uses the same tier scaling as totalMpCost, so the two must be kept in step.
        if (tier == 2) sum = sum * (70 - rate / 4) / 100;
        else if (tier == 3) sum = sum * (60 - rate / 4) / 100;
        else if (tier == 4) sum = sum * (50 - rate / 4) / 100;
        return sum;
    }

    /**
     * No tier scaling here; the sum grows by rate percent, so sum 150 with rate 20 gives 150 × 120
     * / 100 = 180, and a negative rate lowers it.
     */
    public final int totalBonus(Hero h)
    {
        int sum = 0;
        Skill[] matches = findMatches(h);
        for (byte i=0; matches != null && i < matches.length; i = (byte) (i + 1))
        {
            sum += Skill.calcDamageValue(h, (short) matches[i].skillId, matches[i].level, (byte) 1);
        }
        int result;
        return result = sum * (100 + rate) / 100;
    }

    /**
     * Returns 1 as soon as any matched skill has targetType 1, and returns 2 otherwise, including
     * when nothing matches.
     */
    public final byte leadType(Hero h)
    {
        Skill[] matches = findMatches(h);
        for (byte i=0; matches != null && i < matches.length; i = (byte) (i + 1))
        {
            if (matches[i].targetType == 1) return 1;
        }
        return 2;
    }

    /**
     * Writes the description, the rate as a short, the tier byte, a count byte, that many id bytes
     * and the unlocked flag; read must consume them in this exact order. Errors are printed and
     * swallowed, so the stream may be left half written.
     */
    public final void write(DataOutputStream dos)
    {
        try
        {
            dos.writeUTF(description);
            dos.writeShort(rate);
            dos.writeByte(tier);
            int len = requiredIds != null ? requiredIds.length : 0;
            dos.writeByte(len);
            if (len > 0)
            {
                for (byte i=0; i < requiredIds.length; i = (byte) (i + 1))
                {
                    dos.writeByte(requiredIds[i]);
                }
            }
            dos.writeBoolean(unlocked);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors write field by field; on an exception the fields read so far stay set and the rest
     * keep their earlier values.
     */
    public final void read(DataInputStream dis)
    {
        try
        {
            description = dis.readUTF();
            rate = dis.readShort();
            tier = dis.readByte();
            byte len;
            // requiredIds is replaced only when the count is positive, so a zero count leaves
            // whatever array the object already held.
            if ((len = dis.readByte()) > 0)
            {
                requiredIds = new byte[len];
                for (byte i=0; i < len; i = (byte) (i + 1))
                {
                    requiredIds[i] = dis.readByte();
                }
            }
            unlocked = dis.readBoolean();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Gives an empty string when the combo is not fulfilled. Without a Canvas it returns the power
     * label with totalBonus; with one it adds that line to the canvas and returns null.
     */
    public final String describe(Canvas rt, Hero h, boolean flag)
    {
        if (!isFulfilled()) return "";
        if (rt == null)
        {
            StringBuffer sb;
            (sb = new StringBuffer()).append("威力 " + totalBonus(h));
            return sb.toString();
        }
        else
        {
            rt.addLine("威力 " + totalBonus(h), null, 3618615);
            return null;
        }
    }

    /**
     * A null hero is ignored.
     */
    public static void addCombo(Hero h, int tier)
    {
        // A hero with no combo array yet gets one holding the new combo.
        if (h != null)
        {
            // The new combo is numbered after the existing ones, so a hero with two combos gets a
            // description ending in 3.
            ComboSkill c;
            (c = new ComboSkill(tier)).description = "连技" + ((h.comboSkills != null ? h.comboSkills.length : 0) + 1);
            ComboSkill[] tmp;
            if (h.comboSkills == null)
            {
                (tmp = new ComboSkill[1])[0] = c;
            }
            else
            {
                tmp = new ComboSkill[h.comboSkills.length + 1];
                System.arraycopy(h.comboSkills, 0, tmp, 0, h.comboSkills.length);
                tmp[tmp.length - 1] = c;
            }
            h.comboSkills = tmp;
            // The hero is saved and the event recorded only after the grown array is stored, so
            // the save includes the new combo.
            GameData.saveHeroes(new Hero[]{h});
            GameData.recordEvent(10, tier, 0);
        }
    }
}
