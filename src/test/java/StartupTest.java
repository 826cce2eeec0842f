/*
 * Checks the state reached once startup answers yes to the sound question: the main menu is shown,
 * label 11 reads Play, option bytes 0 and 1 hold 1 and 64, and image 1 is loaded.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start(true);
    }

    @Test
    public void soundQuestionYesReachesTheMainMenuWithLabelsAndSound() throws Exception {
        assertEquals(0, GameHarness.menuId());
        assertEquals("Play", GameMenuCanvas.stringTable[11]);
        assertEquals(1, GameMenuCanvas.optionBytes[0]);
        assertEquals(64, GameMenuCanvas.optionBytes[1]);
        assertNotNull(GameMenuCanvas.images[1]);
    }
}
