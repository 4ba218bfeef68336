/*
 * A sprite driven by an AnimationPlayer that takes its width and height from the animation's
 * bounds and keeps the player's position in step with its own. drawFrame paints, then advances
 * only on even global frame counts, so animation plays at half the render rate. Animation 2 runs
 * once and then switches to animation 0. The static cached arrays are only reset here by
 * clearCache.
 */
import javax.microedition.lcdui.Graphics;

public final class PropSprite extends Sprite
{
    private short[] sizeData;
    boolean animated;

    static short[] cachedX;
    static short[] cachedY;
    static short[][] cachedFrames;
    static byte[] cachedFlags;

    public final short[] getFrameData(int paramInt)
    {
        return this.animator != null ? this.animator.getHitBoxes(0, paramInt) : null;
    }

    public final short[] getSizeData() {
        return this.sizeData;
    }

    public PropSprite(AnimationPlayer animation)
    {
        this.animator = animation;
        this.priority = 1;
        if (this.animator != null){
            // Bounds entries 2 and 3 become the sprite's width and height.
            this.sizeData = this.animator.getBounds();
        }
        if (this.sizeData != null){
            this.width = this.sizeData[2];
            this.height = this.sizeData[3];
        }
    }

    public final void drawFrame(Graphics g)
    {
        if (this.visible && this.animator != null)
        {
            this.animator.paint(g);
            // Animation 2 steps with nextFrame(false) until its last frame, then switches to
            // animation 0. Every other animation steps with nextFrame(true).
            if (this.animator.getAnimIndex() == 2)
            {
                //动画2播完后回到动画0
                if (this.animator.getFrameIndex() >= this.animator.getCurrentFrameCount() - 1)
                {
                    this.animator.setAnimIndex(0);
                }
                else if (Game.ScreenSize.frameCount % 2 == 0)
                    this.animator.nextFrame(false);
            }
            else
            {
                if (Game.ScreenSize.frameCount % 2 == 0)
                    this.animator.nextFrame(true);
            }
        }
    }

    public final void drawOverlay(Graphics g)
    {
        if (this.animator != null)
            this.animator.paintBoxes(g);
    }

    public static void clearCache()
    {
        cachedX = (cachedY = null);
        cachedFrames = null;
        cachedFlags = null;
    }

    /**
     * Coordinates are truncated to short before being passed to the animator, so both sides hold
     * identical values.
     */
    public final void setPosition(int x, int y)
    {
        this.x = (short)x;
        this.y = (short)y;
        if (this.animator != null)
            this.animator.setPosition(this.x, this.y);
    }

}
