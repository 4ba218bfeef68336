/**
 * Plain record of package-visible fields: a label, flags, an owner, text tables and coordinate
 * arrays.
 */
public final class ScriptRecord {

    byte type;

    short kind;

    String label;

    boolean enabled;

    boolean locked;

    String[][] texts;

    Hero owner;

    boolean done;

    short[] xPositions;

    short[] yPositions;

    short[] extras;
}
