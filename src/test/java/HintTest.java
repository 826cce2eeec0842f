/*
 * Covers the tutorial page that opens level one, the hint that appears after the hint delay, and a
 * message panel closed by its timer. The tests run in name order in one session, and a leaves the
 * game in play for b and c.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HintTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start(true);
    }

    @Test
    public void aTheFirstLevelOpensWithItsTutorialPageWhoseCellsStartMoving() throws Exception {
        GameHarness.choose("Play");
        // Uses choose rather than startGame so that the test stops on the opening panel, state 5.
        GameHarness.waitFor(() -> GameMenuCanvas.gameState == 5);
        assertEquals(6, GameMenuCanvas.panelId);
        assertTrue(GameMenuCanvas.largePanel);
        // Joins the wrapped lines with single spaces; matching the whole of string 64 shows that
        // the wrapping broke lines only at spaces.
        String shown = GameMenuCanvas.lineLeft[0];
        for (int line = 1; line < GameMenuCanvas.lineCount; line++) {
            shown += " " + GameMenuCanvas.lineLeft[line];
        }
        assertEquals(GameMenuCanvas.stringTable[64], shown);
        // Cells from 64 up are the tutorial's demo pieces. Cell 64 starts with 0x2000 set and 8
        // clear, and the test waits for the reverse, then for its endTime to pass.
        assertEquals(0x2000, GameMenuCanvas.cells[64].flags & 0x2008);
        assertEquals("unused demo cells are hidden", 0x80, GameMenuCanvas.cells[67].flags & 0x80);
        GameHarness.waitFor(() -> (GameMenuCanvas.cells[64].flags & 0x2008) == 8);
        GameHarness.waitFor(() -> GameMenuCanvas.gameTime > GameMenuCanvas.cells[64].endTime);
        GameHarness.pause(200);
        // Reads a 19 by 19 patch of the emulator's screen at the third demo position and looks for
        // any pixel of colour 0xFF6531.
        int[] tile = new int[19 * 19];
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()
                .getRGB(tile, 0, 19, GameMenuCanvas.tutorialX[2], GameMenuCanvas.tutorialY[2], 19, 19);
        boolean red = false;
        for (int pixel : tile) {
            red |= (pixel & 0xFFFFFF) == 0xFF6531;
        }
        assertTrue("the demo cells after the landed one are still drawn", red);
        // UP closes the page, but the cursor must not move with it.
        GameHarness.press(GameHarness.UP);
        GameHarness.waitFor(() -> GameMenuCanvas.gameState == 1);
        assertEquals(-1, GameMenuCanvas.panelId);
        assertEquals("the key only closed the page", 4, GameMenuCanvas.cursorRow);
    }

    @Test
    public void bIdleAfterTheHintDelayShowsAPossibleMoveThatAMoveClears() throws Exception {
        // Setting hintDueTime to now makes the hint fall due at once instead of after the level's
        // delay.
        GameHarness.waitFor(() -> (Boolean) GameHarness.call("isIdle"));
        assertEquals(-1, GameMenuCanvas.hintShowTime);
        GameMenuCanvas.hintDueTime = GameMenuCanvas.gameTime;
        GameHarness.waitFor(() -> GameMenuCanvas.hintShowTime != -1);
        // Rows and columns become cell numbers as row * 8 + col: row 4, column 3 gives 35.
        int from = GameMenuCanvas.pairFromRow * 8 + GameMenuCanvas.pairFromCol;
        int to = GameMenuCanvas.pairToRow * 8 + GameMenuCanvas.pairToCol;
        assertTrue((Boolean) GameHarness.call("canMoveTo", from, to));
        GameHarness.play(new int[] {from, to});
        assertEquals(-1, GameMenuCanvas.hintShowTime);
    }

    @Test
    public void cAMessagePanelClosesAfterItsTime() throws Exception {
        // Pauses, then opens panel 1 for 300 ms. Its text is built from panelLevel, and its box
        // must be wider than that text measured in textFont.
        GameHarness.press(GameHarness.SOFT2);
        GameMenuCanvas.panelLevel = 7;
        GameHarness.call("showPanel", 1, 300);
        assertEquals("Level 7", GameMenuCanvas.lineLeft[0]);
        assertTrue(GameMenuCanvas.textBoxWidth > GameHarness.<Integer>call("textWidth", GameMenuCanvas.textFont, "Level 7"));
        // Resuming keeps the panel up; it then closes on its own, with the game still in play.
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(1, GameMenuCanvas.panelId);
        GameHarness.waitFor(() -> GameMenuCanvas.panelId == -1);
        assertEquals(1, GameMenuCanvas.gameState);
    }
}
