/*
 * Choosing 归隐山林 and confirming with soft-left shows the exit page. A soft-right key there ends the
 * MIDlet, which the test sees by polling its private destroyed flag through StartTest.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** 归隐山林 ends the MIDlet, so it runs in a JVM of its own. */
public class StartExitTest {
    @Test
    public void exitEntryConfirmedShowsTheExitPageThenCloses() {
        GameRunner.startToTitle();
        StartTest.choose("归隐山林");
        assertNotNull(Game.ScreenSize.dialogBox);
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(MainMenu.STATE_EXIT_PAGE, StartTest.menuState());
        Game.ScreenSize.keyPressed(GameRunner.SOFT_RIGHT);
        GameRunner.waitUntil("the MIDlet's end", () -> StartTest.field(Main.instance, "destroyed") == Boolean.TRUE);
    }
}
