/**
 * Runs the loading loop on its own thread. Once bank data exists, it builds the overlay sprite
 * from preloaded image 2 at (120, 320). It calls processLoadPhase each pass until
 * consumePhaseReady reports true, then clears loading and GameState.loadThread, which ends the
 * loop.
 */
final class LoaderThread extends Thread {
    LoaderThread() {
    }

    @Override
    public final void run() {
        GameState.loading = true;

        while (GameState.loading) {
            if (GameState.overlay == null && Resources.bankData != null) {
                Resources.preload(2);
                GameState.overlay = new SpriteLayer();
                GameState.overlay.setImage(Resources.loadImage(2));
                GameState.overlay.setPosition(120, 320);
                GameState.overlay.setSequence(0, -1);
            }

            if (GameState.loading) {
                GameState.processLoadPhase();
                if (GameState.consumePhaseReady()) {
                    GameState.loading = false;
                    GameState.loadThread = null;
                }
                continue;
            }

            try {
                Thread.sleep(0L);
            } catch (Exception e) {
            }
        }
    }
}
