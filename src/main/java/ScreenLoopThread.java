/**
 * Thread that runs the screen loop until GameState.shouldClose() reports true.
 */
final class ScreenLoopThread extends Thread
{
    public final void run()
    {
        // Setting the flag here lets the loop start, and clearing it (here or from another thread)
        // ends it.
        GameState.screenRunning = true;

        while (GameState.screenRunning)
        {
            if (GameState.screenRunning)
            {
                if (GameState.shouldClose())
                {
                    GameState.screenRunning = false;
                    // GameState.render(false) still runs once on this final pass, after screen has
                    // been set to null.
                    GameState.screen = null;
                }

                GameState.render(false);
            }
            else
            {
                try
                {
                    Thread.sleep(0L);
                }
                catch (Exception ex) { }
            }
        }
    }
}
