/*
 * Base for payment requests: subclasses receive the outcome through onPayResult. sendPayRequest
 * encodes a request type of 13, two strings and a number into a byte body. It sends the body on a
 * PayConnection thread and starts a TimeoutWatcher thread alongside it, setting requesting while
 * the request is pending.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class PayRequest
{
    boolean requesting;
    private static String serverUrl;
    private static String payUrl;
    PayConnection request;
    private static String serverHost;

    /**
     * Every construction reassigns the shared static addresses, and payUrl is built from
     * serverHost.
     */
    public PayRequest() {
        super();
        PayRequest.serverHost = "paygame.example";
        PayRequest.serverUrl = "http://10.0.0.172:80/payServer.do";
        PayRequest.payUrl = "http://" + PayRequest.serverHost + "/payServer.do";
    }

    public abstract void onPayResult(final int p0, final int p1, final String p2);

    public final void sendPayRequest(final String s, final String s2, final int n) {
        (this.request = new PayConnection(this)).owner = this;
        this.request.type = 13;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeShort(this.request.type);
            dataOutputStream.writeUTF(s);
            dataOutputStream.writeUTF(s2);
            // writeShort keeps only the low 16 bits of n.
            dataOutputStream.writeShort(n);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.request.body = byteArrayOutputStream.toByteArray();
        final PayConnection request = this.request;
        if (request.body != null) {
            new Thread(request).start();
        }
        final TimeoutWatcher timeoutWatcher = new TimeoutWatcher(this);
        // The watcher gets its start time before its thread runs, so the timeout is measured from
        // the send.
        timeoutWatcher.startTime = System.currentTimeMillis();
        this.requesting = true;
        new Thread(timeoutWatcher).start();
    }

    static String getPayUrl() {
        return PayRequest.payUrl;
    }

    static String getServerUrl() {
        return PayRequest.serverUrl;
    }

    static String getServerHost() {
        return PayRequest.serverHost;
    }
}
