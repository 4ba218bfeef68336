import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The SmsConfig.addMenu entry hands its link to the phone and ends the MIDlet (a JVM of its own). */
public class StartLinkTest {
    @Test
    public void addMenuEntryRequestsItsLinkThenCloses() {
        GameRunner.startToTitle();
        // Set before freshTitle, since the title menu reads these values only when it is built.
        SmsConfig.addMenu = "更多游戏";
        SmsConfig.addMenuLink = "http://example.com/more";
        StartTest.freshTitle();
        Vector<String> shown = new Vector<>();
        // The link request is seen as text in a message posted to the emulator's Message
        // listeners.
        Message.addListener((level, title, text, error) -> shown.add(text));
        StartTest.select("更多游戏");
        Game.ScreenSize.keyPressed(GameRunner.FIRE);
        GameRunner.waitUntil("the link's request", () -> shown.toString().contains("http://example.com/more"));
        GameRunner.waitUntil("the MIDlet's end", () -> StartTest.field(Main.instance, "destroyed") == Boolean.TRUE);
    }
}
