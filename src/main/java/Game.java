import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and loop. The loop thread handles the queued keys, counts frames and repaints
 * at a steady rate; paint and keys go to the screen of the current gameState, with the short
 * notice and the modal ConfirmDialog drawn over every state (the dialog takes keys first).
 */
public final class Game extends javax.microedition.lcdui.Canvas implements Runnable
{
    /**
     * Holds the one canvas, set by the constructor; GameData reaches the current scene through it.
     */
    static Game ScreenSize;
    static Random random = new Random();
    // 0 busy, 1 sound setting, 2 logo, 3 title menu, 5 in game, 6 crack (unused), 7 resumed after a pause
    static byte gameState;
    /**
     * State 7 goes back to this; 0 lets the scene, or else the menu, be chosen.
     */
    static byte lastState;

    // Milliseconds per frame.
    private static final int FRAME_TIME = 60;
    private static final int NOTICE_TIME = 1500;

    short width;
    short height;
    // +1 per frame; callers pace animations with it (frameCount % n).
    short frameCount;
    // Bit 1 << gameKey is set while that key is held.
    int keyState;
    // Wiggle of the left/right selector arrows.
    int arrowOffset;
    // Set while a modal dialog is up or the application is paused.
    boolean paused;
    boolean scriptLocked;
    ConfirmDialog dialogBox;
    LogoScreen logoScreen;
    MainMenu mainMenu;
    GameScene scene;

    private volatile boolean running;
    private Thread thread;
    // Game codes waiting for the loop thread; a negative code is a release.
    private int[] keyQueue = new int[16];
    private int keyCount;
    String noticeText;
    private String[] noticeLines;
    private long noticeTime;

    public Game() {
        setFullScreenMode(true);
        this.width = (short)getWidth();
        this.height = (short)getHeight();
        ScreenSize = this;
    }

