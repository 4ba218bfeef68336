import javax.microedition.lcdui.Graphics;

/**
 * Base of every map sprite (AnimationPlayer, MapLayer, Switch, SwitchDoor, FollowSprite,
 * PropSprite): a position, a size, flags and the AnimationPlayer that draws it.
 */
public class Sprite
{
    short x;
    short y;
    // Width and height come from the animator's bounds (bounds[2], bounds[3]).
    short width;
    short height;
    short id;
    /**
     * New sprites are drawn until hidden.
     */
    boolean visible = true;
    // Draw order key; props are 1.
    byte priority;
    byte scale;
    AnimationPlayer animator;
    // Set when a one-shot sprite has played out (FollowSprite in the effect layer).
    boolean finished;
    // Written by the menus that hold an animation; nextFrame takes the loop flag itself.
    boolean looping;
    // Map actors: active ones are drawn in glass reflections; a hidden one is not drawn.
    boolean active;
    boolean hidden;
    // Screen position of a map actor (its map position minus the camera).
    short offsetX;
    short offsetY;

    public Sprite() {
    }

    /**
     * Coordinates are cut to short, so values outside -32768..32767 wrap.
     */
    public void setPosition(int x, int y) {
        this.x = (short)x;
        this.y = (short)y;
    }

    /**
     * Draws the animator where it stands; the subclasses have their own drawing methods.
     */
    public void paint(Graphics g) {
        // A sprite with no animator draws nothing.
        if (this.visible && this.animator != null) {
            this.animator.paint(g);
        }
    }
}
