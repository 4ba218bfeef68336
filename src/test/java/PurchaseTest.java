/*
 * Drives the SMS pay screen, opened from the shop and extra screens, through PayScreen's numbered
 * states with soft-key presses, asserting each state, then checks silver and the shop counters.
 * The tests share static state in one JVM, so each override (System.out, the gate config,
 * Connection.sendSucceeds, the pay.server property) is undone in a finally block. buySilverPack,
 * declineSendAndQuit and sendAndQuit are called in that order, each expecting the state the one
 * before it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Purchases by SMS, tried as a new player: the pay screen walks its screens with the gate of
 * /ui/gate.bin, the SMS stand-in answers "not sent", and the player quits, so nothing is granted
 * and the shop is back where it was. The daily lottery goes to the pay-server stand-in, which
 * refuses it. Only sentSmsPaysForTheSilverPack makes a send succeed, by its own call.
 */
public class PurchaseTest {
    private static final int OK = GameRunner.SOFT_LEFT, BACK = GameRunner.SOFT_RIGHT;

    /** System page, 购买银两: the store pages through its text, then opens the pay screen. */
    private static void buySilverPack(GameScene scene) {
        ShopTest.systemPageEntry(0);
        // At most six presses; if the text has more pages, the assertion after the loop fails
        // instead of the loop running on.
        for (int i = 0; i < 6 && scene.extraScreen.state != 3; i++)
            GameRunner.press(GameRunner.FIRE);
        assertEquals(3, scene.extraScreen.state);
    }

    /** From the lottery offer: decline it, send (not sent), retry screen, quit. */
    private static void declineSendAndQuit() {
        assertEquals(1, PayScreen.getState());
        // Declining the lottery offer moves from state 1 to 6, where OK sends the SMS.
        GameRunner.press(BACK);
        assertEquals(6, PayScreen.getState());
        sendAndQuit();
    }

    private static void sendAndQuit() {
        GameRunner.press(OK);
        GameRunner.waitUntil("the SMS failure screen", () -> PayScreen.getState() == 11);
        // BACK from the failure screen returns to 6, where the send started. A second BACK reaches
        // 8, where OK ends at 0 with the failure notice.
        GameRunner.press(BACK);
        assertEquals(6, PayScreen.getState());
        GameRunner.press(BACK);
        assertEquals(8, PayScreen.getState());
        GameRunner.press(OK);
        assertEquals(0, PayScreen.getState());
        assertEquals("购买失败", notice());
    }

    private static String notice() {
        try {
            // noticeText is private in Game, so it is read by reflection from the ScreenSize
            // instance.
            Field field = Game.class.getDeclaredField("noticeText");
            field.setAccessible(true);
            return (String)field.get(Game.ScreenSize);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void silverPackEndsUnpaid() {
        GameScene scene = ShopTest.newGame(100);
        // Both values are kept so the test can check that the failed purchase leaves them
        // unchanged.
        short bought = ItemShop.yy;
        int paid = ItemShop.totalExp;
        buySilverPack(scene);
        // SmsSender's report: Connector.open("sms://...") gave the stand-in connection, which refused.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The autoflush stream collects what the send prints, so the report can be asserted. The
        // finally block restores the console even when a state assertion fails.
        System.setOut(new PrintStream(printed, true));
        try {
            declineSendAndQuit();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("-> 1 java.io.IOException: not sent"));
        assertEquals(1, scene.extraScreen.state);
        assertTrue(scene.pendingSwitch);
        assertNull(scene.payScreen);
        assertEquals(100, GameData.silver);
        assertEquals(bought, ItemShop.yy);
        assertEquals(paid, ItemShop.totalExp);
    }

    @Test
    public void aGateOfAnUnknownModeEndsAtTheFailureScreen() {
        GameScene scene = ShopTest.newGame(100);
        // A single gate with mode 9, which still ends on the same failure path.
        PayScreen.setGateConfig("gate=1\ngate1:\nmode=9\ngate1End\n");
        try {
            buySilverPack(scene);
            declineSendAndQuit();
        } finally {
            // Cleared so the override does not reach the other tests in this JVM.
            PayScreen.setGateConfig(null);
        }
        assertEquals(100, GameData.silver);
    }

    @Test
    public void serviceEndsUnpaid() {
        GameScene scene = ShopTest.newGame(100);
        // Compared at the end, because the refused purchase must leave it unchanged.
        short times = ItemShop.expTemp[2];
        ShopTest.systemPageEntry(1);
        assertEquals("超值服务", scene.shopScreen.title);
        // DOWN selects the second row of the service list before FIRE opens the pay screen.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(3, scene.shopScreen.state);
        declineSendAndQuit();
        assertEquals(0, scene.shopScreen.state);
        assertEquals(6, scene.subState);
        assertNull(scene.payScreen);
        assertEquals(times, ItemShop.expTemp[2]);
        assertEquals(100, GameData.silver);
    }

    @Test
    public void sentSmsPaysForTheSilverPack() {
        GameScene scene = ShopTest.newGame(100);
        short bought = ItemShop.yy;
        buySilverPack(scene);
        GameRunner.press(BACK);
        // Only this send succeeds. The finally resets the flag so every other test keeps the
        // refusing connection.
        Connection.sendSucceeds = true;
        try {
            GameRunner.press(OK);
            GameRunner.waitUntil("the paid screen", () -> PayScreen.getState() == 9);
        } finally {
            Connection.sendSucceeds = false;
        }
        GameRunner.press(BACK);
        // 8000 for the pack and 2000 for the first purchase (gift.txt buymoney row 1)
        assertEquals(10100, GameData.silver);
        assertEquals(bought + 1, ItemShop.yy);
        assertEquals(1, scene.extraScreen.state);
        GameRunner.press(GameRunner.FIRE);
        assertNull(Game.ScreenSize.dialogBox);
    }

    @Test
    public void lotteryIsRefusedByThePayServer() throws Exception {
        PayServerStandIn server = new PayServerStandIn(0);
        System.setProperty("pay.server", "http://127.0.0.1:" + server.port());
        try {
            GameScene scene = ShopTest.newGame(100);
            buySilverPack(scene);
            assertEquals(1, PayScreen.getState());
            GameRunner.press(OK);
            GameRunner.waitUntil("the refused lottery", () -> PayScreen.getState() == 5);
            // Exactly one request reached the server for the single OK press.
            assertEquals(1, server.requests());
            // type 13, gid "100", cid "18", 200 fen
            assertEquals("000d00033130300002313800c8", hex(server.lastBody()));
            GameRunner.press(OK);
            assertEquals(6, PayScreen.getState());
            sendAndQuit();
            assertEquals(1, scene.extraScreen.state);
            assertEquals(100, GameData.silver);
        } finally {
            server.stop();
            System.clearProperty("pay.server");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; bytes != null && i < bytes.length; i++)
            s.append(Integer.toHexString(0x100 | (bytes[i] & 0xff)).substring(1));
        return s.toString();
    }
}
