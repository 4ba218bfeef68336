import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The data of an AnimationPlayer, read from a .av text file. One line per entry, words separated
 * by spaces or tabs, '#' starts a comment:
 *
 *   bounds x y w h          sprite bounds relative to the origin (default: all parts)
 *   image file              next image, numbered from 0, read from the pics folder
 *   anim                    starts an animation
 *   frame                   starts a frame of the current animation
 *   part i dx dy [sx sy sw sh]  image i (or that region of it) with its top-left at origin+(dx,dy)
 *   box type x y w h        hit box of the current frame, relative to the origin (types 1, 2, 3)
 *
 * Mirroring reflects every part and box about the origin's x.
 */
public final class AnimationSheet
{
    private String folder;
    private String[] imageFiles;
    private Image[] images;
    // [anim][frame] -> parts as groups of 7 (image, dx, dy, sx, sy, sw, sh); sw -1 = whole image
    private short[][][] parts;
    // [anim][frame] -> boxes as groups of 5 (type, x, y, w, h)
    private short[][][] boxes;
    private short[] bounds;

    // Box tables per layer (one layer per animation, the boxes of its first frame).
    short[][] boxX;
    short[][] boxY;
    short[][] boxWidth;
    short[][] boxHeight;
    byte[][] boxType;

    // Translucent copies of the images, drawn instead of them while drawMode is overlayMode.
    Image[] overlay;
    private int overlayMode;
    // 0 normal, 2 translucent (the overlay)
    int drawMode;

    public AnimationSheet() {
    }

    /**
     * The sheet of av with its images from pics; null when the file is missing.
     */
    public static AnimationSheet load(String av, String pics, String[] resPaths, String[] itemAvs,
            int[] packageWeaponIds, int[] itemWeaponIds, int n, boolean mirrored, boolean b, int level) {
        AnimationSheet sheet = new AnimationSheet();
        if (!sheet.loadSheet(av)) {
            return null;
        }
        sheet.loadParts(pics, resPaths, itemAvs, packageWeaponIds, itemWeaponIds, n, mirrored, b, level);
        return sheet;
    }

