/*
 * Reads the game's resource tables through the canvas's own loaders and checks that they fit
 * together. Menu items must point at real labels and submenus, the images and sounds must load at
 * their expected sizes, and both level tables must give values in range. The tests need no order;
 * the level test sets hardMode and rebuilds the tables itself.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each resource file read the way the game reads it. */
public class ResourceTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start(true);
    }

    @Test
    public void indexLabelsAndMenusFitTogether() throws Exception {
        short[] index = GameMenuCanvas.resourceIndex;
        // Index entry 4 is a key code, passed with no offset, that must be in list 327688.
        assertTrue("the splash key is a skip key", GameHarness.<Boolean>call("containsValue", (int) index[4], 327688));
        for (int label = 0; label < 74; label++) {
            assertNotNull(GameMenuCanvas.stringTable[label]);
        }
        for (int item = 0; item < 26; item++) {
            // For an item of type 1, its second short is a menu number below 14. Following
            // index[130 + menu] into the list at 61, the short after it must also be a label
            // number below 74.
            int type = index[144 + item * 4];
            assertTrue(index[144 + item * 4 + 3] < 74);
            if (type == 1) {
                int menu = index[145 + item * 4];
                assertTrue("submenu of item " + item, menu < 14 && index[61 + index[130 + menu] + 1] < 74);
            }
        }
        assertEquals(1, index[144 + 9 * 4 + 1]);
    }

    @Test
    public void everyImageAndSoundOfTheGameLoads() throws Exception {
        GameHarness.call("loadImageGroup", 3);
        GameHarness.call("loadSoundGroup", 1);
        // Each row is an image id, then its width and its height.
        int[][] sizes = {{1, 120, 30}, {2, 19, 19}, {19, 19, 19}, {28, 21, 21}, {52, 6, 10}, {77, 16, 23}, {98, 19, 19}};
        for (int id = 0; id < 99; id++) {
            assertNotNull("image " + id, GameMenuCanvas.images[id]);
        }
        for (int[] size : sizes) {
            assertEquals(size[1], GameMenuCanvas.images[size[0]].getWidth());
            assertEquals(size[2], GameMenuCanvas.images[size[0]].getHeight());
        }
        for (int sound = 10; sound < 16; sound++) {
            // Sounds 10 to 15 are looked up through the index from 44.
            assertNotNull(GameMenuCanvas.sounds[GameMenuCanvas.resourceIndex[44 + sound]]);
        }
    }

    @Test
    public void levelTablesAndEnemyMasksHoldPlayableLevels() throws Exception {
        for (boolean hard : new boolean[] {false, true}) {
            GameMenuCanvas.hardMode = hard;
            // Clears levelTable before allocateArrays and resetState for the mode just set;
            // levelTable[0] then gives the number of levels to walk.
            GameMenuCanvas.levelTable = null;
            GameHarness.call("allocateArrays");
            GameHarness.call("resetState");
            for (int level = 1; level <= GameMenuCanvas.levelTable[0]; level++) {
                GameHarness.call("loadLevel", level);
                assertTrue(GameMenuCanvas.kindCount >= 1 && GameMenuCanvas.kindCount <= 4);
                assertTrue(GameMenuCanvas.levelGoal >= 1 && GameMenuCanvas.hintDelay > 0);
                for (int marker = 0; marker < GameMenuCanvas.markedCount; marker++) {
                    assertTrue(GameMenuCanvas.markedRow[marker] < 8 && GameMenuCanvas.markedCol[marker] < 8);
                }
            }
        }
        // The loop leaves hardMode true; its table holds 33 levels.
        assertEquals(33, GameMenuCanvas.hardLevelCount);
        byte[] keyChars = GameHarness.call("readSegmentBytes", 0, 0, 51, null);
        // Bytes 17 to 20 of segment 0 are the characters that the 2 key cycles through in name
        // entry.
        assertEquals("ABC2", new String(keyChars, 17, 4));
    }
}
