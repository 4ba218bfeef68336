import javax.microedition.lcdui.Graphics;

/**
 * The scene's function menu on the map (the entries an NPC offers: shops, services). It is hidden
 * while a shop or service screen it opened is showing, and shown again with its cursor at the top.
 */
public final class NpcMenu
{
    String[] items;
    int selection;
    boolean hidden;

    public NpcMenu(String[] items) {
        this.items = items;
    }

    public final void setSelection(int index) {
        // Out-of-range indices are ignored and the current selection is kept.
        if (this.items != null && index >= 0 && index < this.items.length) {
            this.selection = index;
        }
    }

    /**
     * Up and down move the cursor and wrap. Returns the chosen entry on fire or the left soft key,
     * -2 on the right soft key, otherwise -1.
     */
    public final int handleKey(int key) {
        // A hidden or empty menu ignores every key and returns -1, so selection is never read
        // against an empty list.
        if (this.hidden || this.items == null || this.items.length == 0) {
            return -1;
        }
        if (key == 1) {
            // Wraps from the first entry to the last: with 3 items, 0 goes to 2.
            this.setSelection(this.selection > 0 ? this.selection - 1 : this.items.length - 1);
        } else if (key == 6) {
            this.setSelection(this.selection < this.items.length - 1 ? this.selection + 1 : 0);
        } else if (key == 8 || key == KeyCodes.SELECT) {
            // Entry indices are never negative, so -1 (no choice) and -2 (back) cannot collide
            // with a chosen entry.
            return this.selection;
        } else if (key == KeyCodes.BACK) {
            return -2;
        }
        return -1;
    }

    /**
     * A framed list in the lower right corner, the selected entry highlighted.
     */
    public final void paint(Graphics g) {
        if (this.hidden || this.items == null || this.items.length == 0) {
            return;
        }
        int lineHeight = g.getFont().getHeight() + 4;
        int w = 0;
        for (int i = 0; i < this.items.length; ++i) {
            w = Math.max(w, g.getFont().stringWidth(this.items[i]));
        }
        w += 20;
        // Adds 4 pixels above and below the rows. With 3 items and a 12-pixel font, lineHeight is
        // 16 and h is 56.
        int h = this.items.length * lineHeight + 8;
        int x = Game.ScreenSize.width - w - 10;
        int y = Game.ScreenSize.height - h - 30;
        g.setColor(0x1A3F53);
        g.fillRect(x, y, w, h);
        g.setColor(0x9CDAF9);
        // Uses w - 1 and h - 1 so the border stays inside the filled area.
        g.drawRect(x, y, w - 1, h - 1);
        for (int i = 0; i < this.items.length; ++i) {
            int ty = y + 4 + i * lineHeight;
            if (i == this.selection) {
                g.setColor(0x3A7FA3);
                g.fillRect(x + 3, ty, w - 6, lineHeight);
                g.setColor(0xFFE951);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(this.items[i], x + w / 2, ty + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
