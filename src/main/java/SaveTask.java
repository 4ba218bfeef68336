import javax.microedition.lcdui.Graphics;

/**
 * Runs either a scene load or a slot save on its own thread. paintSaving meanwhile draws a
 * progress screen with a tip, or a "saving" box.
 */
final class SaveTask implements Runnable
{
    private Thread thread;
    private String[] lines;
    private AnimationPlayer animation;
    byte progress;
    byte savedIndex;
    private byte displayProgress;
    // 0 = loading with progress animation, otherwise saving
    byte state;

    public SaveTask() {
        super();
        // state is always 0 during construction, so the animation is always loaded.
        if (this.state == 0) {
            this.animation = new AnimationPlayer();
            this.animation.load("/av/rolefly01.av", "/av/pics", 0);
        }
    }

    public final void startSaving() {
        (this.thread = new Thread(this)).start();
    }

    @Override
    public final void run() {
        // Load mode loads the screen's own sub screen if there is one, otherwise the scene's sub
        // screen, otherwise the scene. It then resets progress and clears the tip so the next load
        // picks a new one.
        if (this.state == 0) {
            if (ScreenSize.instance.subScreen != null) {
                ScreenSize.instance.subScreen.load();
            }
            else if (ScreenSize.instance.currentScene != null) {
                if (ScreenSize.instance.currentScene.subScreen != null) {
                    ScreenSize.instance.currentScene.subScreen.prepare();
                }
                else {
                    ScreenSize.instance.currentScene.load();
                }
            }
            this.progress = 0;
            this.displayProgress = 0;
            this.lines = null;
            return;
        }
        // The slot shown to the player is savedIndex + 1, so index 0 appears as record 1.
        GameData.saveSlot(this.savedIndex);
        final String string = "player01 BT 存储完成，已保存到第 " + (this.savedIndex + 1) + " 个记录，谢谢支持！";
        ScreenSize.instance.showMessage(string, (byte)0, 0);
        ScreenSize.instance.currentScene.menuScreen.effectSprite = null;
    }

    public final void paintSaving(final Graphics graphics) {
        if (this.state == 0) {
            if (GameData.tips != null && this.lines == null) {
                // The tip is chosen once and kept until run clears lines.
                this.lines = DrawUtil.wrapText(GameData.tips[Math.abs(ScreenSize.random.nextInt()) % GameData.tips.length], ScreenSize.instance.width - 20);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenSize.instance.width, ScreenSize.instance.height);
            this.displayProgress = this.progress;
            if (this.lines != null) {
                graphics.setColor(16773120);
                for (int i = 0; i < this.lines.length; ++i) {
                    graphics.drawString(this.lines[i], ScreenSize.instance.width / 2, 10 + i * (DrawUtil.lineHeight + 2), 17);
                }
            }
            if (this.animation != null) {
                // x moves from 0 to width - 40 as progress goes from 0 to 100. For example, width
                // 240 at 50 gives 100.
                this.animation.setPosition((ScreenSize.instance.width - 40) * this.displayProgress / 100, ScreenSize.instance.height);
                this.animation.setAnimIndex(3);
                this.animation.paint(graphics);
                // The animation advances on every third painted frame.
                if (ScreenSize.instance.frameCounter % 3 == 0) {
                    this.animation.nextFrame(true);
                }
            }
            return;
        }
        // The box is five characters wide and two lines tall, centred, and its frame extends 8 px
        // above and below the text.
        final int n = 5 * DrawUtil.charWidth;
        final int n2 = 2 * DrawUtil.lineHeight;
        final int n3 = (ScreenSize.instance.width - n) / 2;
        final int n4 = (ScreenSize.instance.height - n2) / 2;
        MenuScreen.drawFrame(graphics, n3, n4 - 8, n, n2 + 16);
        graphics.setColor(16711680);
        graphics.drawString("存储中", ScreenSize.instance.getWidth() / 2, n4, 17);
        graphics.drawString("请稍候", ScreenSize.instance.getWidth() / 2, n4 + DrawUtil.lineHeight, 17);
    }
}
