// Stand-in for the phone's messaging API (javax.wireless.messaging, JSR 120), which is not served
// for this host. Only the members the game's SmsSender calls are declared.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
