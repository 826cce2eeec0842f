/*
 * Calls the canvas's helpers one at a time by reflection, against a MIDlet started once for the
 * class. The PNG writer is checked by decoding its output with ImageIO, the score table by adding
 * entries in mixed order, and the key lists by offset key codes.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas's helpers: PNG encoding, the score table and key lists. */
public class HelperTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start(true);
    }

    /**
     * Copies the raw pixels so they end one byte before the end of dataBuffer, sets the size and
     * palette fields that encodePng reads, and decodes the PNG it writes from the start of the
     * same buffer up to pngLength.
     */
    private static BufferedImage encode(int width, int height, int imagePalette, byte[] raw) throws Exception {
        int at = GameMenuCanvas.dataBuffer.length - raw.length - 1;
        System.arraycopy(raw, 0, GameMenuCanvas.dataBuffer, at, raw.length);
        GameMenuCanvas.imageWidth = width;
        GameMenuCanvas.imageHeight = height;
        GameMenuCanvas.imagePalette = imagePalette;
        GameMenuCanvas.sizeSwapped = false;
        GameHarness.call("encodePng", at);
        return ImageIO.read(new ByteArrayInputStream(GameMenuCanvas.dataBuffer, 0, GameMenuCanvas.pngLength));
    }

    @Test
    public void pngBuiltFromRawPixelsDecodesToThosePixels() throws Exception {
        // With palette 0 each byte is one pixel, six bytes for a 3 by 2 image, and byte 0 decodes
        // as fully transparent.
        BufferedImage indexed = encode(3, 2, 0, new byte[] {0, 2, 3, 11, 1, 2});
        assertEquals(0, indexed.getRGB(0, 0) >>> 24);
        assertEquals(0xFFFFFFFF, indexed.getRGB(1, 0));
        assertEquals(0xFFFF6531, indexed.getRGB(2, 0));
        assertEquals(0xFFFFFF00, indexed.getRGB(0, 1));
        assertEquals(0xFF000000, indexed.getRGB(1, 1));

        // Palette 255 takes four bytes a pixel, read as blue, green, red, alpha: 10 20 30 FF gives
        // 0xFF302010.
        BufferedImage argb = encode(2, 1, 255, new byte[] {0x10, 0x20, 0x30, (byte) 0xFF, 1, 2, 3, 0x40});
        assertEquals(0xFF302010, argb.getRGB(0, 0));
        assertEquals(0x40030201, argb.getRGB(1, 0));
    }

    @Test
    public void scoreEntriesKeepTheTableSorted() throws Exception {
        // Starts from the default table of zero scores.
        GameHarness.call("resetAllScores");
        for (int score : new int[] {300, 500, 100, 500}) {
            GameHarness.call("addScoreEntry", 1, "P" + score, score, 0, 0, null);
        }
        int[] table = GameMenuCanvas.scoreTable;
        assertArrayEquals(new int[] {500, 500, 300, 100, 0}, java.util.Arrays.copyOf(table, 5));
        // Slots 10 to 14 of the same array hold 1 to 5.
        assertArrayEquals(new int[] {1, 2, 3, 4, 5}, java.util.Arrays.copyOfRange(table, 10, 15));
        assertEquals("P300", GameMenuCanvas.scoreNames[2]);
        // Six 50s take places 5 to 10 above the default zeros, so each of the ten places beats 40
        // and addScoreEntry returns -1.
        for (int entry = 0; entry < 6; entry++) {
            GameHarness.call("addScoreEntry", 1, "X", 50, 0, 0, null);
        }
        assertEquals("no room below the tenth", -1, (int) GameHarness.<Integer>call("addScoreEntry", 1, "Y", 40, 0, 0, null));
    }

    @Test
    public void keyListsMatchTheirKeys() throws Exception {
        // The first two asserts compare the plain values 43 and 44 against 43; the rest pass a key
        // code plus 50, so UP (-1) arrives as 49 and the key '2' as 100, and list 131072 takes
        // both but not DOWN.
        assertTrue(GameHarness.<Boolean>call("containsValue", 43, 43));
        assertFalse(GameHarness.<Boolean>call("containsValue", 44, 43));
        assertTrue("up or 2", GameHarness.<Boolean>call("containsValue", '2' + 50, 131072));
        assertTrue(GameHarness.<Boolean>call("containsValue", GameHarness.UP + 50, 131072));
        assertFalse(GameHarness.<Boolean>call("containsValue", GameHarness.DOWN + 50, 131072));
        assertTrue("left soft key selects", GameHarness.<Boolean>call("containsValue", GameHarness.SOFT1 + 50, 262148));
        // keyToDigit takes the same offset codes and gives -1 for a key that is not a digit.
        assertEquals(7, (int) GameHarness.<Integer>call("keyToDigit", '7' + 50));
        assertEquals(-1, (int) GameHarness.<Integer>call("keyToDigit", GameHarness.SELECT + 50));
    }
}
