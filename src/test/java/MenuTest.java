/*
 * Drives the main menu and its submenus with keys: selection that wraps, the volume and sound
 * options, the help page and the exit question. The tests share one session and run in name order,
 * and before each one SOFT2 backs out to the main menu, id 0. The zz prefix puts last the test
 * that ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.BeforeClass;
import org.junit.Test;

@FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start(true);
    }

    @Before
    public void backToMainMenu() throws Exception {
        // The loop ends only if SOFT2 always leads back toward menu 0.
        while (GameHarness.menuId() != 0) {
            GameHarness.press(GameHarness.SOFT2);
        }
    }

    @Test
    public void arrowsWrapOverTheListAndBackReturns() throws Exception {
        assertEquals("Play", label(GameMenuCanvas.menuItems[GameMenuCanvas.selectedEntry]));
        // UP from the first entry wraps to the last one, Exit.
        GameHarness.press(GameHarness.UP);
        assertEquals("Exit", label(GameMenuCanvas.menuItems[GameMenuCanvas.selectedEntry]));
        GameHarness.choose("Options");
        assertEquals(1, GameHarness.menuId());
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameHarness.menuId());
        // SOFT2 on the main menu stays there.
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameHarness.menuId());
    }

    @Test
    public void volumeStepsByEightWrapsAtTheEndsAndSelectMutes() throws Exception {
        GameHarness.choose("Options");
        GameHarness.choose("Volume");
        assertEquals(0, GameMenuCanvas.optionBytes[1]);
        // From volume 0, SELECT sets 64. RIGHT past 64 wraps to 0, and LEFT from 0 wraps to 64,
        // then steps down by 8 to 56. Option byte 0 goes from 0 to 1 as the volume rises from
        // zero.
        GameHarness.press(GameHarness.SELECT);
        assertEquals(64, GameMenuCanvas.optionBytes[1]);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, GameMenuCanvas.optionBytes[1]);
        assertEquals(0, GameMenuCanvas.optionBytes[0]);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(56, GameMenuCanvas.optionBytes[1]);
        assertEquals(1, GameMenuCanvas.optionBytes[0]);
    }

    @Test
    public void soundToggleSilencesThePlayers() throws Exception {
        GameHarness.choose("Options");
        GameHarness.choose("Sound");
        assertEquals(0, GameMenuCanvas.optionBytes[0]);
        // With option byte 0 at 0, playSound leaves currentMusicIndex at -1; once SELECT makes it
        // 1, the same call records index 2.
        GameHarness.call("playSound", 2, 1);
        assertEquals(-1, GameMenuCanvas.currentMusicIndex);
        GameHarness.press(GameHarness.SELECT);
        assertEquals(1, GameMenuCanvas.optionBytes[0]);
        GameHarness.call("playSound", 2, 1);
        assertEquals(2, GameMenuCanvas.currentMusicIndex);
    }

    @Test
    public void helpPageScrollsAndBackReturns() throws Exception {
        GameHarness.choose("Help");
        assertEquals(6, GameHarness.menuId());
        // The help text is longer than a page; DOWN moves the top line by a page, clamped to
        // maxTopLine.
        assertTrue(GameMenuCanvas.maxTopLine > 0);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(Math.min(GameMenuCanvas.linesPerPage, GameMenuCanvas.maxTopLine), GameMenuCanvas.textTopLine);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameMenuCanvas.textTopLine);
    }

    @Test
    public void exitAsksFirstAndNoStays() throws Exception {
        GameHarness.choose("Exit");
        assertTrue(GameMenuCanvas.confirmShown);
        GameHarness.press(GameHarness.SOFT2);
        assertFalse(GameMenuCanvas.confirmShown);
        // No must leave the game thread running.
        assertNotNull(GameMenuCanvas.gameThread);
    }

    @Test
    public void zzExitWithYesEndsTheMidletAndSavesTheOptions() throws Exception {
        GameHarness.choose("Options");
        GameHarness.choose("Volume");
        GameHarness.press(GameHarness.LEFT);
        // After one LEFT, the volume is read back; Exit with SOFT1 (Yes) stops the game thread,
        // and the test expects that volume as byte 1 of record 1 in ropt.
        int volume = GameMenuCanvas.optionBytes[1];
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.choose("Exit");
        GameHarness.press(GameHarness.SOFT1);
        assertNull(GameMenuCanvas.gameThread);
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        assertEquals(volume, store.getRecord(1)[1]);
        store.closeRecordStore();
    }

    private static String label(int item) {
        // Each menu item takes four shorts of the index from 144, and the fourth is the number of
        // its label in stringTable; GameHarness.choose uses the same formula.
        return GameMenuCanvas.stringTable[GameMenuCanvas.resourceIndex[144 + item * 4 + 3]];
    }
}
