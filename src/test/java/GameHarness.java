import java.io.File;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and drives it with key events, as a player would. */
public class GameHarness {
    /**
     * Negative codes are the device keys as the canvas receives them; digit keys are pressed as
     * their character codes, as in press('2').
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game (record stores in files under the test's user.home) and answers the sound question. */
    public static void start(boolean soundOn) throws Exception {
        // Each test class starts with no saved record stores. The delete is recursive because
        // File.delete removes a directory only once it is empty.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        launch(soundOn);
    }

    /** Ends the running MIDlet with the main menu's Exit, then starts it again on the same record stores. */
    public static void restart(boolean soundOn) throws Exception {
        choose("Exit");
        press(SOFT1);
        // Cleared so that launch waits for the new MIDlet's canvas instead of finding the old one
        // at once.
        GameMenuCanvas.instance = null;
        launch(soundOn);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void launch(boolean soundOn) throws Exception {
        // With "--rms file" the record stores live in files under user.home, so restart reads back
        // what the previous run saved.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "MainMidlet"});
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameMenuCanvas.instance != null && GameMenuCanvas.confirmShown && GameMenuCanvas.inSplash;
            }
        });
        // The question can still be up after one press, so the key is repeated until it is gone.
        while (GameMenuCanvas.confirmShown) {
            press(soundOn ? SOFT1 : SOFT2);
        }
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameMenuCanvas.splashStarted;
            }
        });
        // Skips the splash only once it has started; an earlier key may not be taken as a skip.
        press(SELECT);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !GameMenuCanvas.inSplash && menuId() == 0;
            }
        });
    }

    public static GameMenuCanvas instance() {
        return GameMenuCanvas.instance;
    }

    public static int menuId() {
        // A menu depth of -1 means no menu is shown, reported as id -1.
        return GameMenuCanvas.menuDepth < 0 ? -1 : GameMenuCanvas.menuStack[GameMenuCanvas.menuDepth];
    }

    /** Presses and lets go of a key, then waits for the game loop to handle it. */
    public static void press(int keyCode) throws Exception {
        GameMenuCanvas.instance.keyPressed(keyCode);
        // Each pause gives the game loop a frame to see the key down, then up; shorter gaps can
        // lose a key.
        pause(60);
        GameMenuCanvas.instance.keyReleased(keyCode);
        pause(120);
    }

    public static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    public static void waitFor(Condition condition) throws Exception {
        // Fails after 20 seconds instead of hanging, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }

    /** Calls one of the canvas's private static methods. */
    @SuppressWarnings("unchecked")
    public static <T> T call(String name, Object... args) throws Exception {
        for (Method method : GameMenuCanvas.class.getDeclaredMethods()) {
            // Matches on name and argument count only, so the first declared overload with that
            // count wins. Integer arguments are unboxed by invoke for int parameters.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return (T) method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Selects the entry of the current list menu that shows the given label, then presses select. */
    public static void choose(String label) throws Exception {
        for (int row = 0; row < GameMenuCanvas.entryCount; row++) {
            int item = GameMenuCanvas.menuItems[row];
            // An item's label is found through four index entries per item from 144 on; the fourth
            // is the string number. For example, item 2 reads resourceIndex[155].
            if (GameMenuCanvas.stringTable[GameMenuCanvas.resourceIndex[144 + item * 4 + 3]].equals(label)) {
                while (GameMenuCanvas.selectedEntry != row) {
                    press(GameMenuCanvas.selectedEntry < row ? DOWN : UP);
                }
                press(SELECT);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** From the main menu: starts a game with the given menu entry and waits until the board is in play. */
    public static void startGame(String entry) throws Exception {
        choose(entry);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                // State 5 needs a SELECT before play begins; state 1 is already in play.
                return GameMenuCanvas.inGame && (GameMenuCanvas.gameState == 1 || GameMenuCanvas.gameState == 5);
            }
        });
        if (GameMenuCanvas.gameState == 5) {
            press(SELECT);
        }
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return GameMenuCanvas.gameState == 1 && GameMenuCanvas.panelId == -1 && (Boolean) call("isIdle");
            }
        });
    }

    /** Moves the board cursor to a cell with the arrow keys. */
    public static void cursorTo(int cell) throws Exception {
        // Cells are numbered row * 8 + column, so cell 27 is row 3, column 3.
        while (GameMenuCanvas.cursorRow != cell / 8) {
            press(GameMenuCanvas.cursorRow < cell / 8 ? DOWN : UP);
        }
        while (GameMenuCanvas.cursorCol != cell % 8) {
            press(GameMenuCanvas.cursorCol < cell % 8 ? RIGHT : LEFT);
        }
    }

    /** A legal move {from, to}; one whose layers complete the piece when complete is set, or null. */
    public static int[] findMove(boolean complete) throws Exception {
        for (int from = 0; from < 64; from++) {
            for (int to = 0; to < 64; to++) {
                // The low three bits are the layers. For example, 3 | 4 gives 7, a move that
                // completes the piece.
                int layers = (GameMenuCanvas.cells[from].flags | GameMenuCanvas.cells[to].flags) & 7;
                if (from != to && (Boolean) call("canMoveTo", from, to) && (!complete || layers == 7)) {
                    return new int[] {from, to};
                }
            }
        }
        return null;
    }

    /** Plays a move with the keypad: select the piece, then its target, and waits until the board settles. */
    public static void play(int[] move) throws Exception {
        cursorTo(move[0]);
        press(SELECT);
        cursorTo(move[1]);
        press(SELECT);
        Condition settled = new Condition() {
            public boolean holds() throws Exception {
                // Any state other than 1 also counts as settled, so a move that ends the level or
                // the game does not time out.
                return GameMenuCanvas.gameState != 1 || (Boolean) call("isIdle") && GameMenuCanvas.clearTime == -1;
            }
        };
        // the game thread recounts its animations each frame: settled means settled twice, a moment apart
        do {
            pause(150);
            waitFor(settled);
            pause(150);
        } while (!settled.holds());
    }

    /** Pauses, leaves every piece with the same single ring so that no move is left, and resumes. */
    public static void leaveNoMove() throws Exception {
        // The board is changed while paused so the game thread does not act on it half-written;
        // the second SOFT2 resumes.
        press(SOFT2);
        for (int cell = 0; cell < 64; cell++) {
            GameMenuCanvas.cells[cell].flags = 1;
        }
        // The hint is dropped together with the board it was found on.
        GameMenuCanvas.hintShowTime = -1;
        press(SOFT2);
    }
}
