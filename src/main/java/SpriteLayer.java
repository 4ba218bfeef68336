import javax.microedition.lcdui.Graphics;

/**
 * The scene's effect layer: FollowSprite effects drawn over their parents. A finished effect is
 * dropped after its last frame has been drawn.
 */
public final class SpriteLayer
{
    // Holds only FollowSprite objects (FollowSprite casts each slot before comparing).
    Sprite[] sprites;

    public final void add(FollowSprite sprite) {
        this.sprites = MenuRenderer.appendButtonItem(this.sprites, sprite);
    }

    public final void paint(Graphics g) {
        // Everything is drawn before finished effects are dropped, so an effect's last frame still
        // shows.
        for (int i = 0; this.sprites != null && i < this.sprites.length; ++i) {
            ((FollowSprite)this.sprites[i]).drawFollower(g);
        }
        // When no effect is left, sprites becomes null; both loops allow that.
        Sprite[] kept = null;
        for (int i = 0; this.sprites != null && i < this.sprites.length; ++i) {
            if (!this.sprites[i].finished) {
                kept = MenuRenderer.appendButtonItem(kept, this.sprites[i]);
            }
        }
        this.sprites = kept;
    }
}
