// Stand-in for the phone's messaging API (javax.wireless.messaging, JSR 120), which is not served
// for this host. Only the members the game's SmsSender calls are declared.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);
}
