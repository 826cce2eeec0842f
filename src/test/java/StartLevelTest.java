/*
 * Checks that a saved best level survives a restart and caps the start-level picker. The test
 * seeds the option bytes and restarts so they are read back. It then drives the menus with key
 * presses and checks the chosen level and the level the game starts on.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartLevelTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start(true);
    }

    @Test
    public void bestLevelComesBackAfterARestartAndIsOfferedOnTheStartLevelScreen() throws Exception {
        // Byte 3 carries the best level, 3, and byte 1 carries 40; both must still hold after the
        // restart.
        byte[] options = {1, 40, 0, 3, 0, 0, 0, 0, 0, 0};
        GameMenuCanvas.optionBytes = options;
        GameHarness.restart(true);
        assertEquals(3, GameMenuCanvas.bestNormalLevel);
        assertEquals(40, GameMenuCanvas.optionBytes[1]);

        GameHarness.choose("Play");
        assertEquals(9, GameHarness.menuId());
        assertEquals(3, GameMenuCanvas.chosenLevel);
        GameHarness.press(GameHarness.UP);
        assertEquals("no level past the best", 3, GameMenuCanvas.chosenLevel);
        // These three presses from level 3 end at 1, which is the floor.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("none below 1", 1, GameMenuCanvas.chosenLevel);
        GameHarness.press(GameHarness.RIGHT);
        // SOFT2 backs out to the main menu, id 0.
        GameHarness.press(GameHarness.SOFT2);
        assertEquals(0, GameHarness.menuId());
        // On reopening, the picker starts at the best level, 3, so one DOWN starts the game on
        // level 2.
        GameHarness.choose("Play");
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor(() -> GameMenuCanvas.inGame && GameMenuCanvas.gameState == 5);
        assertEquals(2, GameMenuCanvas.gameLevel);
    }
}
