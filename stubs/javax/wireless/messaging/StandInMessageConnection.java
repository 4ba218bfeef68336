// Stand-in for the phone's messaging API (javax.wireless.messaging, JSR 120), which is not served
// for this host. This class is not part of that API: it is the connection SmsSender falls back to
// when the platform's Connector does not know the "sms://" scheme. Nothing is ever sent: send()
// throws an IOException ("not sent"), so every purchase ends unpaid. Only a test may set
// sendSucceeds to make a send pass.
package javax.wireless.messaging;

import java.io.IOException;

public class StandInMessageConnection implements MessageConnection {

    /** Set only by tests; the game never sets it. */
    public static boolean sendSucceeds;

    private final String url;

    public StandInMessageConnection(String url) {
        this.url = url;
    }

    public Message newMessage(String type) {
        return new StandInTextMessage(this.url);
    }

    public void send(Message message) throws IOException {
        if (!sendSucceeds) {
            throw new IOException("not sent: no SMS service on this host (" + this.url + ")");
        }
    }

    public void close() {
    }

    private static class StandInTextMessage implements TextMessage {
        private String address;
        private String text;

        StandInTextMessage(String address) {
            this.address = address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
