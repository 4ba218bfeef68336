/**
 * Recolours PNG images in memory by editing the palette of a copy of the file bytes and rewriting
 * that chunk's CRC so the file still checks. findPaletteChunk finds the palette data,
 * replaceColors and scaleBrightness rewrite each three-byte RGB entry, and computeCrc uses the
 * table the static block fills. Both editors copy the input first, so the caller's array is never
 * changed. Without a palette ahead of the image data, an unchanged copy is returned.
 */
public final class PngColorTool {

   private static int[] crcTable = new int[256];

   /**
    * Sends every listed colour to one target.
    */
   public static byte[] replaceColor(byte[] imageData, int[] fromColors, int toColor) {
      return replaceColors(imageData, fromColors, new int[]{toColor});
   }

   public static byte[] replaceColors(byte[] imageData, int[] fromColors, int[] toColors) {
      // A null image or a null target list returns null.
      if(imageData != null && toColors != null) {
         if(imageData == null) {
            return null;
         } else {
            byte[] result = new byte[imageData.length];
            System.arraycopy(imageData, 0, result, 0, imageData.length);
            int[] dataPos;
            if((dataPos = findPaletteChunk(result)) != null) {
               int start = dataPos[0];
               int end = start + dataPos[1];
               int[] toArr = toColors;
               int[] fromArr = fromColors;
               int len = end;
               int data = start;
               byte[] arr = result;

               // Palette entries are three bytes, red, green and blue, so the loop steps by 3 from
               // the first data byte.
               for(int i = data; i < len; i += 3) {
                  if(fromArr != null) {
                     for(int j = 0; j < fromArr.length; ++j) {
                        byte fromR = (byte)(fromArr[j] >> 16 & 255);
                        byte fromG = (byte)(fromArr[j] >> 8 & 255);
                        byte fromB = (byte)fromArr[j];
                        byte toR;
                        byte toG;
                        byte toB;
                        // With fewer targets than source colours, the extra sources use the last
                        // target: {0xFF0000, 0x00FF00} with {0x0000FF} turns both red and green
                        // into blue.
                        if(j < toArr.length) {
                           toR = (byte)(toArr[j] >> 16 & 255);
                           toG = (byte)(toArr[j] >> 8 & 255);
                           toB = (byte)toArr[j];
                        } else {
                           toR = (byte)(toArr[toArr.length - 1] >> 16 & 255);
                           toG = (byte)(toArr[toArr.length - 1] >> 8 & 255);
                           toB = (byte)toArr[toArr.length - 1];
                        }

                        // The first listed source colour that matches wins and ends the search for
                        // that entry.
                        if(arr[i] == fromR && arr[i + 1] == fromG && arr[i + 2] == fromB) {
                           arr[i] = toR;
                           arr[i + 1] = toG;
                           arr[i + 2] = toB;
                           break;
                        }
                     }
                  } else {
                     // With no source colours, every palette entry is filled with the first target
                     // colour.
                     byte fillR = (byte)(toArr[0] >> 16);
                     byte fillG = (byte)(toArr[0] >> 8);
                     byte fillB = (byte)toArr[0];
                     arr[i] = fillR;
                     arr[i + 1] = fillG;
                     arr[i + 2] = fillB;
                  }
               }

               // The CRC covers the four type bytes plus the data and is stored big-endian right
               // after the data. For data at offset 41 with length 9, bytes 37 to 49 are summed
               // and the CRC goes into 50 to 53.
               int crc = computeCrc(result, dataPos[0] - 4, dataPos[1] + 4);
               result[dataPos[0] - 1 + dataPos[1] + 4] = (byte)crc;
               result[dataPos[0] - 1 + dataPos[1] + 3] = (byte)(crc >>> 8);
               result[dataPos[0] - 1 + dataPos[1] + 2] = (byte)(crc >>> 16);
               result[dataPos[0] - 1 + dataPos[1] + 1] = (byte)(crc >> 24);
               return result;
            } else {
               return result;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Scales each palette channel by intensity / 100 with integer division, so 200 at 50 becomes
    * 100.
    */
   public static byte[] scaleBrightness(byte[] imageData, int intensity) {
      if(imageData == null) {
         return null;
      } else {
         byte[] result = new byte[imageData.length];
         System.arraycopy(imageData, 0, result, 0, imageData.length);
         int[] dataPos;
         if((dataPos = findPaletteChunk(result)) != null) {
            int start = dataPos[0];
            int end = start + dataPos[1];

            for(int i = start; i < end; i += 3) {
               short r = (short)(result[i] & 255);
               short g = (short)(result[i + 1] & 255);
               short b = (short)(result[i + 2] & 255);
               if(intensity <= 100) {
                  result[i] = (byte)(r * intensity / 100);
                  result[i + 1] = (byte)((g * intensity) / 100);
                  result[i + 2] = (byte)((b * intensity) / 100);
               }
            }

            // Above 100 nothing is changed, so the CRC is left as it was.
            if(intensity <= 100) {
               int crc = computeCrc(result, dataPos[0] - 4, dataPos[1] + 4);
               result[dataPos[0] - 1 + dataPos[1] + 4] = (byte)crc;
               result[dataPos[0] - 1 + dataPos[1] + 3] = (byte)(crc >>> 8);
               result[dataPos[0] - 1 + dataPos[1] + 2] = (byte)(crc >>> 16);
               result[dataPos[0] - 1 + dataPos[1] + 1] = (byte)(crc >> 24);
            }

            return result;
         } else {
            return result;
         }
      }
   }

   // Finds the PLTE chunk: returns {data offset, data length}, or null when IDAT comes first.
   private static int[] findPaletteChunk(byte[] imageData) {
      if(imageData == null) {
         return null;
      } else {
         String[] hexPatternStart = new String[]{"50", "4c", "54", "45"};
         String[] hexPatternEnd = new String[]{"49", "44", "41", "54"};
         int i = 0;

         // Counter i tracks how many type bytes in a row have matched. Because the match index
         // lands on the last type byte, the chunk data starts at index + 1 and its length is the
         // four bytes at index - 7 to index - 4, read big-endian.
         for(int index = 0; index < imageData.length; ++index) {
            if(Integer.toHexString(imageData[index]).equals(hexPatternStart[i])) {
               if(++i >= 4) {
                  int pos = index + 1;
                  int dataLen = ((imageData[index - 3 - 4] & 255) << 24) + ((imageData[index - 3 - 3] & 255) << 16) + ((imageData[index - 3 - 2] & 255) << 8) + (imageData[index - 3 - 1] & 255);
                  return new int[]{pos, dataLen};
               }
            } else if(Integer.toHexString(imageData[index]).equals(hexPatternEnd[i])) {
               if(++i >= 4) {
                  return null;
               }
            } else if(i != 0) {
               i = 0;
            }
         }

         return null;
      }
   }

   // CRC-32 over the chunk type and data
   private static int computeCrc(byte[] data, int start, int len) {
      // Starts from all ones and inverts at the end, as the PNG CRC-32 does. Each byte picks a
      // table entry using the low eight bits of the running value XOR the byte.
      int crc = -1;

      for(int i = 0; i < len; ++i) {
         crc = crcTable[(crc ^ data[start + i]) & 255] ^ crc >>> 8;
      }

      return ~crc;
   }

   static {
      // Fills one table entry per byte value by eight shift-and-XOR steps, for use by computeCrc.
      for(int i = 0; i < 256; ++i) {
         int c = i;

         for(byte j = 0; j < 8; ++j) {
            if((c & 1) == 1) {
               c = -306674912 ^ c >>> 1;
            } else {
               c >>>= 1;
            }

            crcTable[i] = c;
         }
      }

   }
}
