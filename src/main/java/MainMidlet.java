import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet{

    public static MainCanvas mainScreen;
    public static Display display;

    public final void startApp()
    {
        display.setCurrent(mainScreen);
        MainCanvas.isDialogOpen = false;
    }

    public final void pauseApp()
    {
        if(mainScreen != null)
            mainScreen.hideNotify();
        notifyPaused();
        MainCanvas.isDialogOpen = true;
    }

    public final void destroyApp(boolean flag)
    {
        if(mainScreen != null)
            MainCanvas.releaseResources();
        mainScreen = null;
        if(display != null)
            display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }

    public final void shutdown()
    {
        destroyApp(false);
    }

    public MainMidlet()
    {
        display = Display.getDisplay(this);
        try {
            mainScreen = new MainCanvas(this);
            MainCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
