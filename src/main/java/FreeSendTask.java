import java.util.TimerTask;

/**
 * Mode 3: runs the gate's delay after the free "apply" SMS went through. The paid messages may
 * then be sent, so the pay screen goes back to its confirm state 6 from the top.
 */
final class FreeSendTask extends TimerTask {

    private PayScreen screen;

    FreeSendTask(PayScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        PayScreen.setFreeSend(this.screen, true);
        // Slot 6 is the cursor for state 6, so the confirm screen reopens at its first entry.
        PayScreen.getCursorPos(this.screen)[6] = 0;
        PayScreen.setState((byte)6);
    }
}
