/**
 * Receives the result code and text of an SMS send.
 */
public interface Drawable {

   void onSmsResult(int code, String text);
}
