/*
 * Loads an override key file over the default mapping and checks mapKeyCode on codes the file
 * lists and codes it leaves out.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeyCodesTest {
    @BeforeClass
    public static void device() {
        TestDevice.install();
    }

    @Test
    public void overrideReplacesOnlyWhatTheFileGives() {
        KeyCodes.load("/keys.txt");
        assertEquals(KeyCodes.SELECT, KeyCodes.mapKeyCode(100));
        assertEquals(0, KeyCodes.mapKeyCode(-6));
        assertEquals(8, KeyCodes.mapKeyCode(-100));
        // Codes absent from the file keep their defaults: 49 maps to itself and -7 to BACK.
        assertEquals(49, KeyCodes.mapKeyCode(49));
        assertEquals(KeyCodes.BACK, KeyCodes.mapKeyCode(-7));
    }
}
