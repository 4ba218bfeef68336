/*
 * Runs either a loading job or a saving job on a background thread and paints a matching screen
 * meanwhile. With state 0, run reloads resources for the main menu or the current scene, while
 * paintSaving shows a random tip and a figure that moves across with progress. Otherwise run saves
 * the slot in savedIndex, shows a confirmation and detaches itself from the menu screen, while a
 * please-wait box is painted. startSaving starts the thread, so state and savedIndex must be set
 * before it is called.
 */
import javax.microedition.lcdui.Graphics;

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
        // state still holds its default of 0 here, so the animation is always loaded.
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
        // The main menu takes priority over the scene. Within a scene, an open sub-screen is
        // prepared instead of reloading the scene.
        if (this.state == 0) {
            if (Game.ScreenSize.mainMenu != null) {
                Game.ScreenSize.mainMenu.loadResources();
            }
            else if (Game.ScreenSize.scene != null) {
                if (Game.ScreenSize.scene.subScreen != null) {
                    Game.ScreenSize.scene.subScreen.prepare();
                }
                else {
                    Game.ScreenSize.scene.load();
                }
            }
            this.progress = 0;
            this.displayProgress = 0;
            this.lines = null;
            return;
        }
        GameData.saveSlot(this.savedIndex);
        // The message shows the slot numbered from 1, so savedIndex 0 reads as record 1.
        final String string = "player01 BT 存储完成，已保存到第 " + (this.savedIndex + 1) + " 个记录，谢谢支持！";
        Game.ScreenSize.showMessage(string, (byte)0, 0);
        Game.ScreenSize.scene.menuScreen.saveTask = null;
    }

    public final void paintSaving(final Graphics graphics) {
        if (this.state == 0) {
            if (GameData.tips != null && this.lines == null) {
                this.lines = DrawUtil.wrapText(GameData.tips[Math.abs(Game.random.nextInt()) % GameData.tips.length], Game.ScreenSize.width - 20);
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, Game.ScreenSize.width, Game.ScreenSize.height);
            this.displayProgress = this.progress;
            final String[] tip = this.lines; // run clears lines from the loading thread
            if (tip != null) {
                graphics.setColor(16773120);
                for (int i = 0; i < tip.length; ++i) {
                    graphics.drawString(tip[i], Game.ScreenSize.width / 2, 10 + i * (DrawUtil.fontHeight + 2), 17);
                }
            }
            if (this.animation != null) {
                // The figure's x is (width - 40) * progress / 100. For example, a width of 240 at
                // progress 50 gives 100.
                this.animation.setPosition((Game.ScreenSize.width - 40) * this.displayProgress / 100, Game.ScreenSize.height);
                this.animation.setAnimIndex(3);
                this.animation.paint(graphics);
                if (Game.ScreenSize.frameCount % 3 == 0) {
                    this.animation.nextFrame(true);
                }
            }
            return;
        }
        // A box five characters wide and two lines high, centred on screen, with 8 pixels of
        // padding above and below the text.
        final int n = 5 * DrawUtil.charWidth;
        final int n2 = 2 * DrawUtil.fontHeight;
        final int n3 = (Game.ScreenSize.width - n) / 2;
        final int n4 = (Game.ScreenSize.height - n2) / 2;
        MenuScreen.drawFrame(graphics, n3, n4 - 8, n, n2 + 16);
        graphics.setColor(16711680);
        graphics.drawString("存储中", Game.ScreenSize.getWidth() / 2, n4, 17);
        graphics.drawString("请稍候", Game.ScreenSize.getWidth() / 2, n4 + DrawUtil.fontHeight, 17);
    }
}
