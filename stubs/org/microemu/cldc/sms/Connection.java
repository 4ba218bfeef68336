// Stand-in for the phone's "sms" scheme, which MicroEmulator does not serve. It is not part of the
// messaging API: MicroEmulator's Connector opens a scheme through org.microemu.cldc.<scheme>.Connection,
// so Connector.open("sms://...") returns this connection. Nothing is ever sent: send() throws an
// IOException ("not sent"), so every purchase ends unpaid. Only a test may set sendSucceeds to make
// a send pass.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    /** Set only by tests; the game never sets it. */
    public static boolean sendSucceeds;

    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        this.url = name;
        return this;
    }

    /**
     * The type is ignored and a text message always comes back, unlike JSR 120, which throws
     * IllegalArgumentException for an unknown type.
     */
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
