import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: text resources and their key/section/table readers, array growth, and the
 * font, text and image-strip drawing. MenuRenderer extends it.
 *
 * Text format: one "key=value" per line, lists as "a,b,c", grids as "a,b|c,d". A section runs
 * from a line "name:" to its end line (e.g. "nameEnd" or "end"). Row tables split each line of a
 * section by a separator (tab); "=" tables hold one "label=value" line per row, in file order.
 */
public class DrawUtil {

    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static int fontHeight = font.getHeight();
    /** Width of one Chinese character. */
    static int charWidth = font.charWidth('\u4e2d');
    /** Pixels of text revealed per typing step. */
    static int typeSpeed = charWidth;
    /** Extra y offset for outlined text on some models (K1 adds 2). */
    static int offset;
    static Object cachedFont;
    static Object cachedIcons;

    /** Texts read with caching on (GameConfig.cacheTxt), by path; reset() releases them. */
    private static Hashtable texts = new Hashtable();

    public DrawUtil() {
        super();
    }

    // ---- text resources ----

    /** The whole resource as UTF-8 text, or null when it is missing. */
    public static String readText(String path) {
        return readText(path, GameConfig.cacheTxt);
    }

    public static String readText(String path, boolean cache) {
        // Only a read with caching on looks in or fills the cache; a missing resource is never
        // cached and is looked up again each time.
        String text = cache ? (String) texts.get(path) : null;
        if (text != null) {
            return text;
        }
        byte[] data = readBytes(path);
        if (data == null) {
            return null;
        }
        try {
            // An unsupported encoding is reported as an IOException subclass, so it also gives
            // null.
            text = new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
        // A leading byte order mark is dropped so a key on the first line still matches at index
        // 0.
        if (text.length() > 0 && text.charAt(0) == '\ufeff') {
            text = text.substring(1);
        }
        if (cache) {
            texts.put(path, text);
        }
        return text;
    }

    /** The resource's bytes, or null when it is missing. */
    public static byte[] readBytes(String path) {
        InputStream in = DrawUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read that fails partway gives null, never partial data.
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** Releases the cached texts. */
    public static void reset() {
        texts.clear();
    }

    // ---- key lookups: a missing key gives null, false or 0 ----

    /** The trimmed value of the line "key=value", or null when text or key is missing. */
    public static String readString(String text, String key) {
        if (text == null) {
            return null;
        }
        String prefix = key + "=";
        int at = -1;
        // A match counts only at the start of a line, so "xkey=" inside another line is skipped;
        // the first matching line wins. For "a=1\nb= 2 \n", key "b" gives "2", and trim also
        // removes a trailing '\r'.
        while ((at = text.indexOf(prefix, at + 1)) >= 0) {
            if (at == 0 || text.charAt(at - 1) == '\n') {
                int end = text.indexOf('\n', at);
                return text.substring(at + prefix.length(), end < 0 ? text.length() : end).trim();
            }
        }
        return null;
    }

    public static boolean readBoolean(String text, String key) {
        // Goes through readString, so an empty value is simply false.
        return parseBool(readString(text, key));
    }

    public static byte readByte(String text, String key) {
        String value = value(text, key);
        // An empty value gives 0; text that is not a number throws.
        return value == null ? 0 : parseByte(value);
    }

    public static int getInt(String text, String key) {
        String value = value(text, key);
        return value == null ? 0 : parseInt(value);
    }

    public static short[] readShortArray(String text, String key) {
        return splitShorts(value(text, key), ",");
    }

    public static int[] getIntArray(String text, String key) {
        return splitInts(value(text, key), ",");
    }

    public static String[] getStringArray(String text, String key) {
        String value = value(text, key);
        if (value == null) {
            return null;
        }
        // Empty pieces are kept, so "a,,b" gives "a", "" and "b".
        String[] items = tokens(value, ",");
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    /** An "x,y" pair, or null. */
    public static short[] getCoord(String text, String key) {
        String value = value(text, key);
        // The number of parts is not checked; "x,y" is only the expected form.
        return value == null ? null : splitShorts(value, ",");
    }

    /** "true" and "1" are true; anything else, null included, is false. */
    public static boolean parseBool(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim().toLowerCase();
        return s.equals("true") || s.equals("1");
    }

    /** "0xRRGGBB", "#RRGGBB" or decimal; null or empty gives 0. */
    public static int parseColor(String s) {
        if (s == null || (s = s.trim()).length() == 0) {
            return 0;
        }
        if (s.startsWith("0x") || s.startsWith("0X")) {
            // Parsed as a long so 8-digit values such as 0xFF000000 do not overflow; the cast
            // keeps the low 32 bits.
            return (int) Long.parseLong(s.substring(2), 16);
        }
        if (s.startsWith("#")) {
            return (int) Long.parseLong(s.substring(1), 16);
        }
        return Integer.parseInt(s);
    }

    // A key's value, null when the key is missing or empty.
    private static String value(String text, String key) {
        String value = readString(text, key);
        return value == null || value.length() == 0 ? null : value;
    }

    // ---- sections and tables: a missing section or one without rows gives null ----

    /** The lines between the line "start" and the next line "end", without the last break. */
    public static String extractSection(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        int from = findLine(text, start, 0);
        // The start line must end in a newline; a start tag on the last line gives null.
        if (from < 0 || (from = text.indexOf('\n', from)) < 0) {
            return null;
        }
        from++;
        int to = findLine(text, end, from);
        if (to < 0) {
            return null;
        }
        // Drops the break before the end line, "\r\n" included. "a:\nx=1\r\naEnd" with start "a:"
        // and end "aEnd" gives "x=1".
        if (to > from && text.charAt(to - 1) == '\n') {
            to--;
        }
        if (to > from && text.charAt(to - 1) == '\r') {
            to--;
        }
        return to > from ? text.substring(from, to) : "";
    }

    /** Each non-blank line of the section split by sep, cells trimmed. unused: callers pass null. */
    public static String[][] parseSections(String text, String start, String end, String unused, String sep) {
        String[] lines = lines(extractSection(text, start, end));
        if (lines == null) {
            return null;
        }
        String[][] rows = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            rows[i] = tokens(lines[i], sep);
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = rows[i][j].trim();
            }
        }
        return rows;
    }

    /** "=" table of short lists; an empty value leaves its row null. */
    public static short[][] readShortTable(String text, String start, String end, String sep) {
        String[] values = values(text, start, end, sep);
        if (values == null) {
            return null;
        }
        short[][] rows = new short[values.length][];
        for (int i = 0; i < values.length; i++) {
            // Cells are parsed as shorts, so an empty cell inside a non-empty value throws.
            rows[i] = values[i].length() == 0 ? null : splitShorts(values[i], ",");
        }
        return rows;
    }

    /** "=" table whose values are comma lists of strings. */
    public static String[][] parsePairs(String text, String start, String end, String sep) {
        return lists(values(text, start, end, sep));
    }

    /** "=" table whose values are comma lists of strings. */
    public static String[][] parseTable(String text, String start, String end, String sep) {
        return lists(values(text, start, end, sep));
    }

    /** "=" table of plain strings; an empty value stays "". */
    public static String[] parseStrings(String text, String start, String end, String sep) {
        return values(text, start, end, sep);
    }

    /** "=" table of plain strings, one per row. */
    public static String[] parseKeyValue(String text, String start, String end, String sep) {
        return values(text, start, end, sep);
    }

    public static short[] parseShorts(String text, String start, String end, String sep) {
        String[] values = values(text, start, end, sep);
        if (values == null) {
            return null;
        }
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // Unlike the tables of lists, an empty value here throws instead of giving null.
            result[i] = parseShort(values[i]);
        }
        return result;
    }

