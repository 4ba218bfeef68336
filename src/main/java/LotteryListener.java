/**
 * Handles the reply to a pay request of type 13 and ignores every other type. A failure code sets
 * the shared state to 5. On success the reply text becomes the shared gate config and is saved,
 * and the host's pending flag and message are read from it. When the lotteryResult flag is true,
 * buy and gift targets are loaded, the bought and gifted counters are zeroed, and the date is
 * saved. If the state was 3, 4 or 5, the host's sentIndex is restored for its current command and
 * the state becomes 2.
 */
final class LotteryListener extends PayRequest {

    private PayScreen host;
    LotteryListener(PayScreen screen) { this.host = screen; }

    public final void onPayResult(int type, int code, String data) {
        if (type == 13) {
            if (code == 0) {
                PayScreen.setGateConfig(data);
                PayScreen.saveGateConfig(this.host);
                PayScreen.setPending(this.host, DrawUtil.readBoolean(PayScreen.getGateConfig(), "lotteryResult"));
                PayScreen.setExtraMessage(this.host, DrawUtil.readString(PayScreen.getGateConfig(), "lotteryMsg"));
                if (PayScreen.isPending(this.host) == true) {
                    PayScreen.setBuyCount(this.host, DrawUtil.getInt(PayScreen.getGateConfig(), "needBuyAmount"));
                    PayScreen.setGiftCount(this.host, DrawUtil.getInt(PayScreen.getGateConfig(), "handselAmount"));
                    PayScreen.resetBoughtCount(this.host, 0);
                    PayScreen.resetGiftedCount(this.host, 0);
                    PayScreen.saveLotteryDate(this.host);
                    PayScreen.flushHandsel(this.host);
                }
                if (PayScreen.getState() == 3 || PayScreen.getState() == 4 || PayScreen.getState() == 5) {
                    this.host.sentIndex = (byte)PayScreen.lookupStoredValue(this.host, PayScreen.getCurrentCommand(this.host));
                    PayScreen.setState((byte)2);
                }
            } else {
                PayScreen.setState((byte)5);
            }
        }
    }
}
