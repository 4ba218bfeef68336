/**
 * Checks every 500 ms while the connection's requesting flag is set. Once more than 60000 ms have
 * passed since startTime, it reports code 2 with a timeout text to the request owner and clears
 * the flag, which ends the loop. startTime starts at 0, so it needs setting before run.
 */
final class TimeoutWatcher implements Runnable {

    long startTime;
    private long timeoutMillis;
    private PayRequest connection;

    TimeoutWatcher(PayRequest conn) {
        this.connection = conn;
        this.timeoutMillis = 60000L;
    }

    public final void run() {
        while (this.connection.requesting) {
            if (System.currentTimeMillis() - this.startTime > this.timeoutMillis) {
                this.connection.request.owner.onPayResult(this.connection.request.type, 2, "连接超时");
                this.connection.requesting = false;
            }
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                InterruptedException ex = e;
                e.printStackTrace();
            }
        }
    }
}