    public final void start() {
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void stop() {
        this.running = false;
    }

    /**
     * After a pause: held keys and queued keys are dropped, the scene's walk with them, and the
     * loop is started again if it has ended.
     */
    public final void resume() {
        // A key held across a pause may never send its release, so held bits and the scene's walk
        // are cleared here.
        this.keyState = 0;
        if (this.scene != null) {
            this.scene.canMove = false;
        }
        synchronized (this.keyQueue) {
            this.keyCount = 0;
        }
        // A loop that still runs keeps its thread; a second loop is only started once the first
        // has ended.
        if (!this.running || this.thread == null || !this.thread.isAlive()) {
            this.start();
        }
    }

    public final void run() {
        while (this.running) {
            long begin = System.currentTimeMillis();
            try {
                int key;
                // Keys are handled here on the loop thread, between frames, rather than in the key
                // callbacks.
                while ((key = this.nextKey()) != 0) {
                    this.dispatchKey(key);
                }
                // Wraps to 0 after 30000 so the short never overflows; frameCount % n patterns
                // jump once at the wrap.
                this.frameCount = (short)(this.frameCount < 30000 ? this.frameCount + 1 : 0);
                // Frames 0 to 5 give 0, 0, 1, 1, 2, 2, so the arrows step every two frames.
                this.arrowOffset = (this.frameCount >> 1) % 3;
                repaint();
                serviceRepaints();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A 45 ms frame sleeps 15 ms; a 70 ms frame still sleeps 10 ms.
            long rest = FRAME_TIME - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // Local copies: Main replaces these screens from other threads.
        byte state = gameState;
        LogoScreen logo = this.logoScreen;
        MainMenu menu = this.mainMenu;
        GameScene game = this.scene;
        if (state == 1) {
            this.paintSoundSetting(g);
        } else if (state == 2 && logo != null) {
            logo.paint(g);
        } else if (state == 3 && menu != null) {
            menu.render(g);
        } else if (state == 5 && game != null) {
            game.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (state == 7) {
                g.setColor(0xFFFFFF);
                g.drawString("按任意键继续", this.width / 2, this.height / 2, Graphics.BASELINE | Graphics.HCENTER);
            }
        }
        // Screens may leave a narrower clip; the notice and dialog need the whole screen again.
        g.setClip(0, 0, getWidth(), getHeight());
        this.paintNotice(g);
        ConfirmDialog dialog = this.dialogBox;
        if (dialog != null) {
            dialog.draw(g);
        }
    }

    protected final void keyPressed(int rawCode) {
        int key = KeyCodes.mapKeyCode(rawCode);
        // Only codes 1 to 31 fit a bit in the int; other codes are still queued.
        if (key > 0 && key < 32) {
            this.keyState |= 1 << key;
        }
        if (key != 0) {
            this.queueKey(key);
        }
    }

    protected final void keyReleased(int rawCode) {
        int key = KeyCodes.mapKeyCode(rawCode);
        if (key > 0 && key < 32) {
            this.keyState &= ~(1 << key);
        }
        if (key != 0) {
            this.queueKey(-key);
        }
    }

    // With touch on, a tap on a key hint or a digit area counts as that key.
    protected final void pointerPressed(int x, int y) {
        if (GameConfig.useTouchScreen) {
            // A tap queues only a press: it sets no keyState bit and sends no release.
            int key = MenuRenderer.keyAt(x, y);
            if (key != 0) {
                this.queueKey(key);
            }
        }
    }

    /**
     * The modal box: type 0 is a message closed with OK, type 1 a yes/no question; ConfirmDialog
     * runs action when it is answered.
     */
    public final void showMessage(String text, byte type, int action) {
        // A new dialog replaces any open one.
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.show(text, type);
        dialog.action = (byte)action;
        this.paused = true;
        this.dialogBox = dialog;
    }

    /**
     * A short notice over the screen for a moment; it takes no keys. false drops the notice.
     */
    public final void showMessage(String text, boolean show) {
        // Drops the cached wrap so paintNotice wraps the new text; the 1500 ms start from now.
        this.noticeLines = null;
        this.noticeText = show ? text : null;
        this.noticeTime = System.currentTimeMillis();
    }

    private void queueKey(int key) {
        synchronized (this.keyQueue) {
            // With 16 keys waiting, further keys are dropped until the loop drains the queue.
            if (this.keyCount < this.keyQueue.length) {
                this.keyQueue[this.keyCount++] = key;
            }
        }
    }

    private int nextKey() {
        synchronized (this.keyQueue) {
            if (this.keyCount == 0) {
                return 0;
            }
            int key = this.keyQueue[0];
            // Shifting the rest down keeps the keys in the order they came.
            System.arraycopy(this.keyQueue, 1, this.keyQueue, 0, --this.keyCount);
            return key;
        }
    }

    private void dispatchKey(int key) {
        byte state = gameState;
        MainMenu menu = this.mainMenu;
        GameScene game = this.scene;
        ConfirmDialog dialog = this.dialogBox;
        // Releases are handled before the dialog check. They reach only the scene in state 5 with
        // no dialog up, and are dropped otherwise.
        if (key < 0) {
            if (state == 5 && game != null && dialog == null) {
                game.keyReleased(-key);
            }
            return;
        }
        // While a dialog is up it takes every press and the screen below gets none.
        if (dialog != null) {
            dialog.onKey(key);
            return;
        }
        if (state == 1) {
            this.soundSettingKey(key);
        } else if (state == 3 && menu != null) {
            menu.onKeyPressed(key);
        } else if (state == 5 && game != null) {
            game.keyPressed(key);
        } else if (state == 7) {
            // Back to the screen left at the pause (a pause during a switch resumes the scene or the
            // menu), with the music pauseApp stopped.
            byte back = lastState;
            if (back == 0) {
                back = (byte)(this.scene != null ? 5 : 3);
            }
            gameState = back;
            if (Main.musicName != null) {
                Main.instance.playMusic(Main.musicName, Main.musicLoop, GameConfig.barPercent);
            }
        }
    }

    // State 1: the question whether music plays, answered with the soft keys.
    private void paintSoundSetting(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("是否开启音乐？", this.width / 2, this.height / 2, Graphics.BASELINE | Graphics.HCENTER);
        MenuRenderer.drawKeyHints(g, (byte)3, MenuRenderer.borderWidth, this.height - MenuRenderer.borderWidth,
                this.width - MenuRenderer.borderWidth);
    }

    private void soundSettingKey(int key) {
        // SELECT or code 8 turns music on, BACK turns it off; any other key leaves the question
        // up.
        if (key == KeyCodes.SELECT || key == 8) {
            GameConfig.playMusic = true;
            GameConfig.musicClosed = false;
        } else if (key == KeyCodes.BACK) {
            GameConfig.playMusic = false;
            GameConfig.musicClosed = true;
        } else {
            return;
        }
        Main.instance.showMenu();
    }

    private void paintNotice(Graphics g) {
        String text = this.noticeText;
        if (text == null) {
            return;
        }
        // The notice is removed by the first paint after 1500 ms.
        if (System.currentTimeMillis() - this.noticeTime > NOTICE_TIME) {
            this.noticeText = null;
            return;
        }
        String[] lines = this.noticeLines;
        if (lines == null) {
            // Wrapped once per notice to the screen width less 40, then reused each frame.
            lines = this.noticeLines = DrawUtil.wrapText(text, this.width - 40);
        }
        if (lines == null) {
            return;
        }
        int lineHeight = g.getFont().getHeight();
        int w = 0;
        for (int i = 0; i < lines.length; ++i) {
            w = Math.max(w, g.getFont().stringWidth(lines[i]));
        }
        // 10 px on each side of the widest line; two lines of a 16 px font give a box 44 px high,
        // text 6 px from the top.
        w += 20;
        int h = lines.length * lineHeight + 12;
        int x = (this.width - w) / 2;
        int y = (this.height - h) / 2;
        g.setColor(0x1A3F53);
        g.fillRect(x, y, w, h);
        g.setColor(0x9CDAF9);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], this.width / 2, y + 6 + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
