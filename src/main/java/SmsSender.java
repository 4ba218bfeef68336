import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game's only SMS point. send() returns at once; the message goes out on its own thread and
 * the callback gets exactly one onSmsResult: 0 sent, 2 not allowed (security), 1 any other
 * failure. PayScreen counts 0 as paid.
 */
final class SmsSender implements Runnable {

    private String text;
    private String number;
    private Drawable callback;

    private SmsSender(String text, String number, Drawable callback) {
        this.text = text;
        this.number = number;
        this.callback = callback;
    }

    static void send(String text, String number, Drawable callback) {
        // Each send starts its own thread.
        new Thread(new SmsSender(text, number, callback)).start();
    }

    public final void run() {
        // Stays 1 unless send() returns.
        int code = 1;
        String message;
        MessageConnection connection = null;
        try {
            String address = "sms://" + this.number;
            connection = (MessageConnection)Connector.open(address);
            TextMessage textMessage = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setAddress(address);
            textMessage.setPayloadText(this.text);
            connection.send(textMessage);
            code = 0;
            message = "sent";
        } catch (SecurityException e) {
            code = 2;
            message = e.toString();
        } catch (Throwable e) {
            code = 1;
            message = e.toString();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
        System.out.println("SMS " + this.number + " -> " + code + " " + message);
        // Called on the sender thread. callback must not be null.
        this.callback.onSmsResult(code, message);
    }
}
