/*
 * Runs the native BMP writer on a 5 by 2, 8-bit image and reads the file back as little-endian. It
 * checks the header fields, the grey palette and the padded pixel rows, then checks that a path
 * inside a missing directory makes the writer return false.
 */
package com.zalrania.btxthermal.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** The native BMP writer (libmy_lib), loaded in the app's sandbox as the transfer loads it. */
@RunWith(RobolectricTestRunner.class)
public class BmpUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesGreyPaletteAndPaddedRowsBottomUp() throws Exception {
        File file = new File(folder.getRoot(), "p.bmp");
        byte[] pixels = {0, 1, 2, 3, 4, 10, 11, 12, 13, (byte) 200};
        assertTrue(new BmpUtils().generateBmpImg3(pixels, 5, 2, 8, file.getAbsolutePath()));

        ByteBuffer bmp = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Header sizes: 14 + 40 header bytes plus a 256-entry palette of 4 bytes each puts the
        // pixels at 1078. Two rows of 5 bytes padded to 8 add 16, for 1094.
        assertEquals(1094, bmp.capacity());
        assertEquals('B', bmp.get(0));
        assertEquals('M', bmp.get(1));
        assertEquals(1094, bmp.getInt(2));
        assertEquals(1078, bmp.getInt(10));
        assertEquals(40, bmp.getInt(14));
        assertEquals(5, bmp.getInt(18));
        assertEquals(2, bmp.getInt(22));
        assertEquals(1, bmp.getShort(26));
        assertEquals(8, bmp.getShort(28));
        assertEquals(16, bmp.getInt(34));
        assertEquals(256, bmp.getInt(46));
        // Palette entry 200 holds 200 for blue, green and red, and a zero fourth byte.
        assertEquals(0x00C8C8C8, bmp.getInt(54 + 200 * 4));
        // Rows are stored bottom-up, so the second row comes first; each row is padded with three
        // zeros to reach a multiple of four.
        assertArrayEquals(new byte[]{10, 11, 12, 13, (byte) 200, 0, 0, 0, 0, 1, 2, 3, 4, 0, 0, 0},
                Arrays.copyOfRange(bmp.array(), 1078, 1094));

        assertFalse(new BmpUtils().generateBmpImg3(pixels, 5, 2, 8, new File(folder.getRoot(), "no/p.bmp").getAbsolutePath()));
    }
}
