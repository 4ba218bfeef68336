/*
 * Holds one menu entry: either a caption/image cell with size, position, padding and colour, or a
 * wrapper around a single game object.
 */
import javax.microedition.lcdui.Image;

public final class MenuCell
{
    String caption;
    int color = 3618615;
    Image image;
    short width;
    short height;
    byte posX;
    byte posY;
    byte padding;
    boolean selected;
    boolean visible;
    boolean enabled;
    byte state;
    boolean focused;
    Equipment target;
    Inventory source;
    Artifact owner;
    Skill skill;
    ComboSkill combo;

    public MenuCell() {}

    public MenuCell(String text, Image img, int x, int y, int pad, int w, int h, int tag)
    {
        caption = text;
        width = (short) w;
        height = (short) h;
        image = img;
        padding = (byte) pad;
        posX = (byte) x;
        posY = (byte) y;
        // The last argument replaces the default colour; x, y and pad are cast to bytes, so they
        // wrap outside −128..127.
        color = tag;
    }

    public MenuCell(Equipment obj) { target = obj; }
    public MenuCell(Inventory obj) { source = obj; }
    public MenuCell(Artifact obj) { owner = obj; }
    public MenuCell(Skill obj) { skill = obj; }
    public MenuCell(ComboSkill obj) { combo = obj; }
}
