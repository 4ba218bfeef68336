import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle-flow state and a few loose statics.
 */
public final class GameState
{
    // Battle phase, in the order a fight runs: 0 the battlers come in, 1 time runs (gauges fill,
    // queued actions charge and play, the monsters act, the end checks run), 2 command input for
    // BattleScreen.hero, 5 won (report window), 6 lost (report window), 10 loot cards.
    static byte phase;
    // Command input: 0 top menu, 1 skill/combo list, 2 skill target, 3 item list, 4 item target,
    // 6 artifact list.
    static byte subPhase;
    // Top command: 1 skills, 2 artifacts, 3 flee, 4 ultimate, 5 shop, 6 items.
    static byte menuAction;
    // Tab of the skill list (0 skills, 1 combos); saved per hero in savedSelection.
    static byte skillTab;
    static boolean ultimateUnlocked;
    // Task condition 15 compares with it.
    static int silver;
    // Set to 1 when the battle HUD must be redrawn (party refilled from the shop).
    static byte refreshFlag;
    // Set when the message window closes.
    static boolean dirty;
    // Counts every damage number shown.
    static int damageNumber;

    /**
     * Turns an action value (attack stats[33], a skill's or combo's 行动 value, an artifact's
     * action points, 900 for an item) into the frames the queued action charges before it plays,
     * stored in Hero.animId: the higher the value, the sooner it plays (an item almost at once).
     * The charge of an action of value 0 is GameData.battleRunTime frames (config key
     * battleRunTime), 10 when that is not set.
     */
    static int chargeFrames(int actionValue) {
        // A battleRunTime of 0 or below falls back to 10, so the base is always positive.
        int base = GameData.battleRunTime > 0 ? GameData.battleRunTime : 10;
        // Without this clamp, a value of -100 would make the divisor zero, and values below that
        // would give negative frames.
        if (actionValue < 0)
            actionValue = 0;
        // Example with base 10: value 0 gives 10 frames, 100 gives 5, and 900 (an item) gives
        // 10*100/1000 = 1.
        int frames = base * 100 / (100 + actionValue);
        // Integer division reaches 0 once the value passes 9 * base + ... for large values, so the
        // charge is held at one frame.
        return frames > 0 ? frames : 1;
    }

    /**
     * Experience needed to go from level to level + 1; never below 1, so the level-up loops end.
     */
    static int expForLevel(int level) {
        if (level < 1)
            level = 1;
        // Example: with a rate of 10, level 3 needs 90. An int product that wraps to zero or below
        // also ends up as 1.
        int exp = Balance.expRates[0] * level * level;
        return exp > 0 ? exp : 1;
    }

    /**
     * Draws the image from x and repeats it to the left and right until it covers x .. x + span,
     * so a horizontally scrolled image leaves no gap.
     */
    static void drawScrollingImage(Graphics g, int x, int y, int span, Image image, int anchor) {
        if (image == null)
            return;
        int w = image.getWidth();
        if (w <= 0)
            return;
        int px = x;
        // Steps back whole widths until px is at or left of 0. Example: x 25, width 10 gives
        // copies at -5, 5, 15, 25 and onward. An x of 0 or below starts at x itself.
        while (px > 0)
            px -= w;
        for (; px < x + span; px += w)
            g.drawImage(image, px, y, anchor);
    }
}
