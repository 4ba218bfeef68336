/*
 * Reads the shipped config, key and sms texts with DrawUtil's readers. It checks typed lookups by
 * key, a table cut from a section, and the values returned for missing files, null text and absent
 * keys.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text readers on the shipped config, key and sms files. */
public class ReadersTest {
    @BeforeClass
    public static void device() {
        TestDevice.install();
    }

    @Test
    public void configValues() {
        String config = DrawUtil.readText("/data/config.txt");
        assertTrue(DrawUtil.readBoolean(config, "allowMusic"));
        assertEquals(3, DrawUtil.readByte(config, "rmsCount"));
        assertArrayEquals(new short[] {240, 320}, DrawUtil.readShortArray(config, "screenSize"));
        String[] logo = DrawUtil.getStringArray(config, "logo");
        assertEquals(1, logo.length);
        // The single logo entry is a resource path, and readBytes must find it.
        assertNotNull(DrawUtil.readBytes(logo[0]));
    }

    @Test
    public void keyDefaults() {
        String keys = DrawUtil.readText("/data/key.txt");
        assertArrayEquals(new short[] {-6, -21, 21}, DrawUtil.readShortArray(keys, "sl"));
        // Takes the rows between "number:" and "end", each split on "=": ten rows, the tenth
        // holding 57.
        short[][] numbers = DrawUtil.readShortTable(keys, "number:", "end", "=");
        assertEquals(10, numbers.length);
        assertArrayEquals(new short[] {57}, numbers[9]);
    }

    @Test
    public void smsHasNoFreeCode() {
        String sms = DrawUtil.readText("/bin/sms.txt");
        // An absent key reads as null text and as false.
        assertNull(DrawUtil.readString(sms, "useFreeCode"));
        assertFalse(DrawUtil.readBoolean(sms, "useFreeCode"));
        assertNotNull(DrawUtil.extractSection(sms, "aboutus:", "aboutusEnd"));
    }

    @Test
    public void missingKeysAndFiles() {
        assertNull(DrawUtil.readText("/no/such.txt"));
        assertNull(DrawUtil.readShortArray(null, "u"));
        // A key missing from the text reads as 0.
        assertEquals(0, DrawUtil.getInt("a=1", "b"));
    }
}
