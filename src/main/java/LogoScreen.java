/*
 * Shows a series of startup logos, then opens the sound settings when music is allowed and the
 * main menu otherwise. The lists come from SmsConfig when it has a logo list, and from GameConfig
 * otherwise. Each paint fills the current background colour and loads the current entry once,
 * either a .av animation centred on screen or a .gf/.png image. It then draws the entry and calls
 * advance, which times how long the entry has been shown.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen
{
    private AnimationPlayer animation;
    private Image image;
    private String[] files;
    private short[] durations;
    private int[] bgColors;
    private long startTime;
    /**
     * One flag per logo, so each file is loaded only on its first paint.
     */
    private boolean[] played;
    private byte index;
    private boolean timing;

    public LogoScreen() {
        super();
        if (SmsConfig.logo != null) {
            this.files = SmsConfig.logo;
            this.durations = SmsConfig.logoTime;
            this.bgColors = SmsConfig.logoBgColor;
        }
        else {
            this.files = GameConfig.logo;
            this.durations = GameConfig.logoTime;
            this.bgColors = GameConfig.logoBgColor;
        }
        if (this.files != null) {
            this.played = new boolean[this.files.length];
        }
    }

    public final void paint(final Graphics graphics) {
        if (this.bgColors != null) {
            // bgColors is indexed like files and must be at least as long.
            graphics.setColor(this.bgColors[this.index]);
        }
        else {
            graphics.setColor(16748544);
        }
        graphics.setClip(0, 0, Game.ScreenSize.getWidth(), Game.ScreenSize.getHeight());
        graphics.fillRect(0, 0, Game.ScreenSize.getWidth(), Game.ScreenSize.getHeight());
        if (!this.played[this.index]) {
            if (this.files[this.index].toLowerCase().endsWith(".av")) {
                this.animation = new AnimationPlayer();
                this.animation.load(this.files[this.index], 1);
                this.animation.setPosition(Game.ScreenSize.getWidth() / 2, Game.ScreenSize.getHeight() / 2);
            }
            else if (this.files[this.index].toLowerCase().endsWith(".gf") || this.files[this.index].toLowerCase().endsWith(".png")) {
                this.image = ImageLoader.loadImage(this.files[this.index], (byte)0);
                this.startTime = System.currentTimeMillis();
            }
            this.played[this.index] = true;
        }
        if (this.files[this.index].toLowerCase().endsWith(".gf") || this.files[this.index].toLowerCase().endsWith(".png")) {
            if (this.image != null) {
                graphics.drawImage(this.image, Game.ScreenSize.getWidth() / 2, Game.ScreenSize.getHeight() / 2, 3);
            }
            this.advance();
        }
        else if (this.files[this.index].toLowerCase().endsWith(".av") && this.animation != null) {
            this.animation.paint(graphics);
            // Animations step one frame every third game frame. They call advance, and so start
            // the display timer, only after their last frame.
            if (this.animation.getFrameIndex() < this.animation.getFrameCountOf(0) - 1) {
                if (Game.ScreenSize.frameCount % 3 == 0) {
                    this.animation.nextFrame(false);
                }
            }
            else {
                this.advance();
            }
        }
    }

    /**
     * The first call only starts the clock. Later calls move on once the elapsed time exceeds
     * durations[index] milliseconds. For example, 1500 keeps the entry up for just over 1.5 s
     * after timing began. After the last entry, it switches to the next screen.
     */
    private void advance() {
        if (!this.timing) {
            this.startTime = System.currentTimeMillis();
            this.timing = true;
            return;
        }
        if (System.currentTimeMillis() - this.startTime > this.durations[this.index]) {
            if (this.index < this.files.length - 1) {
                ++this.index;
                this.timing = false;
                return;
            }
            if (GameConfig.allowMusic) {
                Main.instance.showSoundSet();
            }
            else {
                Main.instance.showMenu();
            }
        }
    }
}
