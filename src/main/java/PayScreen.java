/*
 * Runs an SMS-billed purchase flow as a state machine drawn on a MIDP screen. startPurchase picks
 * the first screen, handleKey and onPointer move between numbered states, paint draws whatever the
 * current state needs, and onSmsResult advances after each send is reported back. The billing
 * commands come from a gate configuration text, cached in a static field and read from a record
 * store or a bundled resource. That text selects a send mode, a destination number, a command and
 * how many messages cover the price. Progress is kept in RMS stores: how many messages were
 * already sent per purchase command, the date of the daily lottery offer, and four counters for a
 * buy-N-get-M promotion. state, gateConfig, gateCursor, delayMillis and the screen size are static
 * and shared by every instance, and the scroll limits handleKey checks come from the lines wrapped
 * during the most recent paint.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PayScreen
implements Drawable {
    /**
     * Set to false when the app property net is "0"; isNewDay then returns false, so startPurchase
     * never shows the daily lottery offer (state 1).
     */
    private boolean enabled = true;
    /**
     * 1 to 4, set by loadGateCommands from the gate's mode key, with 0 turned into 1. It decides
     * which command arrays are sent and whether a free first message comes before the paid ones
     * (modes 3 and 4).
     */
    private byte sendMode;
    private String priceText = null;
    /**
     * Static defaults of 240 by 320 used until setScreenSize replaces them; every layout
     * computation reads these two values.
     */
    private static short screenWidth = 240;
    private static short screenHeight = 320;
    private String gameId;
    private String channelId;
    private String serverId;
    private String payId;
    /**
     * Current screen number, 0 to 13, shared by all instances. 0 is set when the flow ends after
     * the listener is told the outcome.
     */
    private static byte state;
    private boolean pending;
    private String extraMessage;
    private String pendingText = "\u83b7\u53d6\u4f18\u60e0\u6d3b\u52a8\u8fc7\u7a0b\u672a\u5b8c\u6210\uff0c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u7ee7\u7eed\u62bd\u5956\uff0c\u6309\u5de6\u8f6f\u952e\u653e\u5f03\u62bd\u5956\u7ee7\u7eed\u4e0b\u4e00\u6b65\u8d2d\u4e70\u6d41\u7a0b\u3002";
    private String failText = "\u7f51\u7edc\u83b7\u53d6\u4f18\u60e0\u6d3b\u52a8\u5931\u8d25\uff0c\u6309\u53f3\u8f6f\u952e\u91cd\u8bd5\uff0c\u6309\u5de6\u8f6f\u952e\u653e\u5f03\u4f18\u60e0\u6d3b\u52a8\u7ee7\u7eed\u4e0b\u4e00\u6b65\u8d2d\u4e70\u6d41\u7a0b\u3002";
    private String retryFailText = "\u91cd\u8bd5\u5931\u8d25\uff0c\u53ef\u80fd\u56e0\u4e3a\u7f51\u7edc\u6743\u9650\u6682\u65f6\u88ab\u7981\uff0c\u4e0b\u4e00\u6b21\u8fdb\u5165\u6e38\u620f\u53ef\u4ee5\u6062\u590d\uff0c\u6309\u5de6\u8f6f\u952e\u653e\u5f03\u4f18\u60e0\u6d3b\u52a8\u7ee7\u7eed\u4e0b\u4e00\u6b65\u8d2d\u4e70\u6d41\u7a0b\u3002";
    private String unpaidText = "\u60a8\u8fd8\u672a\u5b8c\u6210\u4ed8\u8d39\uff0c\u8bf7\u4e0d\u8981\u9000\u51fa\u3002\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u7ee7\u7eed\u8d2d\u4e70\uff0c\u6309\u5de6\u8f6f\u952e\u9000\u51fa\u8d2d\u4e70\u3002";
    private String successText = "\u606d\u559c\u4f60\u8d2d\u4e70\u6210\u529f,\u611f\u8c22\u60a8\u5bf9\u9752\u77f3\u6e38\u620f\u7684\u652f\u6301\uff01\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u4eab\u53d7\u66f4\u591a\u7cbe\u5f69\u5185\u5bb9\u3002";
    /**
     * Receives onSmsResult(0, "") when a purchase completes and onSmsResult(1, reason) when the
     * user leaves or has no SIM.
     */
    private Drawable listener = null;
    /**
     * Used only in send mode 2, where each entry is sent as is, without commandSuffix.
     */
    private String[] commandArray;
    /**
     * Built in startPurchase and appended to the commands of modes 1 and 4 and to the first
     * command of mode 3.
     */
    private String commandSuffix;
    /**
     * One scroll offset per state, indexed by the state number, so each screen remembers its own
     * position. It has 14 entries to cover states 0 to 13.
     */
    private byte[] cursorPos;
    /**
     * How many wrapped lines fit between the top and bottom bars; drawWrappedText draws at most
     * this many, starting at the scroll offset.
     */
    private short visibleLines;
    /**
     * Written by drawWrappedText during paint and read by handleKey to decide whether scrolling
     * down is allowed, so it always reflects the last painted screen.
     */
    private String[] wrappedLines;
    /**
     * Counts retries of the lottery request from state 5; once it is above 0, state 5 shows
     * retryFailText instead of failText.
     */
    private int failCount;
    private LotteryListener lotterySender;
    /**
     * When true, the soft-key labels and the touch areas in onPointer swap sides.
     */
    private boolean swapKeys;
    private int textColor = 16777215;
    private int shadowColor = 0;
    /**
     * 0x707070 grey, used to dim the scroll arrows and the confirm label while they cannot act.
     */
    private int highlightColor = 7368816;
    /**
     * Set when confirm is pressed in state 6 before the text has been scrolled to its end; any key
     * press clears it.
     */
    private boolean showPrompt;
    private String scrollHint = "\u8bf7\u6309\u4e0b\u6eda\u52a8\u770b\u5b8c\u518d\u786e\u5b9a";
    private String[] hintLines;
    private String currentCommand;
    /**
     * Parallel with storedValues: each purchase command is mapped to how many of its messages were
     * already sent, so an interrupted purchase resumes at the same message.
     */
    private String[] storedKeys;
    private byte[] storedValues;
    /**
     * Record store names. Each store is rewritten by deleting and recreating it, so it holds a
     * single record that the loaders read as its first entry.
     */
    private String gateStoreName = "gateinfoex";
    private String sendStoreName = "sendtimes";
    private Image logoImage;
    private Image backImage;
    private Image urlImage;
    private Image bottomImage;
    /**
     * Y coordinate of the first text line: the top bar image height plus 2, or 31 when that image
     * is missing.
     */
    private byte topBarHeight;
    /**
     * Price given to startPurchase, narrowed to a short; loadGateCommands scales it and divides it
     * into messages.
     */
    private short amount;
    /**
     * Cached gate configuration. Once it is non-null, loadGateCommands stops reading storage;
     * setGateConfig replaces it.
     */
    private static String gateConfig;
    private String firstCommand;
    private String firstNumber;
    private String firstMessage;
    /**
     * Mode 3 flag: false while the free first message is still due. Only setFreeSend turns it
     * true, after which paid messages are sent.
     */
    private boolean freeSend;
    /**
     * Wait before the follow-up task runs after the free first message in modes 3 and 4. It starts
     * at 3000 ms, and a gate's delay key above 0 overwrites it for all later purchases.
     */
    private static int delayMillis = 3000;
    /**
     * commandList, numberList and messageList are parallel, with one entry per message of the
     * purchase. numberList stays null when no usable gate was found, and callers test for that.
     */
    private String[] commandList;
    private String[] numberList;
    private String[] messageList;
    /**
     * Index of the next message to send, which is also the count already sent. It is restored from
     * storedValues and saved when the user quits midway.
     */
    byte sentIndex;
    /**
     * Unit price of the chosen mode 3 or 4 gate; paint multiplies it by message counts and divides
     * by 100 to show amounts paid and still due.
     */
    private int unitPrice;
    /**
     * Mode 4 flag: set true by setFreeFirstDone, and cleared again in onSmsResult after every paid
     * message except the last, so each paid message is preceded by a free one.
     */
    private boolean freeSent;
    /**
     * buyCount and giftCount define the buy-N-get-M offer; boughtCount and giftedCount track
     * progress. All four are persisted in the handselRecord store.
     */
    private int buyCount;
    private int giftCount;
    private int boughtCount;
    private int giftedCount;
    /**
     * Each row holds a label at index 0 followed by one or more number fragments; detectProvince
     * takes the label of the first row that has a fragment appearing anywhere in the SMS centre
     * number.
     */
    private static String[][] operatorTable = new String[][]{{"\u8054\u901a", "86130"}, {"\u5317\u4eac", "1380010"}, {"\u5929\u6d25", "1380022"}, {"\u6cb3\u5317", "1380031", "1380033"}, {"\u5c71\u897f", "1380035", "1380034"}, {"\u5185\u8499\u53e4", "1380047", "1380048"}, {"\u8fbd\u5b81", "1380024", "1380041", "1380042"}, {"\u5409\u6797", "1380043"}, {"\u9ed1\u9f99\u6c5f", "1380045"}, {"\u4e0a\u6d77", "1380021", "1380024"}, {"\u6c5f\u82cf", "1380051", "1380025", "1380052"}, {"\u6d59\u6c5f", "1380057", "1380058"}, {"\u5b89\u5fbd", "1380055", "1380056"}, {"\u798f\u5efa", "1380059"}, {"\u6c5f\u897f", "1380079", "1380070"}, {"\u5c71\u4e1c", "1380053", "1380063", "1380054"}, {"\u6cb3\u5357", "1380037", "1380039"}, {"\u6e56\u5317", "1380027", "1380071", "1380072"}, {"\u6e56\u5357", "1380073", "1380074"}, {"\u5e7f\u4e1c", "1380020", "1380075", "1380076", "1380066"}, {"\u5e7f\u897f", "1380077"}, {"\u6d77\u5357", "1380089"}, {"\u91cd\u5e86", "1380023"}, {"\u56db\u5ddd", "1380028", "1380081", "1380082", "1380083"}, {"\u8d35\u5dde", "1380085"}, {"\u4e91\u5357", "1380087", "1380088"}, {"\u9655\u897f", "1380029", "1380091"}, {"\u7518\u8083", "1380093", "1380094"}, {"\u9752\u6d77", "1380097"}, {"\u5b81\u590f", "1380095"}, {"\u65b0\u7586", "1380099", "1380090"}};
    private String smscNumber;
    private String province;
    /**
     * Gate numbers that purchases rotate through; loadGateCommands fills it from the province's
     * area entry or from the general gate list, and falls back to {1}.
     */
    private int[] gateIndexes;
    /**
     * Position in gateIndexes, shared statically. It moves one step after each completed purchase
     * and wraps to 0.
     */
    private static int gateCursor;
    private AnimationPlayer animation;
    /**
     * Counts paint calls; the send animation advances on every third one.
     */
    private short frameCounter;

    /**
     * Reads the application properties cid, sid, gid and pid; empty or missing values fall back to
     * fixed defaults, except sid, which may stay null.
     */
    public PayScreen(MIDlet midlet) {
        this.channelId = midlet.getAppProperty("cid");
        this.serverId = midlet.getAppProperty("sid");
        this.gameId = midlet.getAppProperty("gid");
        this.payId = midlet.getAppProperty("pid");
        String netProperty = midlet.getAppProperty("net");
        if (this.channelId == null || this.channelId.equals("")) {
            this.channelId = "18";
        }
        if (this.gameId == null || this.gameId.equals("")) {
            this.gameId = "100";
        }
        if (this.payId == null || this.payId.equals("")) {
            this.payId = "01";
        }
        if (netProperty != null && netProperty.equals("0")) {
            System.out.println("\u65e0\u8054\u7f51\u4f18\u60e0\u7248\u672c");
            this.enabled = false;
        }
        // 14 entries so that every state number from 0 to 13 can index its own scroll offset.
        this.cursorPos = new byte[14];
        // The shift binds after the addition, so two bars of fontHeight plus 4 are removed. With
        // fontHeight 16: (320 - 40) / 16 = 17 visible lines.
        this.visibleLines = (short)((PayScreen.screenHeight - (DrawUtil.fontHeight + 4 << 1)) / DrawUtil.fontHeight);
        this.hintLines = DrawUtil.wrapText(this.scrollHint, PayScreen.screenWidth - 8);
        // Loads the sent-message counts before any purchase, so getStoredValue in startPurchase
        // can resume an interrupted purchase.
        this.loadSendCounts();
        this.logoImage = ImageLoader.loadImage("/ui/topbar_logo.gf", 0);
        this.backImage = ImageLoader.loadImage("/ui/topbar_back.gf", 0);
        this.urlImage = ImageLoader.loadImage("/ui/topbar_url.gf", 0);
        this.bottomImage = ImageLoader.loadImage("/ui/bottom_back.gf", 0);
        // Text starts 2 pixels below the tiled top bar image; without the image, a fixed 31 is
        // used, matching the 29-pixel fallback bar drawn by paint.
        if (this.backImage != null) {
            this.topBarHeight = (byte)(this.backImage.getHeight() + 2);
        } else {
            this.topBarHeight = 31;
        }
        // When the url image is missing, a different success text is used.
        if (this.urlImage == null) {
            this.successText = "\u606d\u559c\u4f60\u8d2d\u4e70\u6210\u529f,\u611f\u8c22\u60a8\u5bf9\u6211\u4eec\u6e38\u620f\u7684\u652f\u6301\uff01\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u4eab\u53d7\u66f4\u591a\u7cbe\u5f69\u5185\u5bb9\u3002";
        }
        this.animation = new AnimationPlayer();
        this.animation.data = ImageLoader.loadAnimation("/ui/smssend.av", null, null, null, null, null, -1, this.animation.mirrored, false, 0);
        // A failed animation load leaves animation null, which paint checks before drawing the
        // send animation.
        if (this.animation.data == null) {
            this.animation = null;
        }
    }

    // True when no lottery date is stored or the stored date lies before today.
    private boolean isNewDay() {
        // With network features disabled, the day is never treated as new, so the lottery offer is
        // skipped.
        if (!this.enabled) {
            return false;
        }
        // Reads only the first record of the lotteryDate store; a missing store throws
        // RecordStoreNotFoundException, leaving record null and making the method return true.
        RecordStore recordStore = null;
        byte[] record = null;
        try {
            RecordEnumeration recordEnumeration;
            recordStore = RecordStore.openRecordStore("lotteryDate", false);
            if (recordStore != null && (recordEnumeration = recordStore.enumerateRecords(null, null, false)).hasNextElement()) {
                record = recordStore.getRecord(recordEnumeration.nextRecordId());
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (RecordStoreFullException recordStoreFullException) {
            recordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
        }
        catch (RecordStoreException recordStoreException) {
        }
        // Record layout written by saveLotteryDate: a short year, a 1-based month byte and a day
        // byte.
        if (record != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                short year = dataInputStream.readShort();
                byte month = dataInputStream.readByte();
                byte day = dataInputStream.readByte();
                // Calendar fields 1, 2 and 5 are YEAR, MONTH (0-based, hence month - 1) and
                // DAY_OF_MONTH; 10, 12, 13 and 14 zero HOUR, MINUTE, SECOND and MILLISECOND on
                // both calendars, so only the date differs.
                Calendar calendar = Calendar.getInstance();
                calendar.set(1, year);
                calendar.set(2, month - 1);
                calendar.set(5, day);
                calendar.set(10, 0);
                calendar.set(12, 0);
                calendar.set(13, 0);
                calendar.set(14, 0);
                Calendar calendar2 = Calendar.getInstance();
                calendar2.set(10, 0);
                calendar2.set(12, 0);
                calendar2.set(13, 0);
                calendar2.set(14, 0);
                // If the stored date is today, now is not after it, so the method returns false.
                // If the stored date is yesterday, the method returns true. A read failure also
                // falls through to true.
                if (!calendar2.after(calendar)) {
                    return false;
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Called by SmsSender with the outcome of one send. Result 0 advances the message sequence, 2
     * leads to state 10, and any other value leads to state 11.
     */
    public final void onSmsResult(int result, String message) {
        if (result == 0) {
            if (this.sendMode == 1 || this.sendMode == 2) {
                // sentIndex now counts the message just sent.
                ++this.sentIndex;
                // More messages remain: back to the confirm screen with its scroll reset, so the
                // next message text shows from the top.
                if (this.sentIndex < this.messageList.length) {
                    PayScreen.state = 6;
                    this.cursorPos[6] = 0;
                } else {
                    // All messages are sent, so the purchase is complete. The next purchase moves
                    // to the next gate: with three gates, gateCursor goes 0, 1, 2, 0.
                    if (gateCursor < this.gateIndexes.length - 1) {
                        ++gateCursor;
                    } else {
                        gateCursor = 0;
                    }
                    PayScreen.state = 9;
                }
            } else if (this.sendMode == 3) {
                // The free first message has just gone out: FreeSendTask runs after delayMillis,
                // and the state stays 7 until something moves it on. Only once setFreeSend has
                // made freeSend true do later results count paid messages.
                if (!this.freeSend) {
                    new Timer().schedule(new FreeSendTask(this), delayMillis);
                    System.out.println(new StringBuffer().append("\u7b49\u5f85").append(delayMillis).append("\u6beb\u79d2").toString());
                } else {
                    ++this.sentIndex;
                    if (this.sentIndex < this.messageList.length) {
                        PayScreen.state = 6;
                        this.cursorPos[6] = 0;
                    } else {
                        if (gateCursor < this.gateIndexes.length - 1) {
                            ++gateCursor;
                        } else {
                            gateCursor = 0;
                        }
                        PayScreen.state = 9;
                    }
                }
            } else if (this.sendMode == 4) {
                // Same wait as in mode 3, but freeSent is reset after each paid message, so every
                // paid message waits for its own free one.
                if (!this.freeSent) {
                    new Timer().schedule(new FreeSentTask(this), delayMillis);
                    System.out.println(new StringBuffer().append("\u7b49\u5f85").append(delayMillis).append("\u6beb\u79d2").toString());
                } else {
                    ++this.sentIndex;
                    if (this.sentIndex < this.messageList.length) {
                        PayScreen.state = 6;
                        this.cursorPos[6] = 0;
                        // Clearing freeSent makes the next confirm in state 6 send the free first
                        // command again.
                        this.freeSent = false;
                    } else {
                        if (gateCursor < this.gateIndexes.length - 1) {
                            ++gateCursor;
                        } else {
                            gateCursor = 0;
                        }
                        PayScreen.state = 9;
                    }
                }
            }
        } else if (result == 2) {
            // Result 2 shows the permission failure screen; both failure screens return to state 6
            // on BACK, so the same message can be retried.
            PayScreen.state = 10;
        } else {
            PayScreen.state = 11;
        }
    }

    /**
     * Returns false only when reading or matching throws, which makes startPurchase show state 12.
     * A null or unmatched SMS centre number still returns true, with a fixed label.
     */
    private boolean detectProvince() {
        try {
            int row;
            // Standard Wireless Messaging API property holding the SMS centre number; it may be
            // null on devices that do not expose it.
            this.smscNumber = System.getProperty("wireless.messaging.sms.smsc");
            System.out.println(new StringBuffer().append("\u83b7\u53d6\u77ed\u4fe1\u4e2d\u5fc3\u53f7\u7801").append(this.smscNumber).toString());
            if (this.smscNumber != null) {
                row = 0;
                while (row < operatorTable.length) {
                    for (int i = 1; i < operatorTable[row].length; ++i) {
                        // indexOf matches a fragment anywhere in the number, not just as a prefix.
                        if (this.smscNumber.indexOf(operatorTable[row][i]) == -1) continue;
                        this.province = operatorTable[row][0];
                        break;
                    }
                    // The outer search stops as soon as province is non-null, so the first
                    // matching row wins.
                    if (this.province != null) break;
                    ++row;
                }
            } else {
                this.province = "\u7535\u4fe1";
            }
            // When no row matches, a separate fallback label is stored, so province is never null
            // after this point.
            if (this.province == null) {
                this.province = "\u672a\u77e5";
            }
            System.out.println(new StringBuffer().append("\u5224\u65ad\u624b\u673a\u6240\u5728\u5730\uff1a").append(this.province).toString());
            return true;
        }
        catch (Exception exception) {
            System.out.println("\u6ca1\u6709\u63d2SIM\u5361\u6216\u624b\u673a\u4e3a\u79bb\u7ebf\u72b6\u6001");
        }
        return false;
    }

    // True only when the stored lottery date is today.
    private static boolean isLotteryToday() {
        // Same read as isNewDay, but a missing store or record yields false here.
        RecordStore recordStore = null;
        byte[] record = null;
        try {
            RecordEnumeration recordEnumeration;
            recordStore = RecordStore.openRecordStore("lotteryDate", false);
            if (recordStore != null && (recordEnumeration = recordStore.enumerateRecords(null, null, false)).hasNextElement()) {
                record = recordStore.getRecord(recordEnumeration.nextRecordId());
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (RecordStoreFullException recordStoreFullException) {
            recordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
        }
        catch (RecordStoreException recordStoreException) {
        }
        if (record != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                short year = dataInputStream.readShort();
                byte month = dataInputStream.readByte();
                byte day = dataInputStream.readByte();
                Calendar calendar = Calendar.getInstance();
                calendar.set(1, year);
                calendar.set(2, month - 1);
                calendar.set(5, day);
                calendar.set(10, 0);
                calendar.set(12, 0);
                calendar.set(13, 0);
                calendar.set(14, 0);
                Calendar calendar2 = Calendar.getInstance();
                calendar2.set(10, 0);
                calendar2.set(12, 0);
                calendar2.set(13, 0);
                calendar2.set(14, 0);
                // equals compares the whole calendar state; with both times zeroed it holds only
                // when the stored date is today.
                if (!calendar2.equals(calendar)) {
                    return false;
                }
                return true;
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Resolves the gate for the current province and gateCursor, then fills the per-message arrays
     * for that gate's send mode. Callers ignore the return value and test numberList instead.
     */
    private boolean loadGateCommands(int price) {
        // Cleared first so that any early exit leaves numberList null, which handleKey treats as
        // the failure state 11.
        this.commandList = null;
        this.numberList = null;
        this.messageList = null;
        // Configuration source order: the cached static, then the gateinfoex record store, then
        // the bundled /ui/gate.bin text.
        if (gateConfig == null) {
            String resource;
            RecordStore recordStore = null;
            byte[] record = null;
            try {
                RecordEnumeration recordEnumeration;
                recordStore = RecordStore.openRecordStore(this.gateStoreName, false);
                if (recordStore != null && (recordEnumeration = recordStore.enumerateRecords(null, null, false)).hasNextElement()) {
                    record = recordStore.getRecord(recordEnumeration.nextRecordId());
                }
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreFullException recordStoreFullException) {
                recordStoreFullException.printStackTrace();
            }
            catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            }
            catch (RecordStoreException recordStoreException) {
            }
            if (record != null) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try {
                    gateConfig = dataInputStream.readUTF();
                    System.out.println("\u4ecerms\u83b7\u5f97\u901a\u9053");
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
            if (gateConfig == null && (resource = DrawUtil.readText("/ui/gate.bin")) != null) {
                gateConfig = resource;
            }
        }
        // small amounts are scaled up by 100
        if (price < 100) {
            // For example, a price of 5 becomes 500, while 150 stays 150; gate prices are compared
            // against this scaled value.
            price *= 100;
        }
        if (gateConfig != null) {
            int[] areaGates;
            String areaBlock;
            // An area section is used only if it has an entry for the detected province; otherwise
            // the general gate key lists the gates.
            if ((areaBlock = DrawUtil.extractSection(gateConfig, "area:", "areaEnd")) != null) {
                if ((areaGates = DrawUtil.getIntArray(areaBlock, this.province)) != null) {
                    this.gateIndexes = areaGates;
                } else {
                    this.gateIndexes = DrawUtil.getIntArray(gateConfig, "gate");
                }
            } else {
                this.gateIndexes = DrawUtil.getIntArray(gateConfig, "gate");
            }
            if (this.gateIndexes == null) {
                this.gateIndexes = new int[]{1};
            }
            // Guards against a shorter gate list than the one the static cursor last advanced
            // through.
            if (gateCursor > this.gateIndexes.length - 1) {
                gateCursor = 0;
            }
            // For gate number 2 the section searched runs from "gate2:" to "gate2End".
            String startTag = new StringBuffer().append("gate").append(this.gateIndexes[gateCursor]).append(":").toString();
            String endTag = new StringBuffer().append("gate").append(this.gateIndexes[gateCursor]).append("End").toString();
            String gateBlock = DrawUtil.extractSection(gateConfig, startTag, endTag);
            this.sendMode = (byte)DrawUtil.getInt(gateBlock, "mode");
            if (this.sendMode == 0) {
                this.sendMode = 1;
            }
            if (this.sendMode == 1) {
                String command = DrawUtil.readString(gateBlock, "cmd");
                String number = DrawUtil.readString(gateBlock, "number");
                String message = DrawUtil.readString(gateBlock, "msg");
                String priceValue = DrawUtil.readString(gateBlock, "price");
                // Example: scaled price 500 with unit price 100 gives 5 identical messages; a unit
                // above the price gives 0, which is raised to 1.
                int unit = DrawUtil.parseInt(priceValue);
                int count = price / unit;
                if (count <= 0) {
                    count = 1;
                }
                this.commandList = new String[count];
                this.numberList = new String[count];
                this.messageList = new String[count];
                for (int i = 0; i < this.commandList.length; ++i) {
                    this.commandList[i] = command;
                    this.numberList[i] = number;
                    this.messageList[i] = message;
                }
                return true;
            }
            if (this.sendMode == 2) {
                // Same as mode 1, but the commands go to commandArray, which is sent without the
                // suffix.
                String command = DrawUtil.readString(gateBlock, "cmd");
                String number = DrawUtil.readString(gateBlock, "number");
                String message = DrawUtil.readString(gateBlock, "msg");
                String priceValue = DrawUtil.readString(gateBlock, "price");
                int unit = DrawUtil.parseInt(priceValue);
                int count = price / unit;
                if (count <= 0) {
                    count = 1;
                }
                this.commandArray = new String[count];
                this.numberList = new String[count];
                this.messageList = new String[count];
                for (int i = 0; i < this.commandArray.length; ++i) {
                    this.commandArray[i] = command;
                    this.numberList[i] = number;
                    this.messageList[i] = message;
                }
                return true;
            }
            if (this.sendMode == 3 || this.sendMode == 4) {
                // Mode 3 and 4 keys are lists indexed in parallel; the chosen index selects one
                // free first command and one paid command, with its number, message and price.
                String[] firstCommands = DrawUtil.getStringArray(gateBlock, "firstcmd");
                String[] firstNumbers = DrawUtil.getStringArray(gateBlock, "firstnumber");
                String[] firstMessages = DrawUtil.getStringArray(gateBlock, "firstmsg");
                int delay = DrawUtil.getInt(gateBlock, "delay");
                if (delay > 0) {
                    delayMillis = delay;
                }
                String[] commands = DrawUtil.getStringArray(gateBlock, "cmd");
                String[] numbers = DrawUtil.getStringArray(gateBlock, "number");
                String[] messages = DrawUtil.getStringArray(gateBlock, "msg");
                int[] prices = DrawUtil.getIntArray(gateBlock, "price");
                // pick the largest unit price that divides the amount evenly
                int index = 0;
                // With prices [100, 200, 300] and a scaled price of 600, the search from the end
                // stops at 300, giving 2 messages; for 500, neither 300 nor 200 divides it, so 100
                // is chosen, giving 5 messages. If nothing matches, index 0 is used.
                for (int i = prices.length - 1; i >= 0; --i) {
                    if (prices[i] > price || price % prices[i] != 0) continue;
                    index = i;
                    break;
                }
                this.firstCommand = firstCommands[index];
                this.firstNumber = firstNumbers[index];
                this.firstMessage = firstMessages[index];
                this.unitPrice = prices[index];
                int count = price / prices[index];
                if (count <= 0) {
                    count = 1;
                }
                this.commandList = new String[count];
                this.numberList = new String[count];
                this.messageList = new String[count];
                for (int i = 0; i < this.commandList.length; ++i) {
                    this.commandList[i] = commands[index];
                    this.numberList[i] = numbers[index];
                    this.messageList[i] = messages[index];
                }
                return true;
            }
            // An unrecognised mode still returns true but leaves the arrays null, so the confirm
            // key leads to state 11.
            return true;
        }
        System.out.println("\u83b7\u53d6\u5931\u8d25");
        return false;
    }

    /**
     * Returns the saved message count for a command, or 0 when the command was never stored.
     */
    private int getStoredValue(String key) {
        for (int i = 0; this.storedKeys != null && i < this.storedKeys.length; ++i) {
            if (!this.storedKeys[i].equals(key)) continue;
            return this.storedValues[i];
        }
        return 0;
    }

    /**
     * Dispatches a key by the current state. Key 1 moves the scroll offset up and key 6 moves it
     * down, and only while wrapped lines remain below the visible window.
     */
    public final void handleKey(int key) {
        // Any key hides the prompt asking the user to scroll to the end before confirming.
        this.showPrompt = false;
        // Free gift screen: SELECT jumps straight to the success screen without sending anything,
        // and the counters are updated there.
        if (PayScreen.state == 13) {
            if (key == KeyCodes.SELECT) {
                PayScreen.state = 9;
            } else if (key == KeyCodes.BACK) {
                this.listener.onSmsResult(1, "\u7528\u6237\u9000\u51fa\u4ed8\u8d39");
                PayScreen.state = 0;
            } else if (key == 1) {
                if (this.cursorPos[PayScreen.state] > 0) {
                    --this.cursorPos[PayScreen.state];
                }
            } else if (key == 6 && this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                ++this.cursorPos[PayScreen.state];
            }
        } else if (PayScreen.state == 12) {
            if (key == KeyCodes.BACK) {
                this.listener.onSmsResult(1, "\u65e0SIM\u5361");
                PayScreen.state = 0;
            }
        } else if (PayScreen.state == 1) {
            // The user accepts the daily lottery: a LotteryListener is created and sends the
            // request, and state 3 waits for its answer.
            if (key == KeyCodes.SELECT) {
                PayScreen.state = 3;
                this.lotterySender = new LotteryListener(this);
                this.lotterySender.sendPayRequest(this.gameId, this.channelId, this.amount);
            } else if (key == KeyCodes.BACK) {
                // The user declines the lottery: the gates are loaded, the purchase resumes at the
                // saved message count, and the free gift screen is chosen when the bought count
                // has reached the buy target while gifts remain.
                this.loadGateCommands(this.amount);
                this.sentIndex = (byte)this.getStoredValue(this.currentCommand);
                this.loadHandselRecord();
                if (this.buyCount > 0 && this.giftCount > 0 && this.boughtCount >= this.buyCount && this.giftedCount < this.giftCount) {
                    PayScreen.state = 13;
                } else {
                    PayScreen.state = 6;
                }
            }
            if (key == 1) {
                if (this.cursorPos[PayScreen.state] > 0) {
                    --this.cursorPos[PayScreen.state];
                }
            } else if (key == 6 && this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                ++this.cursorPos[PayScreen.state];
            }
        } else if (PayScreen.state == 2) {
            if (key == KeyCodes.SELECT) {
                // Moves from the extra message screen to the confirm screen, loading gates and the
                // saved progress.
                this.loadGateCommands(this.amount);
                this.sentIndex = (byte)this.getStoredValue(this.currentCommand);
                PayScreen.state = 6;
            }
            if (key == 1) {
                if (this.cursorPos[PayScreen.state] > 0) {
                    --this.cursorPos[PayScreen.state];
                }
            } else if (key == 6 && this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                ++this.cursorPos[PayScreen.state];
            }
        } else if (PayScreen.state == 3) {
            // BACK while waiting for the lottery answer opens the pending screen; its BACK returns
            // here to keep waiting.
            if (key == KeyCodes.BACK) {
                PayScreen.state = 4;
            }
        } else if (PayScreen.state == 4) {
            if (key == KeyCodes.BACK) {
                this.cursorPos[PayScreen.state] = 0;
                PayScreen.state = 3;
            } else if (key == KeyCodes.SELECT) {
                // SELECT gives up on the lottery and proceeds to payment; a missing gate leads to
                // the SMS failure screen.
                this.loadGateCommands(this.amount);
                this.sentIndex = (byte)this.getStoredValue(this.currentCommand);
                if (this.numberList != null) {
                    this.loadHandselRecord();
                    if (this.buyCount > 0 && this.giftCount > 0 && this.boughtCount == this.buyCount && this.giftedCount < this.giftCount) {
                        PayScreen.state = 13;
                    } else {
                        PayScreen.state = 6;
                    }
                } else {
                    PayScreen.state = 11;
                }
            } else if (key == 1) {
                if (this.cursorPos[PayScreen.state] > 0) {
                    --this.cursorPos[PayScreen.state];
                }
            } else if (key == 6 && this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                ++this.cursorPos[PayScreen.state];
            }
        } else if (PayScreen.state == 5) {
            // SELECT skips the failed lottery and proceeds to payment. BACK retries the request
            // with the LotteryListener created in state 1 and counts the retry.
            if (key == KeyCodes.SELECT) {
                this.loadGateCommands(this.amount);
                this.sentIndex = (byte)this.getStoredValue(this.currentCommand);
                if (this.numberList != null) {
                    this.loadHandselRecord();
                    if (this.buyCount > 0 && this.giftCount > 0 && this.boughtCount == this.buyCount && this.giftedCount < this.giftCount) {
                        PayScreen.state = 13;
                    } else {
                        PayScreen.state = 6;
                    }
                } else {
                    PayScreen.state = 11;
                }
            } else if (key == KeyCodes.BACK) {
                this.cursorPos[PayScreen.state] = 0;
                PayScreen.state = 3;
                ++this.failCount;
                this.lotterySender.sendPayRequest(this.gameId, this.channelId, this.amount);
            } else if (key == 1) {
                if (this.cursorPos[PayScreen.state] > 0) {
                    --this.cursorPos[PayScreen.state];
                }
            } else if (key == 6 && this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                ++this.cursorPos[PayScreen.state];
            }
        } else if (PayScreen.state == 6) {
            if (key == KeyCodes.SELECT) {
                // Sending is refused until the text is scrolled to its end; the prompt is shown
                // instead.
                if (this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                    this.showPrompt = true;
                } else if (this.numberList == null) {
                    // No usable gate was found: the SMS failure screen, as in states 4 and 5.
                    PayScreen.state = 11;
                } else {
                    // The state becomes 7 before sending, so paint shows progress while SmsSender
                    // works; SmsSender reports back through onSmsResult on this object.
                    PayScreen.state = 7;
                    if (this.sendMode == 1) {
                        // Mode 1 sends the command for the current message with the purchase
                        // suffix appended.
                        SmsSender.send(new StringBuffer().append(this.commandList[this.sentIndex]).append(this.commandSuffix).toString(), this.numberList[this.sentIndex], this);
                    } else if (this.sendMode == 2) {
                        SmsSender.send(this.commandArray[this.sentIndex], this.numberList[this.sentIndex], this);
                    } else if (this.sendMode == 3) {
                        // Mode 3 sends the first command once, then the plain paid commands after
                        // freeSend turns true.
                        if (!this.freeSend) {
                            SmsSender.send(new StringBuffer().append(this.firstCommand).append(this.commandSuffix).toString(), this.firstNumber, this);
                        } else {
                            SmsSender.send(this.commandList[this.sentIndex], this.numberList[this.sentIndex], this);
                        }
                    } else if (this.sendMode == 4) {
                        // Mode 4 alternates the first command with each paid command; both carry
                        // the suffix.
                        if (!this.freeSent) {
                            SmsSender.send(new StringBuffer().append(this.firstCommand).append(this.commandSuffix).toString(), this.firstNumber, this);
                        } else {
                            SmsSender.send(new StringBuffer().append(this.commandList[this.sentIndex]).append(this.commandSuffix).toString(), this.numberList[this.sentIndex], this);
                        }
                    }
                }
            } else if (key == KeyCodes.BACK) {
                PayScreen.state = 8;
            } else if (key == 1) {
                if (this.cursorPos[PayScreen.state] > 0) {
                    --this.cursorPos[PayScreen.state];
                }
            } else if (key == 6 && this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                ++this.cursorPos[PayScreen.state];
            }
        } else if (PayScreen.state == 8) {
            // Quitting midway saves the sent count, so the next purchase with this command resumes
            // at the next message; a count of 0 is not saved.
            if (key == KeyCodes.SELECT) {
                if (this.sentIndex > 0) {
                    this.saveSendRecord(this.currentCommand, this.sentIndex);
                }
                this.listener.onSmsResult(1, "\u7528\u6237\u9000\u51fa\u4ed8\u8d39");
                PayScreen.state = 0;
            } else if (key == KeyCodes.BACK) {
                PayScreen.state = 6;
            } else if (key == 1) {
                if (this.cursorPos[PayScreen.state] > 0) {
                    --this.cursorPos[PayScreen.state];
                }
            } else if (key == 6 && this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                ++this.cursorPos[PayScreen.state];
            }
        } else if (PayScreen.state == 9) {
            if (key == KeyCodes.BACK) {
                // Saving 0 resets the progress for this command, so the next purchase starts from
                // the first message.
                this.saveSendRecord(this.currentCommand, 0);
                // Buy-3-get-1 trace: three purchases raise boughtCount from 0 to 3. The next free
                // purchase raises giftedCount to 1, which reaches the gift count, so both counters
                // reset to 0 and the cycle starts again.
                if (this.buyCount > 0 && this.giftCount > 0) {
                    if (this.boughtCount < this.buyCount) {
                        ++this.boughtCount;
                    } else if (this.boughtCount >= this.buyCount) {
                        if (this.giftedCount < this.giftCount) {
                            ++this.giftedCount;
                        }
                        if (this.giftedCount >= this.giftCount) {
                            this.boughtCount = 0;
                            this.giftedCount = 0;
                        }
                    }
                    this.saveHandselRecord();
                }
                this.listener.onSmsResult(0, "");
                PayScreen.state = 0;
            } else if (key == 1) {
                if (this.cursorPos[PayScreen.state] > 0) {
                    --this.cursorPos[PayScreen.state];
                }
            } else if (key == 6 && this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                ++this.cursorPos[PayScreen.state];
            }
        } else if (PayScreen.state == 10 || PayScreen.state == 11) {
            if (key == KeyCodes.BACK) {
                // Both failure screens return to the confirm screen with sentIndex unchanged, so
                // the same message can be sent again.
                PayScreen.state = 6;
            } else if (key == 1) {
                if (this.cursorPos[PayScreen.state] > 0) {
                    --this.cursorPos[PayScreen.state];
                }
            } else if (key == 6 && this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                ++this.cursorPos[PayScreen.state];
            }
        }
    }

    /**
     * Draws the top and bottom bars, then the body for the current state. Soft-key labels sit in
     * the bottom bar, with left and right swapped when swapKeys is set.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(DrawUtil.font);
        graphics.setClip(0, 0, PayScreen.screenWidth, PayScreen.screenHeight);
        // Fills the whole screen with a dark background before the bars are drawn over it.
        graphics.setColor(4077616);
        graphics.fillRect(0, 0, PayScreen.screenWidth, PayScreen.screenHeight);
        if (this.backImage != null) {
            // Tiles the top bar image across the width, anchored TOP|LEFT (20).
            for (int i = 0; i < PayScreen.screenWidth; i += this.backImage.getWidth()) {
                graphics.drawImage(this.backImage, i, 0, 20);
            }
        } else {
            graphics.setColor(15723495);
            graphics.fillRect(0, 0, PayScreen.screenWidth, 29);
        }
        if (this.logoImage != null) {
            graphics.drawImage(this.logoImage, 4, 0, 20);
        } else {
            DrawUtil.drawText(graphics, "\u652f\u4ed8\u4fe1\u606f", PayScreen.screenWidth / 2, (29 - DrawUtil.fontHeight) / 2, 14698514, 16777215, 17);
        }
        // The url image is drawn right-aligned (anchor 24, TOP|RIGHT) only on screens wider than
        // 128 pixels.
        if (PayScreen.screenWidth > 128 && this.urlImage != null) {
            graphics.drawImage(this.urlImage, PayScreen.screenWidth - 4, 0, 24);
        }
        if (this.bottomImage != null) {
            // Tiles the bottom image upward from the bottom edge (anchor 36, BOTTOM|LEFT).
            for (int i = 0; i < PayScreen.screenWidth; i += this.bottomImage.getWidth()) {
                graphics.drawImage(this.bottomImage, i, PayScreen.screenHeight, 36);
            }
        } else {
            graphics.setColor(15723495);
            graphics.fillRect(0, PayScreen.screenHeight - 29, PayScreen.screenWidth, 29);
        }
        if (PayScreen.state == 13) {
            this.drawWrappedText(graphics, new StringBuffer().append("\u60a8\u53c2\u52a0\u4e86\u4eca\u5929\u4e70").append(this.buyCount).append("\u9001").append(this.giftCount).append("\u7684\u4f18\u60e0\u6d3b\u52a8\uff0c\u4e4b\u524d\u5df2\u8d2d\u4e70\u4e86").append(this.boughtCount).append("\u6761\u8ba1\u8d39\u70b9\uff0c\u56e0\u6b64\u672c\u6761\u8ba1\u8d39\u70b9\u514d\u8d39\uff0c\u6309\u7ee7\u7eed\u76f4\u63a5\u514d\u8d39\u83b7\u5f97\u3002").toString(), true);
            graphics.setColor(0);
            if (!this.swapKeys) {
                // Labels are bottom-anchored at screenHeight - (29 - fontHeight) / 2; with
                // fontHeight 16 that is 320 - 6 = 314, which centres them in the 29-pixel bar.
                graphics.drawString("\u7ee7\u7eed", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
                graphics.drawString("\u8fd4\u56de", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                graphics.drawString("\u8fd4\u56de", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
                graphics.drawString("\u7ee7\u7eed", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            }
        } else if (PayScreen.state == 12) {
            this.drawWrappedText(graphics, "\u624b\u673a\u6ca1\u63d2SIM\u5361\u6216\u65e0\u4fe1\u53f7\uff0c\u65e0\u6cd5\u7ee7\u7eed\u8d2d\u4e70\u3002", false);
            graphics.setColor(0);
            if (!this.swapKeys) {
                graphics.drawString("\u8fd4\u56de", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                graphics.drawString("\u8fd4\u56de", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
            }
        } else if (PayScreen.state == 1) {
            this.drawWrappedText(graphics, "\u5c0a\u656c\u7684\u73a9\u5bb6\uff01\u60a8\u6709\u6bcf\u5929\u4e00\u6b21\u7684\u8054\u7f51\u4f18\u60e0\u6d3b\u52a8(\u4f7f\u7528\u7f51\u7edc\u6d41\u91cf\u4e0d\u52301K)\uff0c\u53ef\u83b7\u5f97\u5f53\u5929\u7684\u8d2d\u4e70\u4f18\u60e0\u5956\u52b1(\u770125%\u7684\u8d39\u7528)\uff0c\u8282\u5047\u65e5\u6216\u65b0\u6e38\u620f\u4e0a\u5e02\u65f6\u4f1a\u6709\u66f4\u5927\u4f18\u60e0(\u770133%\u7684\u8d39\u7528)\uff0c\u5207\u52ff\u9519\u8fc7\uff01", true);
            graphics.setColor(0);
            if (!this.swapKeys) {
                graphics.drawString("\u53c2\u52a0", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
                graphics.drawString("\u5f03\u6743", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                graphics.drawString("\u5f03\u6743", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
                graphics.drawString("\u53c2\u52a0", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            }
        } else if (PayScreen.state == 2) {
            this.drawWrappedText(graphics, this.extraMessage, true);
            graphics.setColor(0);
            if (!this.swapKeys) {
                graphics.drawString("\u7ee7\u7eed", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
            } else {
                graphics.drawString("\u7ee7\u7eed", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            }
        } else if (PayScreen.state == 3) {
            this.drawWrappedText(graphics, "\u6b63\u5728\u83b7\u53d6\u4f18\u60e0\u6d3b\u52a8\u4e2d\uff0c\u8bf7\u7a0d\u7b49...", false);
            graphics.setColor(0);
            if (!this.swapKeys) {
                graphics.drawString("\u8fd4\u56de", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                graphics.drawString("\u8fd4\u56de", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
            }
        } else if (PayScreen.state == 4) {
            this.drawWrappedText(graphics, this.pendingText, true);
            graphics.setColor(0);
            if (!this.swapKeys) {
                graphics.drawString("\u4e0b\u4e00\u6b65", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
                graphics.drawString("\u8fd4\u56de", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                graphics.drawString("\u4e0b\u4e00\u6b65", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
                graphics.drawString("\u8fd4\u56de", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
            }
        } else if (PayScreen.state == 5) {
            if (this.failCount > 0) {
                this.drawWrappedText(graphics, this.retryFailText, true);
            } else {
                this.drawWrappedText(graphics, this.failText, true);
            }
            graphics.setColor(0);
            if (!this.swapKeys) {
                graphics.drawString("\u4e0b\u4e00\u6b65", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
                graphics.drawString("\u91cd\u8bd5", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                graphics.drawString("\u4e0b\u4e00\u6b65", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
                graphics.drawString("\u91cd\u8bd5", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
            }
        } else if (PayScreen.state == 6) {
            // Builds the confirm text from the price text, the message count, any promotion note
            // and the text of the message about to be sent.
            if (this.messageList != null) {
                String text = null;
                if (this.sendMode == 1 || this.sendMode == 2) {
                    // Before the first message, the total count and, when a promotion is running,
                    // how many more purchases earn the gift are shown.
                    if (this.sentIndex == 0) {
                        text = new StringBuffer().append(this.priceText).append("(\u4e0d\u542b\u901a\u4fe1\u8d39)").append("\n \n").append("\u9700\u8981\u53d1\u9001").append(this.messageList.length).append("\u6761\u77ed\u4fe1\u3002\u8bf7\u70b9\u51fb\u786e\u8ba4\u7b2c1\u6761\u3002\n").append(this.buyCount > 0 && this.giftCount > 0 ? new StringBuffer().append("\u60a8\u53c2\u52a0\u4e86\u4eca\u5929\u4e70").append(this.buyCount).append("\u9001").append(this.giftCount).append("\u7684\u4f18\u60e0\u6d3b\u52a8\uff0c\u518d\u8d2d\u4e70").append(this.buyCount - this.boughtCount).append("\u6761\u8ba1\u8d39\u70b9\u5373\u53ef\u83b7\u5f97\u514d\u8d39\u7684").append(this.giftCount).append("\u6761\u8ba1\u8d39\u70b9\u3002\n").toString() : "").append(this.messageList[0]).toString();
                    } else if (this.messageList.length - this.sentIndex <= 0) {
                        // Once every message is sent, paint itself switches to the success screen.
                        PayScreen.state = 9;
                        text = new StringBuffer().append(this.priceText).append("(\u4e0d\u542b\u901a\u4fe1\u8d39)").append("\n \n").append("\u60a8\u5df2\u53d1\u9001").append(this.sentIndex).append("\u6761,\u4ed8\u8d39\u6210\u529f").toString();
                    } else {
                        text = new StringBuffer().append(this.priceText).append("(\u4e0d\u542b\u901a\u4fe1\u8d39)").append("\n \n").append("\u60a8\u5df2\u53d1\u9001").append(this.sentIndex).append("\u6761,\u8fd8\u9700\u53d1\u9001").append(this.messageList.length - this.sentIndex).append("\u6761,\u8bf7\u70b9\u51fb\u786e\u8ba4\u7b2c").append(this.sentIndex + 1).append("\u6761\u3002\n").append(this.sentIndex < this.messageList.length ? this.messageList[this.sentIndex] : this.messageList[this.messageList.length - 1]).toString();
                    }
                } else if (this.sendMode == 3) {
                    if (!this.freeSend) {
                        text = new StringBuffer().append(this.priceText).append("(\u4e0d\u542b\u901a\u4fe1\u8d39)").append("\n \n").append(this.firstMessage).append("\n").append(this.buyCount > 0 && this.giftCount > 0 ? new StringBuffer().append("\u60a8\u53c2\u52a0\u4e86\u4eca\u5929\u4e70").append(this.buyCount).append("\u9001").append(this.giftCount).append("\u7684\u4f18\u60e0\u6d3b\u52a8\uff0c\u518d\u8d2d\u4e70").append(this.buyCount - this.boughtCount).append("\u6761\u8ba1\u8d39\u70b9\u5373\u53ef\u83b7\u5f97\u514d\u8d39\u7684").append(this.giftCount).append("\u6761\u8ba1\u8d39\u70b9\u3002\n").toString() : "").toString();
                    } else if (this.sentIndex == 0) {
                        text = new StringBuffer().append("\u514d\u8d39\u7684\u7533\u8bf7\u8d2d\u4e70\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u73b0\u5728\u9700\u8981\u53d1\u9001").append(this.messageList.length).append("\u6761\u4ed8\u8d39\u77ed\u4fe1\u3002\u8bf7\u70b9\u51fb\u786e\u8ba4\u53d1\u9001\u7b2c1\u6761\u3002\n").append(this.messageList[this.sentIndex]).toString();
                    } else if (this.messageList.length - this.sentIndex <= 0) {
                        PayScreen.state = 9;
                        text = new StringBuffer().append("\u60a8\u5df2\u6210\u529f\u53d1\u9001").append(this.sentIndex).append("\u6761\u4ed8\u8d39\u77ed\u4fe1,\u4ed8\u8d39\u6210\u529f").toString();
                    } else {
                        text = new StringBuffer().append("\u60a8\u5df2\u6210\u529f\u53d1\u9001").append(this.sentIndex).append("\u6761,\u8fd8\u9700\u53d1\u9001").append(this.messageList.length - this.sentIndex).append("\u6761,\u8bf7\u70b9\u51fb\u786e\u8ba4\u7b2c").append(this.sentIndex + 1).append("\u6761\u3002\n").append(this.messageList[this.sentIndex]).toString();
                    }
                } else if (this.sendMode == 4) {
                    if (!this.freeSent) {
                        // In mode 4, later free steps show amounts in whole units. With unitPrice
                        // 200, sentIndex 1 and 3 messages: paid 200 * 1 / 100 = 2, still due 2 *
                        // 200 / 100 = 4.
                        text = this.sentIndex == 0 ? new StringBuffer().append(this.priceText).append("(\u4e0d\u542b\u901a\u4fe1\u8d39)").append("\n \n").append(this.firstMessage).append("\n").append(this.buyCount > 0 && this.giftCount > 0 ? new StringBuffer().append("\u60a8\u53c2\u52a0\u4e86\u4eca\u5929\u4e70").append(this.buyCount).append("\u9001").append(this.giftCount).append("\u7684\u4f18\u60e0\u6d3b\u52a8\uff0c\u518d\u8d2d\u4e70").append(this.buyCount - this.boughtCount).append("\u6761\u8ba1\u8d39\u70b9\u5373\u53ef\u83b7\u5f97\u514d\u8d39\u7684").append(this.giftCount).append("\u6761\u8ba1\u8d39\u70b9\u3002\n").toString() : "").toString() : new StringBuffer().append(this.firstMessage).append("\n").append("\u60a8\u5df2\u6210\u529f\u652f\u4ed8").append(this.unitPrice * this.sentIndex / 100).append("\u5143\uff0c\u8fd8\u9700\u652f\u4ed8").append((this.messageList.length - this.sentIndex) * this.unitPrice / 100).append("\u5143\u3002").toString();
                    } else if (this.sentIndex == 0) {
                        text = new StringBuffer().append("\u514d\u8d39\u7684\u7533\u8bf7\u8d2d\u4e70\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u73b0\u5728\u9700\u8981\u53d1\u90011\u6761\u4ed8\u8d39\u77ed\u4fe1\u3002\n").append(this.messageList[this.sentIndex]).toString();
                    } else if (this.messageList.length - this.sentIndex <= 0) {
                        PayScreen.state = 9;
                        text = "\u60a8\u5df2\u6210\u529f\u53d1\u9001\u4ed8\u8d39\u77ed\u4fe1,\u4ed8\u8d39\u6210\u529f";
                    } else {
                        text = new StringBuffer().append("\u514d\u8d39\u7684\u7533\u8bf7\u8d2d\u4e70\u77ed\u4fe1\u53d1\u9001\u6210\u529f\uff0c\u73b0\u5728\u9700\u8981\u53d1\u90011\u6761\u4ed8\u8d39\u77ed\u4fe1\u3002\n").append(this.messageList[this.sentIndex]).toString();
                    }
                }
                this.drawWrappedText(graphics, text, true);
            }
            graphics.setColor(0);
            if (!this.swapKeys) {
                // The confirm label is dimmed while unread lines remain, matching the refusal in
                // handleKey.
                if (this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                    graphics.setColor(this.highlightColor);
                }
                graphics.drawString("\u786e\u5b9a", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
                graphics.setColor(0);
                graphics.drawString("\u8fd4\u56de", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                if (this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                    graphics.setColor(this.highlightColor);
                }
                graphics.drawString("\u786e\u5b9a", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
                graphics.setColor(0);
                graphics.drawString("\u8fd4\u56de", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
            }
            if (this.showPrompt && this.hintLines != null) {
                graphics.setColor(15393756);
                // The prompt box is centred vertically and sized to the wrapped hint lines plus 2
                // pixels of padding on each side.
                graphics.fillRect(2, (PayScreen.screenHeight - this.hintLines.length * DrawUtil.fontHeight) / 2 - 2, PayScreen.screenWidth - 4, this.hintLines.length * DrawUtil.fontHeight + 4);
                graphics.setColor(0);
                graphics.drawRect(2, (PayScreen.screenHeight - this.hintLines.length * DrawUtil.fontHeight) / 2 - 2, PayScreen.screenWidth - 4, this.hintLines.length * DrawUtil.fontHeight + 4);
                graphics.setColor(0);
                for (int i = 0; i < this.hintLines.length; ++i) {
                    graphics.drawString(this.hintLines[i], 4, (PayScreen.screenHeight - this.hintLines.length * DrawUtil.fontHeight) / 2 - 1 + i * DrawUtil.fontHeight, 0);
                }
            }
        } else if (PayScreen.state == 8) {
            // The quit confirmation explains partial progress when messages were already sent; in
            // modes 3 and 4 it shows amounts, otherwise a count.
            if (this.sentIndex > 0) {
                if (this.sendMode == 3 || this.sendMode == 4) {
                    this.drawWrappedText(graphics, new StringBuffer().append("\u60a8\u5df2\u652f\u4ed8\u4e86").append(this.unitPrice * this.sentIndex / 100).append("\u5143\uff0c\u8fd8\u9700\u652f\u4ed8").append((this.messageList.length - this.sentIndex) * this.unitPrice / 100).append("\u5143\u624d\u80fd\u5b8c\u6210\u6b64\u6b21\u8d2d\u4e70\uff0c\u5982\u679c\u4e2d\u9014\u9000\u51fa\uff0c\u4e0b\u6b21\u53ef\u7ee7\u7eed\u53d1\u9001\u540e\u9762\u672a\u53d1\u9001\u7684\u8d2d\u4e70\u77ed\u4fe1\u3002").toString(), true);
                } else {
                    this.drawWrappedText(graphics, new StringBuffer().append("\u60a8\u5df2\u53d1\u9001\u4e86").append(this.sentIndex).append("\u6761\uff0c\u5982\u679c\u4e2d\u9014\u9000\u51fa\uff0c\u4e0b\u6b21\u53ef\u7ee7\u7eed\u53d1\u9001\u540e\u9762\u672a\u53d1\u9001\u7684\u77ed\u4fe1\u3002").toString(), true);
                }
            } else {
                this.drawWrappedText(graphics, this.unpaidText, true);
            }
            graphics.setColor(0);
            if (!this.swapKeys) {
                graphics.drawString("\u9000\u51fa", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
                graphics.drawString("\u8fd4\u56de", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                graphics.drawString("\u9000\u51fa", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
                graphics.drawString("\u8fd4\u56de", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
            }
        } else if (PayScreen.state == 7) {
            if (this.sendMode == 1 || this.sendMode == 2) {
                this.drawWrappedText(graphics, new StringBuffer().append("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u4e0d\u8981\u9000\u51fa\uff0c\u4ee5\u514d\u91cd\u590d\u6263\u8d39!\u5982\u6709\u6536\u5230\u5916\u90e8\u77ed\u4fe1\uff0c\u4e0d\u9700\u8981\u53bb\u56de\u590d\u3002\n\u6b63\u5728\u53d1\u9001\u7b2c").append(this.sentIndex + 1).append("\u6761\u77ed\u4fe1...").toString(), false);
            } else if (this.sendMode == 3) {
                if (!this.freeSend) {
                    if (this.animation != null) {
                        this.animation.paintAt(graphics, PayScreen.screenWidth / 2, PayScreen.screenHeight / 2);
                        // The send animation advances every third paint, and only while the free
                        // first message is being sent.
                        if (this.frameCounter % 3 == 0) {
                            this.animation.nextFrame(true);
                        }
                    }
                    this.drawWrappedText(graphics, "\u6b63\u5728\u53d1\u9001\u7533\u8bf7\u8d2d\u4e70\u77ed\u4fe1(\u672c\u6761\u514d\u8d39),\u8bf7\u7a0d\u7b49...\n\u5982\u6709\u6536\u5230\u5916\u90e8\u77ed\u4fe1\uff0c\u4e0d\u9700\u8981\u53bb\u56de\u590d\u3002", false);
                } else {
                    this.drawWrappedText(graphics, new StringBuffer().append("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u4e0d\u8981\u9000\u51fa\uff0c\u4ee5\u514d\u91cd\u590d\u6263\u8d39!\u5982\u6709\u6536\u5230\u5916\u90e8\u77ed\u4fe1\uff0c\u4e0d\u9700\u8981\u53bb\u56de\u590d\u3002\n\u6b63\u5728\u53d1\u9001\u7b2c").append(this.sentIndex + 1).append("\u6761\u4ed8\u8d39\u77ed\u4fe1...").toString(), false);
                }
            } else if (this.sendMode == 4) {
                if (!this.freeSent) {
                    if (this.animation != null) {
                        this.animation.paintAt(graphics, PayScreen.screenWidth / 2, PayScreen.screenHeight / 2);
                        if (this.frameCounter % 3 == 0) {
                            this.animation.nextFrame(true);
                        }
                    }
                    this.drawWrappedText(graphics, "\u6b63\u5728\u53d1\u9001\u7533\u8bf7\u8d2d\u4e70\u77ed\u4fe1(\u672c\u6761\u514d\u8d39),\u8bf7\u7a0d\u7b49...\n\u5982\u6709\u6536\u5230\u5916\u90e8\u77ed\u4fe1\uff0c\u4e0d\u9700\u8981\u53bb\u56de\u590d\u3002", false);
                } else {
                    this.drawWrappedText(graphics, new StringBuffer().append("\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u4e0d\u8981\u9000\u51fa\uff0c\u4ee5\u514d\u91cd\u590d\u6263\u8d39!\u5982\u6709\u6536\u5230\u5916\u90e8\u77ed\u4fe1\uff0c\u4e0d\u9700\u8981\u53bb\u56de\u590d\u3002\n\u6b63\u5728\u53d1\u9001\u7b2c").append(this.sentIndex + 1).append("\u6761\u4ed8\u8d39\u77ed\u4fe1...").toString(), false);
                }
            }
        } else if (PayScreen.state == 9) {
            this.drawWrappedText(graphics, this.successText, true);
            graphics.setColor(0);
            if (!this.swapKeys) {
                graphics.drawString("\u8fd4\u56de", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                graphics.drawString("\u8fd4\u56de", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
            }
        } else if (PayScreen.state == 10) {
            this.drawWrappedText(graphics, "\u77ed\u4fe1\u672a\u53d1\u9001\u6210\u529f\uff0c\u8bf7\u68c0\u67e5\u6e38\u620f\u7684\u77ed\u4fe1\u53d1\u9001\u6743\u9650\u662f\u5426\u88ab\u7981\u7528\u3002", true);
            graphics.setColor(0);
            if (!this.swapKeys) {
                graphics.drawString("\u8fd4\u56de", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                graphics.drawString("\u8fd4\u56de", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
            }
        } else if (PayScreen.state == 11) {
            this.drawWrappedText(graphics, "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u624b\u673a\u7684\u77ed\u4fe1\u529f\u80fd\u662f\u5426\u6b63\u786e\u8bbe\u7f6e\uff0c\u8fd4\u56de\u91cd\u8bd5\u3002", true);
            graphics.setColor(0);
            if (!this.swapKeys) {
                graphics.drawString("\u8fd4\u56de", PayScreen.screenWidth - 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 40);
            } else {
                graphics.drawString("\u8fd4\u56de", 4, PayScreen.screenHeight - (29 - DrawUtil.fontHeight) / 2, 36);
            }
        }
        // The counter wraps before it can overflow the short.
        ++this.frameCounter;
        if (this.frameCounter >= Short.MAX_VALUE) {
            this.frameCounter = 0;
        }
    }

    /**
     * Wraps the text at explicit line breaks and at width - 4, keeps the lines for handleKey, and
     * draws at most visibleLines of them from this state's scroll offset.
     */
    private void drawWrappedText(Graphics graphics, String text, boolean showArrows) {
        this.wrappedLines = DrawUtil.wrapText(text, "\n", PayScreen.screenWidth - 4);
        graphics.setColor(this.textColor);
        for (int i = this.cursorPos[PayScreen.state]; this.wrappedLines != null && i < this.wrappedLines.length && i < this.cursorPos[PayScreen.state] + this.visibleLines; ++i) {
            // Rows are placed relative to the scroll offset, so the first visible line always sits
            // at topBarHeight.
            graphics.drawString(this.wrappedLines[i], 2, this.topBarHeight + (i - this.cursorPos[PayScreen.state]) * DrawUtil.fontHeight, 0);
        }
        if (showArrows) {
            // up arrow, dimmed at the top of the text
            int arrowX = PayScreen.screenWidth / 2;
            int arrowY = PayScreen.screenHeight - 19;
            if (this.cursorPos[PayScreen.state] == 0) {
                graphics.setColor(this.highlightColor);
            } else {
                graphics.setColor(0);
            }
            graphics.fillTriangle(arrowX, arrowY, arrowX - 5, arrowY + 5, arrowX + 5, arrowY + 5);
            // down arrow, dimmed when no more lines follow
            arrowX = PayScreen.screenWidth / 2;
            arrowY = PayScreen.screenHeight - 9;
            if (this.wrappedLines != null && this.wrappedLines.length - this.cursorPos[PayScreen.state] > this.visibleLines) {
                graphics.setColor(0);
            } else {
                graphics.setColor(this.highlightColor);
            }
            graphics.fillTriangle(arrowX, arrowY, arrowX + 4, arrowY - 4, arrowX - 4, arrowY - 4);
        }
    }

    // Touching the soft-key areas acts like pressing the matching soft key.
    public final void onPointer(int x, int y) {
        // Each soft-key area is a 64 by 32 box in a bottom corner; the touch point is tested as a
        // 1 by 1 rectangle against it.
        if (DrawUtil.rectsOverlap(0, PayScreen.screenHeight - 32, 64, 32, x, y, 1, 1)) {
            if (this.swapKeys) {
                this.handleKey(KeyCodes.BACK);
            } else {
                this.handleKey(KeyCodes.SELECT);
            }
        } else if (DrawUtil.rectsOverlap(PayScreen.screenWidth - 64, PayScreen.screenHeight - 32, 64, 32, x, y, 1, 1)) {
            if (this.swapKeys) {
                this.handleKey(KeyCodes.SELECT);
            } else {
                this.handleKey(KeyCodes.BACK);
            }
        }
    }

    /**
     * Loads the four promotion counters, zeroing them when the record is missing, unreadable or
     * not from today's lottery, and then saves them back.
     */
    private void loadHandselRecord() {
        RecordStore recordStore = null;
        byte[] record = null;
        try {
            RecordEnumeration recordEnumeration;
            recordStore = RecordStore.openRecordStore("handselRecord", false);
            if (recordStore != null && (recordEnumeration = recordStore.enumerateRecords(null, null, false)).hasNextElement()) {
                record = recordStore.getRecord(recordEnumeration.nextRecordId());
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (RecordStoreFullException recordStoreFullException) {
            recordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
        }
        catch (RecordStoreException recordStoreException) {
        }
        if (record != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                // the promotion counters are only valid on the day of the lottery
                if (PayScreen.isLotteryToday()) {
                    this.buyCount = dataInputStream.readByte();
                    this.giftCount = dataInputStream.readByte();
                    this.boughtCount = dataInputStream.readByte();
                    this.giftedCount = dataInputStream.readByte();
                } else {
                    this.buyCount = 0;
                    this.giftCount = 0;
                    this.boughtCount = 0;
                    this.giftedCount = 0;
                }
            }
            catch (Exception exception) {
                exception.printStackTrace();
                this.buyCount = 0;
                this.giftCount = 0;
                this.boughtCount = 0;
                this.giftedCount = 0;
            }
        } else {
            // No record means no promotion is active.
            this.buyCount = 0;
            this.giftCount = 0;
            this.boughtCount = 0;
            this.giftedCount = 0;
        }
        // Saving even after zeroing replaces stale counters from an earlier day.
        this.saveHandselRecord();
    }

    /**
     * Record layout: a count byte followed by that many pairs of a UTF command key and a
     * sent-count byte.
     */
    private final void loadSendCounts() {
        RecordStore recordStore = null;
        byte[] record = null;
        try {
            RecordEnumeration recordEnumeration;
            recordStore = RecordStore.openRecordStore(this.sendStoreName, false);
            if (recordStore != null && (recordEnumeration = recordStore.enumerateRecords(null, null, false)).hasNextElement()) {
                record = recordStore.getRecord(recordEnumeration.nextRecordId());
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (RecordStoreFullException recordStoreFullException) {
            recordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
        }
        catch (RecordStoreException recordStoreException) {
        }
        if (record != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                int count = dataInputStream.readByte();
                // A count of 0 or less clears both arrays.
                if (count > 0) {
                    for (int i = 0; i < count; ++i) {
                        this.storedKeys = DrawUtil.append(this.storedKeys, dataInputStream.readUTF());
                        this.storedValues = DrawUtil.append(this.storedValues, dataInputStream.readByte());
                    }
                } else {
                    this.storedKeys = null;
                    this.storedValues = null;
                }
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
    }

    /**
     * Writes the four counters as single bytes, in the order loadHandselRecord reads them.
     */
    private void saveHandselRecord() {
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream = null;
        RecordStore recordStore = null;
        byte[] byArray = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.buyCount);
            dataOutputStream.writeByte(this.giftCount);
            dataOutputStream.writeByte(this.boughtCount);
            dataOutputStream.writeByte(this.giftedCount);
            byArray = byteArrayOutputStream.toByteArray();
            // Opening with create ensures the store exists before it is deleted; the fresh store
            // then holds exactly one record.
            recordStore = RecordStore.openRecordStore("handselRecord", true);
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("handselRecord");
            recordStore = RecordStore.openRecordStore("handselRecord", true);
        }
        catch (RecordStoreFullException recordStoreFullException) {
            recordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
        }
        catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        try {
            // Any failure here, including a store or buffer left null by a failed step above, is
            // caught and printed.
            recordStore.addRecord(byArray, 0, byArray.length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Sets the count for every entry matching the key, or appends a new pair, then rewrites the
     * whole sendtimes store in the format loadSendCounts reads.
     */
    private void saveSendRecord(String key, int count) {
        int found = 0;
        for (int i = 0; this.storedKeys != null && i < this.storedKeys.length; ++i) {
            if (!this.storedKeys[i].equals(key)) continue;
            this.storedValues[i] = (byte)count;
            found = 1;
        }
        if (found == 0) {
            this.storedKeys = DrawUtil.append(this.storedKeys, key);
            this.storedValues = DrawUtil.append(this.storedValues, (byte)count);
        }
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream = null;
        RecordStore recordStore = null;
        byte[] byArray = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.storedKeys.length);
            for (int i = 0; i < this.storedKeys.length; ++i) {
                dataOutputStream.writeUTF(this.storedKeys[i]);
                dataOutputStream.writeByte(this.storedValues[i]);
            }
            byArray = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(this.sendStoreName, true);
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(this.sendStoreName);
            recordStore = RecordStore.openRecordStore(this.sendStoreName, true);
        }
        catch (RecordStoreFullException recordStoreFullException) {
            recordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
        }
        catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        try {
            recordStore.addRecord(byArray, 0, byArray.length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void applyLotteryTexts(boolean swap) {
        // Turns swapKeys on and picks prompt texts matching the swapped soft-key layout;
        // successText still depends on whether the url image loaded.
        this.swapKeys = true;
        if (this.swapKeys) {
            this.pendingText = "\u62bd\u5956\u8fc7\u7a0b\u672a\u5b8c\u6210,\u6309\u5de6\u8f6f\u952e\u91cd\u8bd5\uff0c\u6309\u53f3\u8f6f\u952e\u653e\u5f03\u62bd\u5956\u7ee7\u7eed\u4e0b\u4e00\u6b65\u8d2d\u4e70\u6d41\u7a0b\u3002";
            this.failText = "\u62bd\u5956\u8fc7\u7a0b\u672a\u5b8c\u6210,\u6309\u5de6\u8f6f\u952e\u91cd\u8bd5\uff0c\u6309\u53f3\u8f6f\u952e\u8df3\u8fc7\u62bd\u5956\u7ee7\u7eed\u4e0b\u4e00\u6b65\u8d2d\u4e70\u6d41\u7a0b\u3002";
            this.unpaidText = "\u60a8\u8fd8\u672a\u5b8c\u6210\u4ed8\u8d39\uff0c\u8bf7\u4e0d\u8981\u9000\u51fa\u3002\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\u7ee7\u7eed\u8d2d\u4e70\uff0c\u6309\u53f3\u8f6f\u952e\u9000\u51fa\u8d2d\u4e70\u3002";
            if (this.urlImage == null) {
                this.successText = "\u606d\u559c\u4f60\u8d2d\u4e70\u6210\u529f,\u611f\u8c22\u60a8\u5bf9\u6211\u4eec\u6e38\u620f\u7684\u652f\u6301\uff01\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\u4eab\u53d7\u66f4\u591a\u7cbe\u5f69\u5185\u5bb9\u3002";
            } else {
                this.successText = "\u606d\u559c\u4f60\u8d2d\u4e70\u6210\u529f,\u611f\u8c22\u60a8\u5bf9\u9752\u77f3\u6e38\u620f\u7684\u652f\u6301\uff01\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\u4eab\u53d7\u66f4\u591a\u7cbe\u5f69\u5185\u5bb9\u3002";
            }
        } else {
            this.pendingText = "\u62bd\u5956\u8fc7\u7a0b\u672a\u5b8c\u6210,\u6309\u53f3\u8f6f\u952e\u91cd\u8bd5\uff0c\u6309\u5de6\u8f6f\u952e\u653e\u5f03\u62bd\u5956\u7ee7\u7eed\u4e0b\u4e00\u6b65\u8d2d\u4e70\u6d41\u7a0b\u3002";
            this.failText = "\u62bd\u5956\u8fc7\u7a0b\u672a\u5b8c\u6210,\u6309\u53f3\u8f6f\u952e\u91cd\u8bd5\uff0c\u6309\u5de6\u8f6f\u952e\u653e\u5f03\u62bd\u5956\u7ee7\u7eed\u4e0b\u4e00\u6b65\u8d2d\u4e70\u6d41\u7a0b\u3002";
            this.unpaidText = "\u60a8\u8fd8\u672a\u5b8c\u6210\u4ed8\u8d39\uff0c\u8bf7\u4e0d\u8981\u9000\u51fa\u3002\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u7ee7\u7eed\u8d2d\u4e70\uff0c\u6309\u5de6\u8f6f\u952e\u9000\u51fa\u8d2d\u4e70\u3002";
            if (this.urlImage == null) {
                this.successText = "\u606d\u559c\u4f60\u8d2d\u4e70\u6210\u529f,\u611f\u8c22\u60a8\u5bf9\u6211\u4eec\u6e38\u620f\u7684\u652f\u6301\uff01\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u4eab\u53d7\u66f4\u591a\u7cbe\u5f69\u5185\u5bb9\u3002";
            } else {
                this.successText = "\u606d\u559c\u4f60\u8d2d\u4e70\u6210\u529f,\u611f\u8c22\u60a8\u5bf9\u9752\u77f3\u6e38\u620f\u7684\u652f\u6301\uff01\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u4eab\u53d7\u66f4\u591a\u7cbe\u5f69\u5185\u5bb9\u3002";
            }
        }
    }

    /**
     * Adopts a new screen size. Visible lines are recomputed with a fixed 62-pixel allowance; for
     * example, (320 - 62) / 16 gives 16 lines. The scroll hint is rewrapped for the new width.
     */
    public final void setScreenSize(int width, int height) {
        PayScreen.screenWidth = (short)width;
        PayScreen.screenHeight = (short)height;
        this.visibleLines = (short)((PayScreen.screenHeight - 62) / DrawUtil.fontHeight);
        this.hintLines = DrawUtil.wrapText(this.scrollHint, PayScreen.screenWidth - 8);
    }

    /**
     * Entry point for a purchase. It resets the free-message flags, detects the province and
     * builds the command suffix. It then chooses the first screen: no SIM (12), the daily offer
     * (1), the free gift (13) or the confirm screen (6).
     */
    public final void startPurchase(int price, String command, String priceText, Drawable listener) {
        this.listener = listener;
        this.freeSend = false;
        this.freeSent = false;
        if (this.detectProvince()) {
            this.sendMode = 1;
            this.amount = (short)price;
            this.priceText = priceText;
            // With the defaults gid "100", cid "18" and pid "01", command "05" and no sid, the
            // suffix is "10018010500".
            this.commandSuffix = new StringBuffer().append(this.gameId).append(this.channelId).append(this.payId).append(command).append("00").append(this.serverId != null ? this.serverId : "").toString();
            System.out.println(new StringBuffer().append("\u6307\u4ee4\u540e\u7f00=").append(this.commandSuffix).toString());
            // Resumes at the saved message count for this command; it is 0 unless an earlier
            // attempt quit midway.
            this.sentIndex = (byte)this.getStoredValue(command);
            this.failCount = 0;
            this.currentCommand = command;
            // When the offer is not new today or network features are off, the promotion counters
            // are checked directly instead of showing the lottery offer.
            if (!this.isNewDay()) {
                this.loadHandselRecord();
                if (this.buyCount > 0 && this.giftCount > 0 && this.boughtCount == this.buyCount && this.giftedCount < this.giftCount) {
                    PayScreen.state = 13;
                } else {
                    // Gates are loaded only on this path; the other screens load them when the
                    // user moves on to payment.
                    this.loadGateCommands(this.amount);
                    PayScreen.state = 6;
                }
            } else {
                PayScreen.state = 1;
            }
        } else {
            PayScreen.state = 12;
        }
    }

    /**
     * Replaces the shared cached configuration, so later loadGateCommands calls use it without
     * reading storage.
     */
    static void setGateConfig(String config) {
        gateConfig = config;
    }

    /**
     * Persists the cached configuration as a single UTF record in the gate store, where
     * loadGateCommands finds it when the cache is empty.
     */
    static void saveGateConfig(PayScreen screen) {
        ByteArrayOutputStream byteArrayOutputStream;
        DataOutputStream dataOutputStream = null;
        RecordStore recordStore = null;
        byte[] byArray = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeUTF(gateConfig);
            byArray = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore(screen.gateStoreName, true);
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(screen.gateStoreName);
            recordStore = RecordStore.openRecordStore(screen.gateStoreName, true);
        }
        catch (RecordStoreFullException recordStoreFullException) {
            recordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
        }
        catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        try {
            recordStore.addRecord(byArray, 0, byArray.length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static String getGateConfig() {
        return gateConfig;
    }

    static void setExtraMessage(PayScreen screen, String message) {
        screen.extraMessage = message;
    }

    /**
     * Only stores the flag; nothing in this class reads it apart from isPending.
     */
    static void setPending(PayScreen screen, boolean pending) {
        screen.pending = pending;
    }

    static boolean isPending(PayScreen screen) {
        return screen.pending;
    }

    static void setBuyCount(PayScreen screen, int count) {
        screen.buyCount = count;
    }

    static void setGiftCount(PayScreen screen, int count) {
        screen.giftCount = count;
    }

    /**
     * Sets boughtCount to 0; the count argument is not used.
     */
    static void resetBoughtCount(PayScreen screen, int count) {
        screen.boughtCount = 0;
    }

    static void resetGiftedCount(PayScreen screen, int count) {
        screen.giftedCount = 0;
    }

    /**
     * Stores today's date as a short year, a 1-based month byte (Calendar months start at 0) and a
     * day byte, the layout isNewDay and isLotteryToday read.
     */
    static void saveLotteryDate(PayScreen screen) {
        ByteArrayOutputStream byteArrayOutputStream;
        byte[] byArray = null;
        RecordStore recordStore = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            Calendar calendar = Calendar.getInstance();
            dataOutputStream.writeShort(calendar.get(1));
            dataOutputStream.writeByte(calendar.get(2) + 1);
            dataOutputStream.writeByte(calendar.get(5));
            byArray = byteArrayOutputStream.toByteArray();
            recordStore = RecordStore.openRecordStore("lotteryDate", true);
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore("lotteryDate");
            recordStore = RecordStore.openRecordStore("lotteryDate", true);
        }
        catch (RecordStoreFullException recordStoreFullException) {
            recordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
        }
        catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        try {
            recordStore.addRecord(byArray, 0, byArray.length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Lets other code persist counters it changed through setBuyCount and related setters.
     */
    static void flushHandsel(PayScreen screen) {
        screen.saveHandselRecord();
    }

    static byte getState() {
        return state;
    }

    static String getCurrentCommand(PayScreen screen) {
        return screen.currentCommand;
    }

    static int lookupStoredValue(PayScreen screen, String key) {
        return screen.getStoredValue(key);
    }

    /**
     * Changes the static screen state; the next paint and key press act on the new state.
     */
    static void setState(byte newState) {
        state = newState;
    }

    /**
     * Marks the mode 3 free message as done; the argument is not used. The next confirm sends the
     * paid command list.
     */
    static void setFreeSend(PayScreen screen, boolean done) {
        screen.freeSend = true;
    }

    /**
     * Returns the live array, so changes made by the caller affect scrolling here.
     */
    static byte[] getCursorPos(PayScreen screen) {
        return screen.cursorPos;
    }

    /**
     * Marks the mode 4 free message as done; the argument is not used. onSmsResult clears the flag
     * again after each paid message that is not the last.
     */
    static void setFreeFirstDone(PayScreen screen, boolean done) {
        screen.freeSent = true;
    }
}