    /**
     * Reads the animations of av; false when it cannot be read.
     */
    public final boolean loadSheet(String av) {
        // A null path or an unreadable file leaves the sheet unchanged, and load then returns
        // null.
        String text = av == null ? null : DrawUtil.readText(av);
        if (text == null) {
            return false;
        }
        // The folder is everything before the last slash: "/battle/role3.av" gives "/battle". A
        // slash only at index 0, or no slash, gives "", so the default pics folder becomes
        // "/pics/".
        int slash = av.lastIndexOf('/');
        this.folder = slash > 0 ? av.substring(0, slash) : "";
        Vector files = new Vector();
        Vector anims = new Vector();
        // frames stays null until the first "anim" line and frame until the first "frame" line, so
        // frame, part and box lines that come earlier are ignored.
        Vector frames = null;
        short[][] frame = null;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // words drops a trailing carriage return, so CRLF files read the same as LF files.
            String[] w = words(text.substring(start, end));
            start = end + 1;
            if (w.length == 0) {
                continue;
            }
            // A line with too few words is skipped without error; a later bounds line replaces an
            // earlier one.
            if (w[0].equals("bounds") && w.length >= 5) {
                this.bounds = new short[] { num(w[1]), num(w[2]), num(w[3]), num(w[4]) };
            } else if (w[0].equals("image") && w.length >= 2) {
                files.addElement(w[1]);
            } else if (w[0].equals("anim")) {
                frames = new Vector();
                anims.addElement(frames);
                // Part and box lines after an anim line but before its first frame line are
                // dropped.
                frame = null;
            } else if (w[0].equals("frame") && frames != null) {
                // Slot 0 holds the parts and slot 1 the boxes; each stays null while the frame has
                // none.
                frame = new short[2][];
                frames.addElement(frame);
            } else if (w[0].equals("part") && frame != null && w.length >= 4) {
                // Without a region the source starts at 0,0 and -1 marks the whole image. The
                // region is taken only when all four numbers are given; five to seven words keep
                // the whole image.
                short[] p = { num(w[1]), num(w[2]), num(w[3]), 0, 0, -1, -1 };
                if (w.length >= 8) {
                    for (int i = 3; i < 7; ++i) {
                        // Words 4..7 fill slots 3..6 (sx, sy, sw, sh).
                        p[i] = num(w[i + 1]);
                    }
                }
                // Each part appends 7 shorts to the frame's list.
                frame[0] = join(frame[0], p);
            } else if (w[0].equals("box") && frame != null && w.length >= 6) {
                frame[1] = join(frame[1], new short[] { num(w[1]), num(w[2]), num(w[3]), num(w[4]), num(w[5]) });
            }
        }
        // An image's number is the order of its image line in the whole file.
        this.imageFiles = new String[files.size()];
        files.copyInto(this.imageFiles);
        int count = anims.size();
        this.parts = new short[count][][];
        this.boxes = new short[count][][];
        this.boxX = new short[count][];
        this.boxY = new short[count][];
        this.boxWidth = new short[count][];
        this.boxHeight = new short[count][];
        this.boxType = new byte[count][];
        for (int a = 0; a < count; ++a) {
            Vector list = (Vector)anims.elementAt(a);
            this.parts[a] = new short[list.size()][];
            this.boxes[a] = new short[list.size()][];
            for (int f = 0; f < list.size(); ++f) {
                short[][] data = (short[][])list.elementAt(f);
                this.parts[a][f] = data[0];
                this.boxes[a][f] = data[1];
            }
            // The box tables take only the first frame, so an animation without frames, or without
            // boxes in its first frame, gets empty tables.
            short[] first = this.boxes[a].length > 0 ? this.boxes[a][0] : null;
            int n = first == null ? 0 : first.length / 5;
            this.boxX[a] = new short[n];
            this.boxY[a] = new short[n];
            this.boxWidth[a] = new short[n];
            this.boxHeight[a] = new short[n];
            this.boxType[a] = new byte[n];
            for (int i = 0; i < n; ++i) {
                // The type is narrowed to a byte, so types above 127 come out negative.
                this.boxType[a][i] = (byte)first[i * 5];
                this.boxX[a][i] = first[i * 5 + 1];
                this.boxY[a][i] = first[i * 5 + 2];
                this.boxWidth[a][i] = first[i * 5 + 3];
                this.boxHeight[a][i] = first[i * 5 + 4];
            }
        }
        // A readable file with no anim lines still counts as loaded, with zero animations.
        return true;
    }

    /**
     * Loads the images from pics: null means the "pics" folder beside the .av, a relative name is
     * taken beside the .av too, and level is the image cache group. No caller passes equipment
     * parts (resPaths, itemAvs, weapon ids), and mirroring is done when drawing, so the other
     * arguments need no work here.
     */
    public final void loadParts(String pics, String[] resPaths, String[] itemAvs, int[] packageWeaponIds,
            int[] itemWeaponIds, int n, boolean mirrored, boolean b, int level) {
        // With av "/battle/role3.av": null gives "/battle/pics/", "/battle/pics" gives
        // "/battle/pics/", and "img" gives "/battle/img/".
        String dir;
        if (pics == null) {
            dir = this.folder + "/pics/";
        } else if (pics.startsWith("/")) {
            dir = pics.endsWith("/") ? pics : pics + "/";
        } else {
            dir = this.folder + "/" + (pics.endsWith("/") ? pics : pics + "/");
        }
        this.images = new Image[this.imageFiles.length];
        for (int i = 0; i < this.images.length; ++i) {
            // A null entry is skipped by drawFlipped and measured as 0 x 0 by measure.
            this.images[i] = ImageLoader.loadImage(dir + this.imageFiles[i], level);
        }
        // Parts drawn whole need their loaded image to be measured, so this runs only after
        // loading; a bounds line in the file takes precedence.
        if (this.bounds == null) {
            this.bounds = this.measure();
        }
    }

    public final int getAnimCount() {
        return this.parts == null ? 0 : this.parts.length;
    }

    public final int getFrameCount(int anim) {
        if (this.parts == null || anim < 0 || anim >= this.parts.length) {
            return 0;
        }
        return this.parts[anim].length;
    }

    /**
     * {x, y, w, h} relative to the origin.
     */
    public final short[] getBounds() {
        return this.bounds;
    }

    /**
     * The boxes of one frame whose type matches (0 matches all) as x, y, w, h quadruples placed at
     * (x, y); null when there are none.
     */
    public final short[] getFrameBoxes(int anim, int frame, int x, int y, int type, boolean mirrored) {
        // getFrameCount also checks anim, so boxes[anim] is in range once this test passes.
        if (frame < 0 || frame >= this.getFrameCount(anim) || this.boxes[anim][frame] == null) {
            return null;
        }
        short[] list = this.boxes[anim][frame];
        short[] result = null;
        for (int i = 0; i < list.length; i += 5) {
            if (type != 0 && type != list[i]) {
                continue;
            }
            // When mirrored, a box at offset 5 and width 10 placed at x 100 spans 85..95, the
            // reflection of 105..115.
            int bx = mirrored ? x - list[i + 1] - list[i + 3] : x + list[i + 1];
            // Positions are cut to short, so values beyond 32767 wrap.
            result = join(result, new short[] { (short)bx, (short)(y + list[i + 2]), list[i + 3], list[i + 4] });
        }
        return result;
    }

    public final void draw(Graphics g, int anim, int frame, int x, int y, boolean mirrored) {
        this.drawFlipped(g, anim, frame, x, y, mirrored, false);
    }

    /**
     * mirrored flips left-right and inverted flips upside down, both about the origin.
     */
    public final void drawFlipped(Graphics g, int anim, int frame, int x, int y, boolean mirrored, boolean inverted) {
        // images stays null until loadParts has run, and until then nothing is drawn.
        if (this.images == null || frame < 0 || frame >= this.getFrameCount(anim) || this.parts[anim][frame] == null) {
            return;
        }
        // The overlay replaces the images only while drawMode is nonzero and equals the mode given
        // to initOverlay.
        Image[] art = this.drawMode != 0 && this.drawMode == this.overlayMode && this.overlay != null ? this.overlay : this.images;
        // MIDP transforms: 0 none, 1 mirror + rotate 180 (upside down), 2 mirror, 3 rotate 180
        int transform = inverted ? (mirrored ? 3 : 1) : (mirrored ? 2 : 0);
        short[] list = this.parts[anim][frame];
        for (int i = 0; i < list.length; i += 7) {
            // A part that names an image number outside the list, or an image that failed to load,
            // is skipped.
            Image img = list[i] >= 0 && list[i] < art.length ? art[list[i]] : null;
            if (img == null) {
                continue;
            }
            int sx = list[i + 3];
            int sy = list[i + 4];
            int sw = list[i + 5] < 0 ? img.getWidth() : list[i + 5];
            int sh = list[i + 6] < 0 ? img.getHeight() : list[i + 6];
            if (sw <= 0 || sh <= 0) {
                continue;
            }
            // When mirrored, a part at dx 4 and width 20 lands at -24, covering -24..-4 instead of
            // 4..24; dy works the same way when inverted.
            int dx = mirrored ? -list[i + 1] - sw : list[i + 1];
            int dy = inverted ? -list[i + 2] - sh : list[i + 2];
            // drawRegion throws IllegalArgumentException when the region reaches outside the
            // image, so sx, sy, sw and sh must fit inside it.
            g.drawRegion(img, sx, sy, sw, sh, transform, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Builds translucent copies of the images at percent opacity, drawn while drawMode is mode.
     */
    public final void initOverlay(int percent, int mode) {
        this.overlayMode = mode;
        // If this runs before loadParts the overlay is empty, and nothing is drawn while drawMode
        // matches.
        this.overlay = new Image[this.images == null ? 0 : this.images.length];
        for (int i = 0; i < this.overlay.length; ++i) {
            Image img = this.images[i];
            if (img == null) {
                continue;
            }
            int[] rgb = new int[img.getWidth() * img.getHeight()];
            img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
            for (int p = 0; p < rgb.length; ++p) {
                // Each pixel's own alpha is scaled: 50 turns 255 into 127, and 100 leaves it
                // unchanged. percent must stay within 0..100 for alpha to fit in 8 bits.
                int alpha = (rgb[p] >>> 24) * percent / 100;
                rgb[p] = (alpha << 24) | (rgb[p] & 0xFFFFFF);
            }
            // With processAlpha true, the scaled alpha values are kept.
            this.overlay[i] = Image.createRGBImage(rgb, img.getWidth(), img.getHeight(), true);
        }
    }

    // The rectangle around every part of every frame.
    private short[] measure() {
        // The any flag makes the first part set all four edges, so the box need not contain the
        // origin. Parts at dx -10 (width 20) and dx 5 (width 30) give x -10 and width 45. Without
        // any parts the result is all zeros.
        int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        boolean any = false;
        for (int a = 0; a < this.parts.length; ++a) {
            for (int f = 0; f < this.parts[a].length; ++f) {
                short[] list = this.parts[a][f];
                for (int i = 0; list != null && i < list.length; i += 7) {
                    Image img = list[i] >= 0 && list[i] < this.images.length ? this.images[list[i]] : null;
                    int w = list[i + 5] >= 0 ? list[i + 5] : (img == null ? 0 : img.getWidth());
                    int h = list[i + 6] >= 0 ? list[i + 6] : (img == null ? 0 : img.getHeight());
                    if (!any || list[i + 1] < x0) x0 = list[i + 1];
                    if (!any || list[i + 2] < y0) y0 = list[i + 2];
                    if (!any || list[i + 1] + w > x1) x1 = list[i + 1] + w;
                    if (!any || list[i + 2] + h > y1) y1 = list[i + 2] + h;
                    any = true;
                }
            }
        }
        return new short[] { (short)x0, (short)y0, (short)(x1 - x0), (short)(y1 - y0) };
    }

    private static short num(String s) {
        try {
            // A word that is not a number reads as 0; numbers outside the short range wrap, so
            // 40000 becomes -25536.
            return (short)Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static short[] join(short[] a, short[] b) {
        if (a == null) {
            return b;
        }
        short[] r = new short[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // The words of one line, without a comment or carriage return.
    private static String[] words(String line) {
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        Vector v = new Vector();
        int i = 0;
        while (i < line.length()) {
            // Every char up to space counts as a separator, including tab and carriage return.
            while (i < line.length() && line.charAt(i) <= ' ') {
                ++i;
            }
            int s = i;
            while (i < line.length() && line.charAt(i) > ' ') {
                ++i;
            }
            if (i > s) {
                v.addElement(line.substring(s, i));
            }
        }
        String[] w = new String[v.size()];
        v.copyInto(w);
        return w;
    }
}