    /** "=" table of int lists; an empty value leaves its row null. */
    public static int[][] parseIntTable(String text, String start, String end, String sep) {
        String[] values = values(text, start, end, sep);
        if (values == null) {
            return null;
        }
        int[][] rows = new int[values.length][];
        for (int i = 0; i < values.length; i++) {
            rows[i] = values[i].length() == 0 ? null : splitInts(values[i], ",");
        }
        return rows;
    }

    public static byte[] parseBytes(String text, String start, String end, String sep) {
        String[] values = values(text, start, end, sep);
        if (values == null) {
            return null;
        }
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = parseByte(values[i]);
        }
        return result;
    }

    // Index of a line that holds only tag (trailing blanks allowed), searched from "from"; -1 if none.
    private static int findLine(String text, String tag, int from) {
        for (int at = text.indexOf(tag, from); at >= 0; at = text.indexOf(tag, at + 1)) {
            // The tag must begin a line, and the trim below lets only blanks or '\r' follow it, so
            // "a:" does not match "a:b".
            if (at > 0 && text.charAt(at - 1) != '\n') {
                continue;
            }
            int end = text.indexOf('\n', at);
            if (text.substring(at + tag.length(), end < 0 ? text.length() : end).trim().length() == 0) {
                return at;
            }
        }
        return -1;
    }

    // Non-blank lines without their '\r'; null when there are none.
    private static String[] lines(String section) {
        if (section == null) {
            return null;
        }
        String[] all = tokens(section, "\n");
        String[] lines = null;
        for (int i = 0; i < all.length; i++) {
            String line = all[i];
            // Allows CRLF files.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.trim().length() > 0) {
                lines = append(lines, line);
            }
        }
        return lines;
    }

    // The trimmed value after the first sep of each row of an "=" table (the label is dropped).
    private static String[] values(String text, String start, String end, String sep) {
        String[] lines = lines(extractSection(text, start, end));
        if (lines == null) {
            return null;
        }
        for (int i = 0; i < lines.length; i++) {
            int at = lines[i].indexOf(sep);
            // Only the first sep splits, so a value may itself contain sep. A line without sep is
            // taken whole as its value. With sep "=", "hp = 10" gives "10".
            lines[i] = (at < 0 ? lines[i] : lines[i].substring(at + sep.length())).trim();
        }
        return lines;
    }

    // Each value split at ",".
    private static String[][] lists(String[] values) {
        if (values == null) {
            return null;
        }
        String[][] rows = new String[values.length][];
        for (int i = 0; i < values.length; i++) {
            rows[i] = tokens(values[i], ",");
        }
        return rows;
    }

    // s split at every sep, empty pieces kept.
    private static String[] tokens(String s, String sep) {
        String[] result = null;
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            result = append(result, s.substring(from, at));
            from = at + sep.length();
        }
        // There is always at least one piece: "" gives one empty string, and a trailing sep gives
        // an empty last piece.
        return append(result, s.substring(from));
    }

    // ---- numbers and lists; a bad number throws ----

    public static short parseShort(String s) {
        // Blanks around the number are allowed; a value outside the short range throws.
        return Short.parseShort(s.trim());
    }

    public static byte parseByte(String s) {
        return Byte.parseByte(s.trim());
    }

    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    /** null stays null. */
    public static short[] splitShorts(String s, String sep) {
        if (s == null) {
            return null;
        }
        String[] items = tokens(s, sep);
        short[] result = new short[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = parseShort(items[i]);
        }
        return result;
    }

    public static byte[] splitBytes(String s, String sep) {
        if (s == null) {
            return null;
        }
        String[] items = tokens(s, sep);
        byte[] result = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = parseByte(items[i]);
        }
        return result;
    }

    public static int[] splitInts(String s, String sep) {
        if (s == null) {
            return null;
        }
        String[] items = tokens(s, sep);
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = parseInt(items[i]);
        }
        return result;
    }

    /** "1,2|3,4" with rowSep "|" and colSep "," gives {{1,2},{3,4}}. */
    public static short[][] parseShortGrid(String s, String rowSep, String colSep) {
        // s must not be null, and an empty cell throws.
        String[] items = tokens(s, rowSep);
        short[][] result = new short[items.length][];
        for (int i = 0; i < items.length; i++) {
            result[i] = splitShorts(items[i], colSep);
        }
        return result;
    }

    public static int[][] parseIntGrid(String s, String rowSep, String colSep) {
        String[] items = tokens(s, rowSep);
        int[][] result = new int[items.length][];
        for (int i = 0; i < items.length; i++) {
            result[i] = splitInts(items[i], colSep);
        }
        return result;
    }

    // ---- arrays: append returns a new array one longer with the item last; null gives one item ----

    public static String[] append(String[] array, String item) {
        // The array passed in is never changed; callers must keep the returned one.
        int n = array == null ? 0 : array.length;
        String[] result = new String[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = item;
        return result;
    }

    public static byte[] append(byte[] array, int item) {
        int n = array == null ? 0 : array.length;
        byte[] result = new byte[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        // Keeps only the low 8 bits: 200 becomes -56. The short version keeps 16 bits: 40000
        // becomes -25536.
        result[n] = (byte) item;
        return result;
    }

    public static short[] append(short[] array, int item) {
        int n = array == null ? 0 : array.length;
        short[] result = new short[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = (short) item;
        return result;
    }

    public static int[] append(int[] array, int item) {
        int n = array == null ? 0 : array.length;
        int[] result = new int[n + 1];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = item;
        return result;
    }

    public static byte[][] append(byte[][] array, byte[] item) {
        int n = array == null ? 0 : array.length;
        byte[][] result = new byte[n + 1][];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = item;
        return result;
    }

    public static short[][] append(short[][] array, short[] item) {
        int n = array == null ? 0 : array.length;
        short[][] result = new short[n + 1][];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = item;
        return result;
    }

    public static int[][] append(int[][] array, int[] item) {
        int n = array == null ? 0 : array.length;
        int[][] result = new int[n + 1][];
        if (n > 0) {
            System.arraycopy(array, 0, result, 0, n);
        }
        result[n] = item;
        return result;
    }

    /** A null array contains nothing. */
    public static boolean contains(byte[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(short[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(int[] array, int value) {
        for (int i = 0; array != null && i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    /** Characters of the number as written, the minus sign included. */
    public static int digitCount(int n) {
        // digitCount(-12) is 3.
        return String.valueOf(n).length();
    }

    // ---- geometry and keys ----

    /** Edges count, so a 0x0 rectangle works as a point test. */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Rectangles that only touch count as overlapping: (0,0,10,10) and (10,0,5,5) overlap.
        return x2 <= x1 + w1 && x1 <= x2 + w2 && y2 <= y1 + h1 && y1 <= y2 + h2;
    }

    /** keyState holds bit 1 << key for each game key held. */
    public static boolean isKeyHeld(int keyState, int key) {
        // Java uses only the low five bits of the shift, so key must be 0 to 31; 32 would test the
        // same bit as 0.
        return (keyState & (1 << key)) != 0;
    }

    // ---- text layout and drawing ----

    /** Breaks text into lines no wider than width pixels, character by character. */
    public static String[] wrapText(String text, int width) {
        if (text == null) {
            return null;
        }
        String[] lines = null;
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            int w = font.charWidth(text.charAt(i));
            // At least one character goes on each line, so a width of 0 gives one character per
            // line instead of looping. Empty text gives one empty line.
            if (lineWidth + w > width && i > start) {
                lines = append(lines, text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        return append(lines, text.substring(start));
    }

    /** Splits text at lineSep, then wraps each paragraph to width. */
    public static String[] wrapText(String text, String lineSep, int width) {
        if (text == null) {
            return null;
        }
        String[] paragraphs = tokens(text, lineSep);
        String[] lines = null;
        for (int i = 0; i < paragraphs.length; i++) {
            String[] wrapped = wrapText(paragraphs[i], width);
            for (int j = 0; j < wrapped.length; j++) {
                lines = append(lines, wrapped[j]);
            }
        }
        return lines;
    }

    /** s in color with a one-pixel outline in outline color around it, moved down by offset. */
    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        y += offset;
        // The four offset copies in the outline colour go down first, and the fill is drawn last
        // on top.
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Draws cell "frame" of a sheet cut in frameW x frameH cells, counted row by row. */
    public static void drawImageFrame(Graphics g, Image sheet, int frameW, int frameH, int frame, int x, int y,
            int anchor, int transform) {
        // A sheet narrower than a frame counts as one frame per row, which avoids dividing by
        // zero. A 50-wide sheet with frameW 10 has 5 per row, so frame 7 is taken from (20,
        // frameH).
        int perRow = sheet.getWidth() / frameW;
        if (perRow < 1) {
            perRow = 1;
        }
        g.drawRegion(sheet, frame % perRow * frameW, frame / perRow * frameH, frameW, frameH, transform, x, y,
                anchor);
    }

    /**
     * Draws value with digit glyphs (glyph i is digit i, glyph 10 the minus sign), honouring the
     * horizontal and vertical parts of anchor for the whole number.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int w, int h, int anchor) {
        String s = String.valueOf(value);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= s.length() * w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            // Integer halving: 3 glyphs of width 7 shift left by 10.
            x -= s.length() * w / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Frames 0 to 9 are the digits and frame 10 the minus, the same sheet layout
            // Canvas.drawImageEx reaches with glyphs one higher.
            drawImageFrame(g, digits, w, h, c == '-' ? 10 : c - '0', x + i * w, y, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    /** A ".map" content image, loaded like any image; null when missing or unreadable. */
    public static Image loadMapImage(String path) {
        byte[] data = readBytes(path);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }
}
