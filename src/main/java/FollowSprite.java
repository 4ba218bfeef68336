/*
 * Plays an animation above a parent sprite. When the animation ends, it marks itself finished in
 * the scene's effect layer and moves the scene script on. drawFollower draws at the parent's x + 6
 * and 3 pixels below the parent's top (y minus height), then steps one frame per call.
 */
import javax.microedition.lcdui.Graphics;

public final class FollowSprite extends Sprite {
    private short waitTicks;
    Sprite parent;
    
    public FollowSprite(final Sprite parent, final AnimationPlayer animation) {
        super();
        this.parent = parent;
        this.animator = animation;
    }
    
    public final short[] getFrameData(final int n) {
        return null;
    }
    
    public final short[] getPoints() {
        return null;
    }
    
    public final void drawFollower(final Graphics graphics) {
        final short x = (short)(this.parent.x + 6);
        final short y = (short)(this.parent.y - this.parent.height + 3);
        this.animator.setPosition(x, y);
        this.animator.paint(graphics);
        final short frameCounter = Game.ScreenSize.frameCount;
        boolean b = false;
        if (!b) {
            if (this.animator.getFrameIndex() < this.animator.getCurrentFrameCount() - 1) {
                this.animator.nextFrame(false);
                return;
            }
            // A negative waitTicks replays from frame 0 and counts up once per replay. For
            // example, -2 gives two extra loops before finishing.
            if (this.waitTicks < 0) {
                ++this.waitTicks;
                this.animator.setFrameIndex(0);
                return;
            }
            // Finds this sprite in the effect layer, marks it finished and jumps the scene script
            // by 2.
            for (short n = 0; Game.ScreenSize.scene.effectLayer != null && Game.ScreenSize.scene.effectLayer.sprites != null && n < Game.ScreenSize.scene.effectLayer.sprites.length; ++n) {
                if ((FollowSprite)Game.ScreenSize.scene.effectLayer.sprites[n] == this) {
                    ((FollowSprite)Game.ScreenSize.scene.effectLayer.sprites[n]).finished = true;
                    Game.ScreenSize.scene.scriptRunner.jump(2);
                }
            }
        }
    }
    
    public final void drawShadow(final Graphics graphics) {
    }
}
