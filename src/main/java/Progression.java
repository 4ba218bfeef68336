/**
 * Story progression limits.
 */
public final class Progression
{
    // Task condition 16 needs at least this many entries in GameData.unlocks.
    static int minUnlocks;
}
