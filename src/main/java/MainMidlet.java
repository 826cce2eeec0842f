/*
 * Runs the app lifecycle: the constructor gets the Display, builds the GameMenuCanvas and starts
 * its gameThread; startApp shows that canvas, pauseApp hides it and sets GameMenuCanvas.hidden,
 * and destroyApp stops the game and clears both statics.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet{

    public static GameMenuCanvas mainScreen;
    public static Display display;

    public final void startApp()
    {
        // mainScreen is still null here if creating GameMenuCanvas threw in the constructor.
        display.setCurrent(mainScreen);
        GameMenuCanvas.hidden = false;
    }

    public final void pauseApp()
    {
        if(mainScreen != null)
            mainScreen.hideNotify();
        notifyPaused();
        GameMenuCanvas.hidden = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        if(mainScreen != null)
            GameMenuCanvas.stopGame();
        mainScreen = null;
        if(display != null)
            display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }

    public final void shutdown()
    {
        // destroyApp ignores its flag, so this always tears down fully.
        destroyApp(false);
    }

    public MainMidlet()
    {
        display = Display.getDisplay(this);
        try {
            mainScreen = new GameMenuCanvas(this);
            GameMenuCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
