import javax.microedition.lcdui.Graphics;

public final class EquipPanel extends GameSprite
{
    private short[] sizeData;
    boolean animated;

    static short[] cachedX;
    static short[] cachedY;
    static short[][] cachedFrames;
    static byte[] cachedFlags;

    public final short[] getFrameData(int paramInt)
    {
        // Frame data comes from the animation's first track; this is null when there is no
        // animation.
        return this.animation != null ? this.animation.queryFrameData(0, paramInt) : null;
    }

    public final short[] getSizeData() {
        return this.sizeData;
    }

    public EquipPanel(AnimationPlayer animation)
    {
        this.animation = animation;
        this.layer = 1;
        if (this.animation != null){
            // The bounds array's third and fourth entries are used as width and height.
            this.sizeData = this.animation.getBounds();
        }
        if (this.sizeData != null){
            this.width = this.sizeData[2];
            this.height = this.sizeData[3];
        }
    }

    public final void drawFrame(Graphics g)
    {
        if (this.visible && this.animation != null)
        {
            this.animation.paint(g);
            // Animation 2 plays once, then falls back to animation 0; all others loop.
            if (this.animation.getAnimIndex() == 2)
            {
                //动画2播完后回到动画0
                if (this.animation.getFrameIndex() >= this.animation.getCurrentFrameCount() - 1)
                {
                    this.animation.setAnimIndex(0);
                }
                else if (Game.ScreenSize.frameTick % 2 == 0)
                    this.animation.nextFrame(false);
            }
            else
            {
                if (Game.ScreenSize.frameTick % 2 == 0)
                    this.animation.nextFrame(true);
            }
        }
    }

    public final void drawOverlay(Graphics g)
    {
        if (this.animation != null)
            this.animation.paintBoxes(g);
    }

    public static void clearCache()
    {
        cachedX = (cachedY = null);
        cachedFrames = null;
        cachedFlags = null;
    }

    public final void setPosition(int x, int y)
    {
        this.posX = (short)x;
        this.posY = (short)y;
        if (this.animation != null)
            this.animation.setPosition(this.posX, this.posY);
    }

}
