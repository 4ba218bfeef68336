/*
 * Swaps red for green in a two-colour palette PNG and checks four things: the new PLTE bytes, the
 * recomputed chunk CRC, that ImageIO still decodes the image, and that the input array is
 * unchanged.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.junit.Test;

/** /pal.png: 2x1, palette {red, blue}, PLTE data at 41, its CRC at 47. */
public class PngColorToolTest {
    @Test
    public void replacesPaletteColourAndCrc() throws Exception {
        InputStream in = getClass().getResourceAsStream("/pal.png");
        // available() is taken as the whole length, and the read assertion fails if fewer bytes
        // arrive.
        byte[] png = new byte[in.available()];
        assertEquals(png.length, in.read(png));
        byte[] out = PngColorTool.replaceColor(png, new int[] {0xFF0000}, 0x00FF00);
        assertArrayEquals(new byte[] {0, (byte) 0xFF, 0, 0, 0, (byte) 0xFF}, java.util.Arrays.copyOfRange(out, 41, 47));
        CRC32 crc = new CRC32();
        // A PNG chunk CRC covers the 4-byte type (37..40) and the 6 palette bytes, so it spans 10
        // bytes from 37.
        crc.update(out, 37, 10);
        assertEquals(crc.getValue(), ((out[47] & 0xFFL) << 24) | ((out[48] & 0xFF) << 16) | ((out[49] & 0xFF) << 8) | (out[50] & 0xFF));
        assertEquals(0xFF00FF00, javax.imageio.ImageIO.read(new ByteArrayInputStream(out)).getRGB(0, 0));
        // png[41] still holds red's first byte, so the result is a separate array.
        assertEquals((byte) 0xFF, png[41]);
    }
}
