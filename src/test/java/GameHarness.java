import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and drives it with key events, as a player would. */
public class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7, CLEAR = -8;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game (record stores in files under the test's user.home) and answers the sound question. */
    public static void start(boolean soundOn) throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "MainMidlet"});
        waitFor(new Condition() {
            public boolean holds() {
                return GameMenuCanvas.instance != null && GameMenuCanvas.statusShown && GameMenuCanvas.inSplash;
            }
        });
        press(soundOn ? SOFT1 : SOFT2);
        press(SELECT);
        waitFor(new Condition() {
            public boolean holds() {
                return !GameMenuCanvas.inSplash && menuId() == 0;
            }
        });
    }

    public static int menuId() {
        return GameMenuCanvas.currentLevel < 0 ? -1 : GameMenuCanvas.keyCounts[GameMenuCanvas.currentLevel];
    }

    /** Presses and lets go of a key, then waits for the game loop to handle it. */
    public static void press(int keyCode) throws Exception {
        GameMenuCanvas.instance.keyPressed(keyCode);
        pause(60);
        GameMenuCanvas.instance.keyReleased(keyCode);
        pause(120);
    }

    public static void pause(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            Thread.sleep(20);
        }
    }

    /** Calls one of the canvas's private static methods. */
    public static Object call(String name, Object... args) throws Exception {
        for (Method method : GameMenuCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Selects the entry of the current list menu that shows the given label, then presses select. */
    public static void choose(String label) throws Exception {
        for (int row = 0; row < GameMenuCanvas.gameCounter; row++) {
            int item = GameMenuCanvas.itemSlots[row];
            if (GameMenuCanvas.stringTable[GameMenuCanvas.resourceIndex[144 + item * 4 + 3]].equals(label)) {
                while (GameMenuCanvas.targetScroll != row) {
                    press(GameMenuCanvas.targetScroll < row ? DOWN : UP);
                }
                press(SELECT);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }
}
