import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start(true);
    }

    @Test
    public void aPlayStartsLevelOneWithTheGameImages() throws Exception {
        GameHarness.startGame("Play");
        assertEquals(1, GameMenuCanvas.currentLevel2);
        assertFalse(GameMenuCanvas.hardMode);
        for (int id = 19; id < 99; id++) {
            assertNotNull("image " + id, GameMenuCanvas.images[id]);
        }
        assertEquals(15, GameMenuCanvas.levelTotal);
    }

    @Test
    public void bACompletingMoveClearsTheConnectedPiecesAndScores() throws Exception {
        for (int moves = 0; moves < 20 && GameMenuCanvas.levelDone == 0; moves++) {
            int[] move = GameHarness.findMove(true);
            GameHarness.play(move != null ? move : GameHarness.findMove(false));
        }
        assertTrue(GameMenuCanvas.levelDone > 0);
        assertTrue(GameMenuCanvas.transitionParam > 0);
        for (int cell = 0; cell < 64; cell++) {
            assertEquals(0, GameMenuCanvas.cells[cell].flags & 0x2c0);
            assertTrue((GameMenuCanvas.cells[cell].flags & 7) != 0);
        }
    }
}
