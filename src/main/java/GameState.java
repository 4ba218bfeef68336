import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle-flow state and a few loose statics.
 */
public final class GameState
{
    // Battle phase: 1 action playback, 2 command input, 5 won, 6 lost, 10 loot cards.
    static byte phase;
    // Command input: 0 top menu, 1 skill/combo list, 2 skill target, 3 item list, 4 item target,
    // 6 artifact list.
    static byte subPhase;
    // Top command: 1 skills, 2 artifacts, 3 flee, 4 ultimate, 5 shop, 6 items.
    static byte menuAction;
    // Tab of the skill list (0 skills, 1 combos); saved per hero in savedSelection.
    static byte pendingAction;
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
     * Turns an action value (attack, skill, combo, artifact or item) into the hero's action
     * timer, stored in Hero.animId.
     */
    static int buildAnim(int actionValue) {
        if (actionValue < 0)
            return 0;
        return actionValue;
    }

    /**
     * Experience needed to go from level to level + 1; never below 1, so the level-up loops end.
     */
    static int expForLevel(int level) {
        if (level < 1)
            level = 1;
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
        while (px > 0)
            px -= w;
        for (; px < x + span; px += w)
            g.drawImage(image, px, y, anchor);
    }
}
