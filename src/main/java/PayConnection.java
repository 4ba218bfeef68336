import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One pay-server request (PayRequest.sendPayRequest). The body is POSTed over HTTP; the answer body
 * is a short result code followed by a UTF string (0 = the new gate config text, otherwise the
 * reason). The result goes to owner.onPayResult(type, code, text) once, unless TimeoutWatcher has
 * already answered. The server is read from the system property "pay.server" (default
 * http://127.0.0.1:8765); PayRequest's fixed hosts are never called.
 */
final class PayConnection implements Runnable {

    PayRequest owner;
    int type;
    byte[] body;

    PayConnection(PayRequest request) {
        this.owner = request;
    }

    private static String getUrl() {
        String base = System.getProperty("pay.server");
        if (base == null || base.length() == 0) {
            base = "http://127.0.0.1:8765";
        }
        return base + "/payServer.do";
    }

    public final void run() {
        // sendPayRequest starts this thread before it sets requesting.
        long start = System.currentTimeMillis();
        // Waits at most 2000 ms, polling every 10 ms, for requesting to be set. If it never comes,
        // the request is still sent, but the check at the end drops its result.
        while (!this.owner.requesting && System.currentTimeMillis() - start < 2000L) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
        // Every path that does not parse a server answer reports code 1.
        int code = 1;
        String text;
        HttpConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            connection = (HttpConnection)Connector.open(getUrl(), Connector.READ_WRITE, true);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // A null body throws here, and the catch reports it as code 1.
            connection.setRequestProperty("Content-Length", String.valueOf(this.body.length));
            out = connection.openOutputStream();
            out.write(this.body);
            out.close();
            // Nulled so the finally block does not close the stream a second time.
            out = null;
            int status = connection.getResponseCode();
            if (status == HttpConnection.HTTP_OK) {
                in = connection.openInputStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int n;
                // Reading stops on end of stream (-1) and also on a read of 0 bytes.
                while ((n = in.read(buffer)) > 0) {
                    answer.write(buffer, 0, n);
                }
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(answer.toByteArray()));
                // The answer is a 2-byte big-endian code, then a 2-byte length and modified UTF-8
                // text. An answer shorter than that throws EOFException and is reported as code 1.
                code = data.readShort();
                text = data.readUTF();
            } else {
                text = "HTTP " + status;
            }
        } catch (Exception e) {
            code = 1;
            text = e.toString();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
            }
        }
        // Clearing requesting before the callback lets only one of this thread and TimeoutWatcher
        // deliver a result.
        if (this.owner.requesting) {
            this.owner.requesting = false;
            this.owner.onPayResult(this.type, code, text);
        }
    }
}
