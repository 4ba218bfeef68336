import javax.microedition.lcdui.Graphics;

/**
 * A sprite drawn above its parent. When its animation ends, it marks itself finished in the effect
 * layer.
 */
public final class FollowSprite extends Sprite {
    private short waitTicks;
    Sprite parent;
    
    public FollowSprite(final Sprite parent, final AnimationPlayer animation) {
        super();
        this.parent = parent;
        this.animation = animation;
    }
    
    /**
     * Has no frame data of its own.
     */
    public final short[] getFrameData(final int n) {
        return null;
    }
    
    public final short[] getPoints() {
        return null;
    }
    
    public final void drawFollower(final Graphics graphics) {
        // Drawn 6 px right of the parent's x and 3 px below its top edge.
        final short x = (short)(this.parent.x + 6);
        final short y = (short)(this.parent.y - this.parent.height + 3);
        this.animation.setPosition(x, y);
        this.animation.paint(graphics);
        final short frameCounter = ScreenSize.instance.frameCounter;
        boolean b = false;
        if (!b) {
            if (this.animation.getFrameIndex() < this.animation.getFrameCount() - 1) {
                this.animation.nextFrame(false);
                return;
            }
            // A negative waitTicks replays the animation from frame 0, counting up to zero. For
            // example, -2 gives two extra plays.
            if (this.waitTicks < 0) {
                ++this.waitTicks;
                this.animation.setFrameIndex(0);
                return;
            }
            // Marks this sprite finished and runs script phase 2 for each layer slot holding it.
            for (short n = 0; ScreenSize.instance.currentScene.effectLayer != null && ScreenSize.instance.currentScene.effectLayer.sprites != null && n < ScreenSize.instance.currentScene.effectLayer.sprites.length; ++n) {
                if ((FollowSprite)ScreenSize.instance.currentScene.effectLayer.sprites[n] == this) {
                    ((FollowSprite)ScreenSize.instance.currentScene.effectLayer.sprites[n]).finished = true;
                    ScreenSize.instance.currentScene.scriptRunner.runPhase(2);
                }
            }
        }
    }
    
    public final void drawShadow(final Graphics graphics) {
    }
}
