/**
 * Level-up balance values.
 */
public final class Balance
{
    // [0] experience factor: expForLevel(level) = [0] * level * level; [1] free attribute points
    // added to stats[29] per level gained (Task.levelUp).
    static int[] expRates = { 100, 1 };
}
