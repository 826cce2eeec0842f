/*
 * Plays one normal game from the first level to game over through the keypad, with the tests
 * sharing the one MIDlet started in startGame, so each test begins where the one before left the
 * board. a starts level one, b plays until a level count rises, c pauses and resumes, and d and e
 * probe the move rules and level tables by calling private methods on a rewritten board. f deals
 * the level again, g finishes it and checks the saved level, and h takes every move away so the
 * game ends on the score table.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order turns the letter prefixes into a sequence, and later tests rely on the state earlier
 * ones leave, so renaming a test can break the chain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // True makes the harness answer the sound question with SOFT1 for every test here.
        GameHarness.start(true);
    }

    @Test
    public void aPlayStartsLevelOneWithTheGameImages() throws Exception {
        GameHarness.startGame("Play");
        assertEquals(1, GameMenuCanvas.gameLevel);
        assertFalse(GameMenuCanvas.hardMode);
        // Ids 19 to 98 must be loaded as soon as play begins, not only when every image group is
        // requested.
        for (int id = 19; id < 99; id++) {
            assertNotNull("image " + id, GameMenuCanvas.images[id]);
        }
        // Normal mode has 15 levels, against 25 in hard mode.
        assertEquals(15, GameMenuCanvas.levelTotal);
    }

    @Test
    public void bACompletingMoveClearsTheConnectedPiecesAndScores() throws Exception {
        // findMove scans from cell 0 upward, so from is the lowest cell that has any legal move.
        int from = GameHarness.findMove(false)[0];
        int invalid = 0;
        // Walks up from cell 0 to the first cell that from cannot move to; the test assumes such a
        // cell exists on the dealt board.
        while (invalid == from || (Boolean) GameHarness.call("canMoveTo", from, invalid)) {
            invalid++;
        }
        GameHarness.cursorTo(from);
        GameHarness.press(GameHarness.SELECT);
        assertEquals(from, GameMenuCanvas.selectedCell);
        // Selecting the selected cell again lets it go, which the next assert checks as -1.
        GameHarness.press(GameHarness.SELECT);
        assertEquals("select again lets go", -1, GameMenuCanvas.selectedCell);
        // Takes from in hand again, so that the invalid target is tried with a piece selected.
        GameHarness.press(GameHarness.SELECT);
        GameHarness.cursorTo(invalid);
        GameHarness.press(GameHarness.SELECT);
        // A refused target also drops the selection, and no move animation may start.
        assertEquals("an invalid move is refused", -1, GameMenuCanvas.selectedCell);
        assertFalse(GameMenuCanvas.moving);

        // Prefers a move whose two cells together hold all three layer bits (7); the cap of 20
        // moves makes a board that never completes one fail the assert below instead of looping.
        for (int moves = 0; moves < 20 && GameMenuCanvas.levelDone == 0; moves++) {
            int[] move = GameHarness.findMove(true);
            GameHarness.play(move != null ? move : GameHarness.findMove(false));
        }
        assertTrue(GameMenuCanvas.levelDone > 0);
        assertTrue(GameMenuCanvas.gameScore > 0);
        // Once play settles, no cell may keep any of the bits in 0x2c0, and each cell must hold at
        // least one layer bit.
        for (int cell = 0; cell < 64; cell++) {
            assertEquals(0, GameMenuCanvas.cells[cell].flags & 0x2c0);
            assertTrue((GameMenuCanvas.cells[cell].flags & 7) != 0);
        }
    }

    @Test
    public void cPauseKeepsTheBoardAndResumeReturnsToIt() throws Exception {
        // Packs kind and layers into one int, which works because layers take three bits: kind 2
        // with layers 5 gives 21.
        int[] kinds = new int[64];
        for (int cell = 0; cell < 64; cell++) {
            kinds[cell] = GameMenuCanvas.cells[cell].kind * 8 + (GameMenuCanvas.cells[cell].flags & 7);
        }
        // SOFT2 during play opens the pause menu, whose id is 2.
        GameHarness.press(GameHarness.SOFT2);
        assertFalse(GameMenuCanvas.inGame);
        assertEquals(2, GameHarness.menuId());
        // Hiding and showing the canvas while paused must leave the pause menu in place.
        GameHarness.instance().hideNotify();
        GameHarness.instance().showNotify();
        GameHarness.choose("Resume game");
        GameHarness.waitFor(() -> GameMenuCanvas.inGame);
        for (int cell = 0; cell < 64; cell++) {
            assertEquals(kinds[cell], GameMenuCanvas.cells[cell].kind * 8 + (GameMenuCanvas.cells[cell].flags & 7));
        }
        // While in play, hideNotify alone drops the game back to menu 2, with no key pressed.
        GameHarness.instance().hideNotify();
        GameHarness.waitFor(() -> !GameMenuCanvas.inGame);
        assertEquals(2, GameHarness.menuId());
        GameHarness.instance().showNotify();
        // SOFT2 on the pause menu is a second way back to the board, and it leaves the game
        // running for d.
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.waitFor(() -> GameMenuCanvas.inGame);
    }

    @Test
    public void dRulesOfMovesMatchesAndChains() throws Exception {
        // Pauses so the game thread does not move pieces while the board is rewritten; the game is
        // not resumed here, so e and f start from the pause menu.
        GameHarness.press(GameHarness.SOFT2);
        GameMenuCanvas.AnimFrame[] cells = GameMenuCanvas.cells;
        // Columns 0 and 1 become kind 0 and the rest kind 1, each with layer bit 1, so the only
        // differences are the ones set below.
        for (int cell = 0; cell < 64; cell++) {
            cells[cell].kind = cell % 8 < 2 ? 0 : 1;
            cells[cell].flags = 1;
        }
        // Cell 9, at row 1 and column 1, carries a different layer than every other cell.
        cells[9].flags = 2;
        assertFalse("same layer", (Boolean) GameHarness.call("canMoveTo", 0, 1));
        assertFalse("not a neighbour", (Boolean) GameHarness.call("canMoveTo", 9, 27));
        assertFalse("other colour", (Boolean) GameHarness.call("canMoveTo", 9, 10));
        assertTrue((Boolean) GameHarness.call("canMoveTo", 9, 8));
        // Bit 0x400 on the moving cell lifts the neighbour rule, so 9 can reach 56 across the
        // board.
        cells[9].flags |= 0x400;
        assertTrue("a jumper reaches any cell", (Boolean) GameHarness.call("canMoveTo", 9, 56));
        // With kind 6 on cell 10, kind 0 may now move there, although it was refused as kind 1.
        cells[10].kind = 6;
        assertTrue((Boolean) GameHarness.call("canMoveTo", 9, 10));
        assertTrue((Boolean) GameHarness.call("isTileMatch", 6, 3));
        assertFalse("wildcards skip the specials", (Boolean) GameHarness.call("isTileMatch", 6, 4));
        assertFalse((Boolean) GameHarness.call("isTileMatch", 5, 4));

        // the chain from the corner: columns 0 and 1 with one layer, and the wildcard next to them
        GameMenuCanvas.chainSize = 0;
        // markChain sets bit 0x10 on each cell it joins and counts them in chainSize, which is why
        // the count is zeroed first. Columns 0 and 1 hold 16 cells, minus cell 9 whose layer
        // differs, gives 15, and the kind 6 cell at 10 makes 16.
        GameHarness.call("markChain", 0, 1, 0, 0);
        assertEquals(16, GameMenuCanvas.chainSize);
        assertEquals(0x10, cells[57].flags & 0x10);
        assertEquals(0x10, cells[10].flags & 0x10);
        assertEquals("other layers", 0, cells[9].flags & 0x10);
        assertEquals("other colour", 0, cells[11].flags & 0x10);
    }

    @Test
    public void eLevelTablesLoadAsWritten() throws Exception {
        // loadLevel overwrites the level fields in place, so the last call reloads the current
        // level to put them back for f and g.
        GameHarness.call("loadLevel", 1);
        assertEquals(3, GameMenuCanvas.kindCount);
        assertEquals(15, GameMenuCanvas.levelGoal);
        assertEquals(0, GameMenuCanvas.markedCount);
        assertEquals(10000, GameMenuCanvas.hintDelay);
        GameHarness.call("loadLevel", 15);
        assertEquals(2, GameMenuCanvas.markedCount);
        assertEquals(4, GameMenuCanvas.markedRow[1]);
        assertTrue(GameMenuCanvas.bouncingPieces && GameMenuCanvas.lineClearPieces && GameMenuCanvas.paintPieces);
        // Level 25 lies past the 15 levels of the normal table.
        GameHarness.call("loadLevel", 25);
        assertEquals("past the table the target grows", 110 + 5, GameMenuCanvas.levelGoal);
        GameHarness.call("loadLevel", GameMenuCanvas.gameLevel);
    }

    @Test
    public void fRestartLevelDealsANewBoard() throws Exception {
        // Chosen from the pause menu that d left open; the level reopens on its opening panel
        // (state 5), which SELECT closes to return to play (state 1).
        GameHarness.choose("Restart level");
        GameHarness.waitFor(() -> GameMenuCanvas.inGame && GameMenuCanvas.gameState == 5);
        assertEquals(0, GameMenuCanvas.levelDone);
        assertNotNull(GameHarness.findMove(false));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor(() -> GameMenuCanvas.gameState == 1);
    }

    @Test
    public void gClearingTheTargetStartsTheNextLevelAndSavesIt() throws Exception {
        // Lowers the target to one more than the count reached so far, so a single further
        // completion ends the level.
        GameMenuCanvas.levelTotal = GameMenuCanvas.levelDone + 1;
        while (GameMenuCanvas.levelDone < GameMenuCanvas.levelTotal) {
            int[] move = GameHarness.findMove(true);
            GameHarness.play(move != null ? move : GameHarness.findMove(false));
        }
        // State 3 shows panel 2 first, then state 5 opens level 2 on panel 7.
        GameHarness.waitFor(() -> GameMenuCanvas.gameState == 3);
        assertEquals(2, GameMenuCanvas.panelId);
        GameHarness.waitFor(() -> GameMenuCanvas.gameState == 5);
        assertEquals(2, GameMenuCanvas.gameLevel);
        assertEquals(7, GameMenuCanvas.panelId);
        // With the store in files, the saved level can be read straight back as byte 3 of record 1
        // in ropt.
        RecordStore store = RecordStore.openRecordStore("ropt", false);
        assertEquals(2, store.getRecord(1)[3]);
        store.closeRecordStore();
    }

    @Test
    public void hNoMoveLeftEndsTheGameWithTheScoreTable() throws Exception {
        // Closes the opening panel of level 2 that g left on screen.
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor(() -> GameMenuCanvas.gameState == 1);
        GameHarness.leaveNoMove();
        GameHarness.waitFor(() -> GameMenuCanvas.gameState == 2);
        assertEquals(0, GameMenuCanvas.panelId);
        // The name entry comes up once the end panel has been shown; SELECT accepts the offered
        // name and the game ends on score table 12.
        GameHarness.waitFor(() -> GameMenuCanvas.inputMode);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor(() -> !GameMenuCanvas.gameStarted && GameHarness.menuId() == 12);
    }
}
