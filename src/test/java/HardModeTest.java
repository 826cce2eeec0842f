/*
 * Checks the hard mode game: enemies that strip layers on a countdown, and a level table that
 * repeats past its end with faster enemies. The tests run in name order in one session, so b works
 * on the game a started.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HardModeTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start(true);
    }

    @Test
    public void aEnemiesStripALayerWhenTheirCountdownRunsOut() throws Exception {
        GameHarness.startGame("Hard mode");
        assertTrue(GameMenuCanvas.hardMode);
        assertEquals(25, GameMenuCanvas.levelTotal);
        assertEquals(1, GameMenuCanvas.enemyCount);
        assertEquals(10000, GameMenuCanvas.enemyInterval);
        assertEquals(1, GameMenuCanvas.optionBytes[4]);
        assertEquals(0, GameMenuCanvas.optionBytes[3]);
        GameMenuCanvas.AnimFrame enemyCell = GameMenuCanvas.cells[GameMenuCanvas.enemyRow[0] * 8 + GameMenuCanvas.enemyCol[0]];
        // While paused, gives the enemy's cell layers 6, shortens the countdown to 100 ms, starts
        // it now and hides any hint; SOFT2 then resumes play.
        GameHarness.press(GameHarness.SOFT2);
        enemyCell.flags = 6;
        GameMenuCanvas.enemyInterval = 100;
        GameMenuCanvas.hintShowTime = -1;
        GameMenuCanvas.nextEnemyCheck = GameMenuCanvas.gameTime;
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.waitFor(() -> (enemyCell.flags & 7) != 6);
        // The enemy leaves layers 3 on the cell it sat on.
        assertEquals(3, enemyCell.flags & 7);
    }

    @Test
    public void bPastTheLastLevelTheTableWrapsAndEnemiesSpeedUp() throws Exception {
        GameHarness.press(GameHarness.SOFT2);
        // Level 34 is past the 33 hard levels that ResourceTest counts; resetLevel recomputes the
        // goal and the enemy interval, which drops from 10000 at level 1 to 5000 here, and stores
        // the level in option byte 4.
        GameMenuCanvas.gameLevel = 34;
        GameHarness.call("resetLevel");
        assertEquals(25, GameMenuCanvas.levelGoal);
        assertEquals(5000, GameMenuCanvas.enemyInterval);
        assertEquals(34, GameMenuCanvas.optionBytes[4]);
    }
}
