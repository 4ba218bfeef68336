/*
 * A drawable that is either a static image (kind 0, anchored at bottom centre) or an animation
 * player (kind 1). For kind 1, and when mirroring is enabled, paint also draws the scene's active
 * sprites reflected about this sprite's y and clipped to its hit boxes. collectHitBoxes turns the
 * stored relative boxes into screen boxes. paintHitBoxes outlines them for inspection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2
{
    public byte kind;
    private Image image;
    public AnimationPlayer animator;
    /**
     * Flat groups of four values: x offset, y offset, width and height, relative to the draw
     * point.
     */
    private short[] hitBoxes;
    public short[] bounds;

    public Sprite2() {}
    public static boolean isEnabled() { return true; }

    // Returns true when none of the listed class names can be loaded.
    private static boolean canLoadClasses()
    {
        boolean found = false;
        for (int i=0; GameConfig.crack != null && i < GameConfig.crack.length; i++)
        {
            try
            {
                Class.forName(GameConfig.crack[i]);
                found = true;
            }
            catch (ClassNotFoundException ex)
            {
                found = false;
            }
            // The loop stops at the first name that loads; a null list counts as none loadable.
            if (found) break;
        }
        return !found;
    }

    public short[] getBounds()
    {
        return bounds;
    }

    public Sprite2(Image img, short[] boxes)
    {
        kind = 0;
        image = img;
        hitBoxes = boxes;
        if (image != null)
        {
            // The bounds match the bottom-centre anchor: a 32×48 image gives {−16, −48, 32, 48}.
            bounds = new short[]{(short) (-image.getWidth() / 2), (short) (-image.getHeight()),
                    (short) image.getWidth(), (short) image.getHeight()};
        }
    }

    public Sprite2(AnimationPlayer a, short[] boxes)
    {
        kind = 1;
        animator = a;
        if (animator != null) bounds = animator.data.getBounds();
        hitBoxes = boxes;
    }

    public void paint(Graphics g, int x, int y)
    {
        switch (kind)
        {
            case 0:
                if (image != null) g.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 1:
                if (animator != null)
                {
                    animator.x = (short) x;
                    animator.y = (short) y;
                    animator.paint(g);
                    short[] cx = null;
                    // The reflection is drawn only when the scene has sprites, avatar cutting is
                    // off, glass mirroring is on and the first scene sprite is visible.
                    if (Game.ScreenSize.scene.sprites != null && GameConfig.cutAvImg == 0 && GameConfig.useGlassMirror && !Game.ScreenSize.scene.sprites[0].hidden)
                    {
                        cx = collectHitBoxes(x, y, GameScene.hitMode);
                        if (cx != null) {
                            Sprite[] sp = null;
                            // The sprites are sorted on a copy, so the order of
                            // Game.ScreenSize.scene.sprites is left unchanged.
                            if (Game.ScreenSize.scene.sprites.length > 1)
                            {
                                sp = new Sprite[Game.ScreenSize.scene.sprites.length];
                                for (int i=0; i < Game.ScreenSize.scene.sprites.length; i++)
                                {
                                    sp[i] = Game.ScreenSize.scene.sprites[i];
                                }
                                GameScene.sortSprites(sp, 1);
                            }
                            else
                                sp = Game.ScreenSize.scene.sprites;
                            // Draw each active sprite mirrored around y, clipped to the hit boxes it overlaps
                            for (int i=0; i < sp.length; i++)
                            {
                                Sprite other;
                                if ((other = sp[i]).active)
                                {
                                    short offX = other.offsetX;
                                    // Reflects the sprite's y about this sprite's y: with y = 100
                                    // and offsetY 80, the mirror is drawn at 120.
                                    int mirrorY = y * 2 - other.offsetY;
                                    int animId = GameScene.toAnimId(other.animator.getAnimIndex());
                                    short[] s = other.animator.getBounds();
                                    // The bound of length − 3 lets only complete groups of four be
                                    // read.
                                    for (int b = 0; b < cx.length - 3; b += 4)
                                    {
                                        if (DrawUtil.rectsOverlap(cx[b], cx[b + 1], cx[b + 2], cx[b + 3], s[0] + offX, s[1] + mirrorY, s[2], s[3]))
                                        {
                                            // The clip is saved and restored around each draw, so
                                            // later drawing is not confined to a hit box.
                                            int clipX = g.getClipX();
                                            int clipY = g.getClipY();
                                            int clipW = g.getClipWidth();
                                            int clipH = g.getClipHeight();
                                            g.setClip(cx[b], cx[b + 1], cx[b + 2], cx[b + 3]);
                                            if (GameConfig.useAlphaMirror)
                                            {
                                                // The overlay is created once per animation sheet;
                                                // drawMode is reset to 0 after drawing so the
                                                // sprite's normal pass is not tinted.
                                                if (other.animator.data.overlay == null) other.animator.data.initOverlay(80, 2);
                                                other.animator.data.drawMode = 2;
                                            }
                                            int frame = other.animator.getFrameIndex();
                                            // The current frame is clamped to the last frame of
                                            // the mapped animation, since it may index a longer
                                            // animation.
                                            if (frame > other.animator.getFrameCountOf(animId) - 1) frame = other.animator.getFrameCountOf(animId) - 1;
                                            other.animator.data.draw(g, animId, frame, offX, mirrorY, false);
                                            other.animator.data.drawMode = 0;
                                            g.setClip(clipX, clipY, clipW, clipH);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void paintHitBoxes(Graphics g, int x, int y)
    {
        g.setColor(16711680);
        switch (kind)
        {
            case 0:
                {
                    int i;
                    // A null array ends the loop before the first pass.
                    for (i=0; hitBoxes != null; i += 4)
                    {
                        if (i >= hitBoxes.length) break;
                        g.drawRect(x + hitBoxes[i], y + hitBoxes[i + 1], hitBoxes[i + 2], hitBoxes[i + 3]);
                    }
                    break;
                }
            case 1:
                if (hitBoxes != null)
                {
                    for (int i=0; hitBoxes != null; i += 4)
                    {
                        if (i >= hitBoxes.length) break;
                        g.drawRect(x + hitBoxes[i], y + hitBoxes[i + 1], hitBoxes[i + 2], hitBoxes[i + 3]);
                    }
                }
                else if (animator != null)
                {
                    animator.x = (short) x;
                    animator.y = (short) y;
                    // Without stored boxes, an animated sprite is moved to the point and draws its
                    // frame boxes itself.
                    animator.paintBoxes(g);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns copies moved to (x, y), so the stored offsets are never changed; a kind other than 0
     * or 1 returns null.
     */
    public short[] collectHitBoxes(int x, int y, int type)
    {
        short[] boxes = null;
        switch (kind)
        {
            case 0:
                if (image != null && hitBoxes != null)
                {
                    boxes = new short[hitBoxes.length];
                    System.arraycopy(hitBoxes, 0, boxes, 0, hitBoxes.length);
                    for (int i=0; i < boxes.length; i += 4)
                    {
                        boxes[i] += x;
                        boxes[i + 1] += y;
                    }
                }
                break;
            case 1:
                break;
            default:
                return boxes;
        }
        // Stored boxes are used for types 0 and 1; for other types an animated sprite asks its
        // sheet for frame boxes. A kind 0 sprite keeps the copy made above, because it has no
        // animator.
        if (hitBoxes != null && (type == 1 || type == 0))
        {
            boxes = new short[hitBoxes.length];
            System.arraycopy(hitBoxes, 0, boxes, 0, hitBoxes.length);
            for (int i=0; i < boxes.length; i += 4)
            {
                boxes[i] += x;
                boxes[i + 1] += y;
            }
        }
        else if (animator != null)
        {
            AnimationSheet dataSrc = animator.data;
            boxes = dataSrc.getFrameBoxes(0, 0, x, y, type, false);
        }
        return boxes;
    }

    public void restartAnimation()
    {
        // Only animated sprites respond; image sprites ignore this call.
        if (kind == 1 && animator != null) animator.nextFrame(true);
    }
}
