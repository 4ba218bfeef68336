public interface Drawable {

   /**
    * Called back with a result code and text.
    */
   void onResult(int code, String text);
}
