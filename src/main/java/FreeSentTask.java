import java.util.TimerTask;

/**
 * Mode 4: runs the gate's delay after the free "apply" SMS that precedes each paid one. The paid
 * message may then be sent, so the pay screen goes back to its confirm state 6 from the top.
 */
final class FreeSentTask extends TimerTask {

    private PayScreen screen;

    FreeSentTask(PayScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        PayScreen.setFreeFirstDone(this.screen, true);
        // Cursor row 6 returns to the top, so the confirm state opens on its first entry.
        PayScreen.getCursorPos(this.screen)[6] = 0;
        PayScreen.setState((byte)6);
    }
}
