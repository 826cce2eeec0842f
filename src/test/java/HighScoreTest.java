/*
 * Plays normal games with sound off up to the name entry, and checks that keypad names enter the
 * score table in rank order. It also checks that the tables and the last name outlast a restart on
 * the same record stores, and that a reset asks first. The tests run in name order in one session;
 * a and b back out of the table with SOFT2 at their end.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start(false);
    }

    /** Plays a normal game that ends with the given score, up to the name entry. */
    private static void endGameWithScore(int score) throws Exception {
        GameHarness.startGame("Play");
        // Sets the score directly before every move is taken away, so the game ends with exactly
        // this score.
        GameMenuCanvas.gameScore = score;
        GameHarness.leaveNoMove();
        GameHarness.waitFor(() -> GameMenuCanvas.inputMode);
    }

    @Test
    public void aNameTypedWithTheKeypadEntersTheTableInRankOrder() throws Exception {
        endGameWithScore(500);
        assertEquals("", GameMenuCanvas.inputText);
        // Multi-tap entry: '2' twice gives B, and RIGHT closes the letter so the next '2' starts a
        // new one, A. Then '6' starts another letter, CLEAR deletes it, and '3' gives D.
        GameHarness.press('2');
        GameHarness.press('2');
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press('2');
        GameHarness.press('6');
        GameHarness.press(GameHarness.CLEAR);
        GameHarness.press('3');
        assertEquals("BAD", GameMenuCanvas.inputText);
        GameHarness.press(GameHarness.SELECT);
        // Menu 12 is the normal table; 500 ranks first above the default zeros.
        GameHarness.waitFor(() -> GameHarness.menuId() == 12);
        assertEquals("BAD", GameMenuCanvas.scoreNames[0]);
        assertEquals(500, GameMenuCanvas.scoreTable[0]);

        GameHarness.press(GameHarness.SOFT2);
        // The name field now starts filled with the last name, and 800 pushes the earlier BAD
        // entry of 500 down to second.
        endGameWithScore(800);
        assertEquals("the last name is offered", "BAD", GameMenuCanvas.inputText);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitFor(() -> GameHarness.menuId() == 12);
        assertArrayEquals(new int[] {800, 500, 0}, new int[] {GameMenuCanvas.scoreTable[0],
                GameMenuCanvas.scoreTable[1], GameMenuCanvas.scoreTable[2]});
        assertEquals("BAD", GameMenuCanvas.scoreNames[1]);
        GameHarness.press(GameHarness.SOFT2);
    }

    @Test
    public void bTablesAndNameSurviveARestart() throws Exception {
        // restart exits and relaunches without deleting the store files, so anything saved must
        // come back from them.
        GameHarness.restart(false);
        GameHarness.choose("High scores");
        GameHarness.choose("Normal");
        assertEquals(12, GameHarness.menuId());
        assertEquals(800, GameMenuCanvas.scoreTable[0]);
        // Each table row is split into left text, the rank and name, and right text, the score.
        assertEquals("1. BAD", GameMenuCanvas.lineLeft[0]);
        assertEquals("800", GameMenuCanvas.lineRight[0]);
        // DOWN on a table that fits one page keeps the top line at 0.
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the table fits one page", 0, GameMenuCanvas.textTopLine);
        GameHarness.press(GameHarness.SOFT2);
        // The hard table, menu 13, is still at its defaults because only normal games were played.
        GameHarness.choose("Hard");
        assertEquals(13, GameHarness.menuId());
        assertEquals(0, GameMenuCanvas.scoreTable[0]);
        assertEquals("BAD", GameHarness.call("loadPlayerName"));
        GameHarness.press(GameHarness.SOFT2);
    }

    @Test
    public void cResetAsksFirstAndRestoresTheDefaults() throws Exception {
        // SOFT2 answers No and SOFT1 Yes; after Yes the first place returns to 0 points under the
        // default name.
        GameHarness.choose("Reset high scores");
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.choose("Normal");
        assertEquals("No leaves the table", 800, GameMenuCanvas.scoreTable[0]);
        GameHarness.press(GameHarness.SOFT2);
        GameHarness.choose("Reset high scores");
        GameHarness.press(GameHarness.SOFT1);
        GameHarness.choose("Normal");
        assertEquals(0, GameMenuCanvas.scoreTable[0]);
        assertEquals("GH", GameMenuCanvas.scoreNames[0]);
    }
}
