/*
 * Keeps a table of artifact definitions in parallel static arrays, filled once from a
 * tab-separated section of a text resource, and wraps one owned artifact per instance. An instance
 * holds only an id and an activation flag of its own. loadFromId copies the matching row's name,
 * description, requirements, attribute bonuses, grade, kind, type, slot and extra effects into the
 * instance, while rage cost and action points are looked up in the table on each call. findIndex
 * loads the table on first use, so callers need not load it first. addArtifact appends new
 * artifacts to a hero and saves them, and activate unlocks an artifact once every required item is
 * held.
 */
import java.io.DataInputStream;

public final class Artifact
{
    /**
     * Artifact ids. Row i of this and every other static table describes the same artifact, so all
     * of them must be appended together.
     */
    static short[] ids;
    private static String[] names;
    private static String[] descriptions;
    private static short[][] requirementList;
    /**
     * Per row, a list of (attribute index, amount) pairs. A row stays null when its source column
     * is "0".
     */
    private static short[][][] effects;
    static byte[] costs;
    private static short[] rageCosts;
    private static short[] actionPoints;
    private static byte[] tiers;
    private static byte[] kinds;
    private static String[] types;
    private static byte[] slots;
    private static int[][] extraEffectList;
    short artifactId;
    String artifactName;
    private String description;
    short[] requirements;
    /**
     * Seven attribute totals, indexed like Hero.attrNames and summed from the row's effect pairs.
     */
    short[] attributeBonus;
    byte grade;
    byte kind;
    String typeName;
    byte slot;
    int[] extraEffects;
    /**
     * Once true, activate returns true without checking requirements again.
     */
    boolean activated;

    public Artifact() {
        super();
        Equipment.nextId();
    }

    private Artifact(final int n) {
        super();
        this.artifactId = (short)n;
        Equipment.nextId();
        this.loadFromId();
    }

    /**
     * Leaves every field unchanged when the id has no table row, which includes ids of zero or
     * below.
     */
    private void loadFromId() {
        final short index = findIndex(this.artifactId);
        if (index >= 0) {
            this.artifactName = Artifact.names[index];
            this.description = Artifact.descriptions[index];
            this.requirements = Artifact.requirementList[index];
            if (this.attributeBonus == null) {
                this.attributeBonus = new short[7];
            }
            if (this.attributeBonus != null) {
                final short[][] array = Artifact.effects[index];
                // Pairs add up, so a repeated attribute accumulates: the pairs {2,5} and {2,3}
                // give attributeBonus[2] = 8. The first element of each pair must be 0..6 to fit
                // the array.
                for (byte b = 0; array != null && b < array.length; ++b) {
                    final short n = array[b][0];
                    this.attributeBonus[n] += array[b][1];
                }
            }
            this.grade = Artifact.tiers[index];
            this.kind = Artifact.kinds[index];
            this.typeName = Artifact.types[index];
            this.slot = Artifact.slots[index];
            this.extraEffects = Artifact.extraEffectList[index];
        }
    }

