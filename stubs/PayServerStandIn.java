// Stand-in for the game's pay server (the lottery server PayConnection posts to), which cannot be
// had here. It listens on 127.0.0.1 only and refuses every request: HTTP 200 whose body is the
// short result code 1 followed by a UTF reason, the form PayConnection reads. It never answers 0,
// so no lottery is won and no gate config is handed out.
// Start (after mvn compile): java -cp target/classes PayServerStandIn [port]   (default 8765, the
// game's default pay.server http://127.0.0.1:8765; another port needs -Dpay.server=... for the game)
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class PayServerStandIn implements HttpHandler {

    private final HttpServer server;
    private volatile int requests;
    private volatile byte[] lastBody;

    /** Starts listening on 127.0.0.1:port (0 = any free port). */
    public PayServerStandIn(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    public int port() {
        return this.server.getAddress().getPort();
    }

    /** Requests answered so far, and the body of the last one. */
    public int requests() {
        return this.requests;
    }

    public byte[] lastBody() {
        return this.lastBody;
    }

    public void stop() {
        this.server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        this.lastBody = body.toByteArray();
        this.requests++;
        System.out.println("refused request " + this.requests + " (" + this.lastBody.length + " bytes)");
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(answer);
        data.writeShort(1);
        data.writeUTF("refused: stand-in pay server");
        byte[] bytes = answer.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        PayServerStandIn standIn = new PayServerStandIn(port);
        System.out.println("Pay server stand-in on http://127.0.0.1:" + standIn.port() + " (refuses every request)");
    }
}
