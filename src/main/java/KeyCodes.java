/**
 * Translates raw device key codes into the game's own key values. The defaults are the common
 * phone codes, and load() can replace any table from a text file. mapKeyCode checks the tables in
 * a fixed order and returns the first match, so a code listed twice maps by the earlier check: ok,
 * the four directions, the soft keys, star, pound and finally the digits. Codes in no table map to
 * 0.
 */
public final class KeyCodes {

   /**
    * Returned for the left and right soft keys; 998 and 999 stay clear of every other value
    * mapKeyCode returns.
    */
   public static short SELECT = 998;
   public static short BACK = 999;
   private static short[] upKeys = new short[]{-1};
   private static short[] downKeys = new short[]{-2};
   private static short[] leftKeys = new short[]{-3};
   private static short[] rightKeys = new short[]{-4};
   private static short[] okKeys = new short[]{-5};
   private static short[] softLeftKeys = new short[]{-6, -21, 21};
   private static short[] softRightKeys = new short[]{-7, -22, 22};
   /**
    * The row index is the digit, so row 0 holds 48 for the 0 key and row 9 holds 57.
    */
   private static short[][] numberKeys = new short[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}};
   private static short[] starKeys = new short[]{42};
   private static short[] poundKeys = new short[]{35};


   /**
    * A key name present in the file replaces that whole default array, and absent names keep their
    * defaults; digit rows are replaced one by one, only where the file gives a row.
    */
   public static void load(String filename) {
	   String data = DrawUtil.readText(filename);
      short[] tmp;
      if((tmp = DrawUtil.readShortArray(data, "u")) != null) {
    	 for(int i=0;i<tmp.length;++i){
    		 System.out.println(tmp[i]);
    	 }
         upKeys = tmp;
      }

      if((tmp = DrawUtil.readShortArray(data, "d")) != null) {
         downKeys = tmp;
      }

      if((tmp = DrawUtil.readShortArray(data, "l")) != null) {
         leftKeys = tmp;
      }

      if((tmp = DrawUtil.readShortArray(data, "r")) != null) {
         rightKeys = tmp;
      }

      if((tmp = DrawUtil.readShortArray(data, "ok")) != null) {
         okKeys = tmp;
      }

      if((tmp = DrawUtil.readShortArray(data, "sl")) != null) {
         softLeftKeys = tmp;
      }

      if((tmp = DrawUtil.readShortArray(data, "sr")) != null) {
         softRightKeys = tmp;
      }

      short[][] tmpTable;
      if((tmpTable = DrawUtil.readShortTable(data, "number:", "end", "=")) != null) {
         for(int i = 0; i < tmpTable.length; ++i) {
            if(tmpTable[i] != null) {
               numberKeys[i] = tmpTable[i];
            }
         }
      }

      if((tmp = DrawUtil.readShortArray(data, "star")) != null) {
         starKeys = tmp;
      }

      if((tmp = DrawUtil.readShortArray(data, "pound")) != null) {
         poundKeys = tmp;
      }

   }

   /**
    * For example, with the defaults -5 maps to 8 and -21 maps to SELECT, while 50, the 2 key, maps
    * to 1 like up.
    */
   public static int mapKeyCode(int keyCode) {
      byte LEFT_CODE = 2;
      byte RIGHT_CODE = 5;
      byte DOWN_CODE = 6;
      byte UP_CODE = 1;
      byte FIRE_CODE = 8;
      byte KEY_STAR = 42;
      byte KEY_POUND = 35;
      byte KEY_NUM0 = 48;
      byte KEY_NUM1 = 49;
      byte KEY_NUM3 = 51;
      byte KEY_NUM7 = 55;
      byte KEY_NUM9 = 57;

      int i;
      for(i = 0; i < okKeys.length; ++i) {
         if(keyCode == okKeys[i]) {
            return FIRE_CODE;
         }
      }

      for(i = 0; i < upKeys.length; ++i) {
         if(keyCode == upKeys[i]) {
            return UP_CODE;
         }
      }

      for(i = 0; i < downKeys.length; ++i) {
         if(keyCode == downKeys[i]) {
            return DOWN_CODE;
         }
      }

      for(i = 0; i < leftKeys.length; ++i) {
         if(keyCode == leftKeys[i]) {
            return LEFT_CODE;
         }
      }

      for(i = 0; i < rightKeys.length; ++i) {
         if(keyCode == rightKeys[i]) {
            return RIGHT_CODE;
         }
      }

      for(i = 0; i < softLeftKeys.length; ++i) {
         if(keyCode == softLeftKeys[i]) {
            return SELECT;
         }
      }

      for(i = 0; i < softRightKeys.length; ++i) {
         if(keyCode == softRightKeys[i]) {
            return BACK;
         }
      }

      for(i = 0; i < starKeys.length; ++i) {
         if(keyCode == starKeys[i]) {
            return KEY_STAR;
         }
      }

      for(i = 0; i < poundKeys.length; ++i) {
         if(keyCode == poundKeys[i]) {
            return KEY_POUND;
         }
      }

      // keys 2, 4, 5, 6 and 8 double as the direction and fire keys
      for(int row = 0; row < numberKeys.length; ++row) {
         for(int col = 0; col < numberKeys[row].length; ++col) {
            if(numberKeys[row][col] == keyCode) {
               // A code found in row 5 returns FIRE_CODE 8, the same value as the ok keys.
               if(row == 0) {
                  return KEY_NUM0;
               } else if(row == 1) {
                  return KEY_NUM1;
               } else if(row == 2) {
                  return UP_CODE;
               } else if(row == 3) {
                  return KEY_NUM3;
               } else if(row == 4) {
                  return LEFT_CODE;
               } else if(row == 5) {
                  return FIRE_CODE;
               } else if(row == 6) {
                  return RIGHT_CODE;
               } else if(row == 7) {
                  return KEY_NUM7;
               } else if(row == 8) {
                  return DOWN_CODE;
               } else if(row == 9) {
                  return KEY_NUM9;
               }
            }
         }
      }

      // 0 means the code is in no table.
      return 0;
   }
}