    public static void loadArtifacts() {
        // A parse error ends loading silently, and rows appended before it stay in the arrays.
        try {
            // Loads only while names is null, so later calls return at once. clearData resets it,
            // so the next call parses again.
            if (Artifact.names == null) {
                final String file = DrawUtil.readText("/data/artifacts.txt");
                final String[][] splitSection = DrawUtil.parseSections(file, "artifacts:", "end", null, "\t");
                // Returns with the tables untouched when the section is missing.
                if (splitSection == null) {
                    return;
                }
                // Wipes earlier data so that append starts new arrays from the first row.
                clearData();
                // effects is sized up front and indexed by row, unlike the other arrays, which
                // grow by one per row.
                Artifact.effects = new short[splitSection.length][][];
                for (byte b = 0; b < splitSection.length; ++b) {
                    // Columns: 0 id, 1 name, 2 comma-separated requirement item ids, 3 effect
                    // pairs or "0", 4 cost, 5 rage cost, 6 action points, 7 grade, 8 kind, 9 type
                    // name, 10 slot, 11 comma-separated extra effects, 12 description.
                    Artifact.ids = DrawUtil.append(Artifact.ids, DrawUtil.parseShort(splitSection[b][0]));
                    Artifact.names = DrawUtil.append(Artifact.names, splitSection[b][1]);
                    Artifact.requirementList = DrawUtil.append(Artifact.requirementList, DrawUtil.splitShorts(splitSection[b][2], ","));
                    if (!splitSection[b][3].equals("0")) {
                        effects[b] = DrawUtil.parseShortGrid(splitSection[b][3], "|", ",");
                    }
                    Artifact.costs = DrawUtil.append(Artifact.costs, DrawUtil.parseByte(splitSection[b][4]));
                    Artifact.rageCosts = DrawUtil.append(Artifact.rageCosts, DrawUtil.parseShort(splitSection[b][5]));
                    Artifact.actionPoints = DrawUtil.append(Artifact.actionPoints, DrawUtil.parseShort(splitSection[b][6]));
                    Artifact.tiers = DrawUtil.append(Artifact.tiers, DrawUtil.parseByte(splitSection[b][7]));
                    Artifact.kinds = DrawUtil.append(Artifact.kinds, DrawUtil.parseByte(splitSection[b][8]));
                    Artifact.types = DrawUtil.append(Artifact.types, splitSection[b][9]);
                    Artifact.slots = DrawUtil.append(Artifact.slots, DrawUtil.parseByte(splitSection[b][10]));
                    Artifact.extraEffectList = DrawUtil.append(Artifact.extraEffectList, DrawUtil.splitInts(splitSection[b][11], ","));
                    Artifact.descriptions = DrawUtil.append(Artifact.descriptions, splitSection[b][12]);
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * With a canvas, adds the description to it, plus an action-point line when b is set, and
     * returns null. Without a canvas, builds and returns one string. The string path calls
     * activate, so describing an artifact can activate it and record the event when its
     * requirements are met.
     */
    public final String getDescription(final Canvas drawCanvas, final boolean b) {
        if (drawCanvas != null) {
            drawCanvas.addLine(this.description, null, 0);
            if (b) {
                drawCanvas.addLine(new StringBuffer().append("行动 ").append(this.getActionPoints()).toString(), null, 3618615);
            }
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append(this.description);
        if (b && this.attributeBonus != null) {
            for (byte b2 = 0; b2 < this.attributeBonus.length; ++b2) {
                // Only positive bonuses are listed. For example, a bonus of 4 at index 1 appends a
                // comma, a plus sign, Hero.attrNames[1] and 4.
                if (this.attributeBonus[b2] > 0) {
                    sb.append("，+").append(Hero.attrNames[b2]).append(this.attributeBonus[b2]);
                }
            }
        }
        if (b) {
            sb.append("耗怒气 ").append(this.getRageCost());
            sb.append("行动 ").append(this.getActionPoints());
        }
        if (this.activate()) {
            sb.append("，已激活");
        }
        else {
            sb.append("，未激活");
            if (b) {
                sb.append("，需要：");
                for (byte b3 = 0; this.requirements != null && b3 < this.requirements.length; ++b3) {
                    // Requirement ids that Inventory can't find are skipped. Found ones are marked
                    // by whether countOf is above zero.
                    final short index = Inventory.findIndex(this.requirements[b3]);
                    if (index >= 0) {
                        sb.append(" ").append(Inventory.names[index]).append((Inventory.countOf(this.requirements[b3]) <= 0) ? "（无）" : "（有）");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Reads a short id and then a boolean, so the writer must use the same order. Table data is
     * then rebuilt from the id. Read errors are ignored, and the fields keep what was read up to
     * that point.
     */
    public final void readState(final DataInputStream dataInputStream) {
        try {
            this.artifactId = dataInputStream.readShort();
            this.activated = dataInputStream.readBoolean();
            this.loadFromId();
        }
        catch (Exception ex) {}
    }

    /**
     * Linear search that returns the row for id n, or -1 when n is zero or negative, when the
     * table can't load, or when no row matches.
     */
    private static short findIndex(final int n) {
        if (Artifact.ids == null) {
            loadArtifacts();
        }
        short n2 = -1;
        for (byte b = 0; n > 0 && Artifact.ids != null && b < Artifact.ids.length; ++b) {
            if (Artifact.ids[b] == n) {
                n2 = b;
                break;
            }
        }
        return n2;
    }

    public static void clearData() {
        Artifact.actionPoints = null;
        Artifact.rageCosts = null;
        Artifact.ids = null;
        Artifact.types = null;
        Artifact.names = null;
        Artifact.descriptions = null;
        Artifact.effects = null;
        Artifact.requirementList = null;
        Artifact.slots = null;
        Artifact.kinds = null;
        Artifact.tiers = null;
        Artifact.costs = null;
        Artifact.extraEffectList = null;
    }

    /**
     * Does nothing when the hero already has an artifact with this id. Otherwise it builds the
     * artifact from the table and appends it, into a copy one slot longer or into a new
     * one-element array when the hero has none, and then saves that hero.
     */
    public static void addArtifact(final Hero hero, final int n) {
        final Artifact[] artifacts = hero.artifacts;
        short n2 = 0;
        short n3 = -1;
        final Artifact[] array = artifacts;
        final int n4 = n;
        final Artifact[] array2 = array;
        while (array2 != null && n2 < array2.length) {
            if (array2[n2] != null && array2[n2].artifactId == n4) {
                n3 = n2;
                break;
            }
            ++n2;
        }
        if (n3 < 0) {
            final Artifact obtainable = new Artifact(n);
            final Artifact[] artifacts2 = hero.artifacts;
            final Artifact obtainable2 = obtainable;
            final Artifact[] array3 = artifacts2;
            Artifact[] artifacts3;
            if (artifacts2 == null) {
                artifacts3 = new Artifact[1];
                artifacts3[0] = obtainable2;
            }
            else {
                artifacts3 = new Artifact[array3.length + 1];
                System.arraycopy(array3, 0, artifacts3, 0, array3.length);
                artifacts3[artifacts3.length - 1] = obtainable2;
            }
            hero.artifacts = artifacts3;
            GameData.saveHeroes(new Hero[] { hero });
        }
    }

    /**
     * An artifact with no requirement list activates at once. Otherwise each required item needs a
     * count above zero, and the first missing one returns false without changing state. Event (5,
     * 1, 0) is recorded only on the change to activated, since later calls return early.
     */
    public final boolean activate() {
        if (this.activated) {
            return true;
        }
        if (this.requirements != null) {
            for (byte b = 0; b < this.requirements.length; ++b) {
                if (Inventory.countOf(this.requirements[b]) <= 0) {
                    return false;
                }
            }
        }
        GameData.recordEvent(5, 1, 0);
        this.activated = true;
        return true;
    }

    /**
     * Both table lookups return 0 when the id has no table row.
     */
    public final int getRageCost() {
        final short index = findIndex(this.artifactId);
        if (index >= 0) {
            return Artifact.rageCosts[index];
        }
        return 0;
    }

    public final int getActionPoints() {
        final short index = findIndex(this.artifactId);
        if (index >= 0) {
            return Artifact.actionPoints[index];
        }
        return 0;
    }
}
