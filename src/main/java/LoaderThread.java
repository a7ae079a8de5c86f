/**
 * Background poller that never ends: each second it checks GameState.loadStatus, and when it is 1
 * it fetches GameState.downloadUrl via GameScreen2.download into GameState.downloadedData. It then
 * sets status 2 on data, or 3 with a statusMessage on a null result or a thrown error, so the
 * caller talks to it only through these shared static fields.
 */
final class LoaderThread extends Thread
{
    private GameScreen2 owner;

    LoaderThread(GameScreen2 canvas)
    {
        owner = canvas;
    }

    public final void run()
    {
        new ScriptRunner();
        // Checks once a second whether a download has been requested
        do
        {
            try
            {
                sleep(1000L);
            }
            catch (Throwable throwable1)
            {
                throwable1.printStackTrace();
            }
            if(GameState.loadStatus == 1)
                try
                {
                    GameState.downloadedData = GameScreen2.download(GameState.downloadUrl);
                    if(GameState.downloadedData != null)
                    {
                        GameState.loadStatus = 2;
                    } else
                    {
                        GameState.loadStatus = 3;
                        GameState.statusMessage = "m2:Result ERROR";
                    }
                }
                catch (Throwable throwable)
                {
                    GameState.loadStatus = 3;
                    // The "m1:" prefix marks a thrown error, apart from the "m2:" null result.
                    GameState.statusMessage = (new StringBuffer("m1:")).append(throwable).toString();
                }
        }
        while(true);
    }
}
