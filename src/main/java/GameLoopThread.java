/**
 * Thread that runs the game update loop until GameState.shouldExit() reports true.
 * Sets up the HUD painter once a resource set is available.
 */
final class GameLoopThread extends Thread
{
    public final void run()
    {
        // Set before the loop so the while condition holds on the first pass.
        GameState.running = true;

        while (GameState.running)
        {
            // Built once, on the first pass after a resource set exists, then reused.
            if (GameState.hudPainter == null && ResourceLoader.current != null)
            {
                // Resource 2 is prepared before it is loaded.
                ResourceLoader.prepare(2);
                GameState.hudPainter = new HudPainter();
                GameState.hudPainter.setImage(ResourceLoader.load(2));
                GameState.hudPainter.setPosition(88, 208);
                GameState.hudPainter.setAnchor(0, -1);
            }

            if (GameState.running)
            {
                GameState.update();

                if (GameState.shouldExit())
                {
                    // Clearing running ends the loop after this pass.
                    GameState.running = false;
                    GameState.sprite = null;
                }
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
