/*
 * MIDlet entry point: startApp shows a new GameScreen2 and publishes the Display statically, while
 * shutdown and openUrl reach the app through the instance stored by the constructor, so they work
 * only after construction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Renai_MIDlet extends MIDlet
{
    private static Renai_MIDlet instance;

    public static Display display;
    private GameScreen2 gameCanvas;

    public void destroyApp(boolean unconditional)
    {
    }

    public Renai_MIDlet()
    {
        instance = this;
    }

    public void pauseApp()
    {
    }

    public void startApp()
    {
        gameCanvas = new GameScreen2(false);
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    public static void shutdown()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void openUrl(String url)
    {
        try
        {
            instance.platformRequest(url);
            // Waits two seconds after the request; any failure is only printed.
            Thread.sleep(2000L);
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }
}
