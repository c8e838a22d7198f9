/**
 * Runs preloading on its own thread, calling preloadList(false) each pass. Once allListed is true
 * it clears preloading and workerThread, but still makes one last preloadList call before the loop
 * ends.
 */
final class UpdateThread extends Thread {
    UpdateThread() {
    }

    @Override
    public final void run() {
        GameState.preloading = true;

        while (GameState.preloading) {
            if (GameState.preloading) {
                if (GameState.allListed()) {
                    GameState.preloading = false;
                    GameState.workerThread = null;
                }

                GameState.preloadList(false);
            } else {

                try {
                    Thread.sleep(0L);
                } catch (Exception e) {
                }
            }
        }

    }
}
