import javax.microedition.lcdui.Canvas;

/** Starts the game in MicroEmulator's headless host, as JMIDlet joins it, and plays it by key codes. */
final class GameDriver {
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static GameState game;

   interface Condition {
      boolean met();
   }

   static void start() throws Exception {
      org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "JMIDlet"});
      waitUntil(() -> JMIDlet.instance != null
            && javax.microedition.lcdui.Display.getDisplay(JMIDlet.instance).getCurrent() instanceof GameState, 10000);
      game = (GameState) javax.microedition.lcdui.Display.getDisplay(JMIDlet.instance).getCurrent();
   }

   /** Starts the game and answers the sound prompt, then leaves the title for the main menu. */
   static void startToMainMenu() throws Exception {
      start();
      waitUntil(() -> GameState.menu.menuId == 47, 20000);
      frames(2);
      press(Canvas.KEY_NUM4);
      press(LEFT_SOFT);
      waitUntil(() -> GameState.menu.menuId == -1, 5000);
      frames(30);
      press(Canvas.KEY_NUM5);
      waitUntil(() -> GameState.menu.menuId == 0, 5000);
      frames(2);
   }

   static void frames(int n) throws InterruptedException {
      int end = Display.frameCount + n;
      long deadline = System.currentTimeMillis() + 20000;
      while (Display.frameCount < end && System.currentTimeMillis() < deadline) {
         Thread.sleep(5);
      }
   }

   /** Waits for the condition, then lets the game finish the frame that met it (and one more). */
   static void waitUntil(Condition condition, long ms) throws InterruptedException {
      long deadline = System.currentTimeMillis() + ms;
      while (!condition.met()) {
         if (System.currentTimeMillis() > deadline) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(5);
      }
      if (Display.running) {
         frames(2);
      }
   }

   /** A press and release, a few frames apart. */
   static void press(int keyCode) throws InterruptedException {
      game.keyPressed(keyCode);
      frames(2);
      game.keyReleased(keyCode);
      frames(2);
   }

   static void hold(int keyCode, int frameCount) throws InterruptedException {
      game.keyPressed(keyCode);
      frames(frameCount);
      game.keyReleased(keyCode);
      frames(2);
   }

   /** Presses keyCode until the condition holds, at most 60 times. */
   static void pressUntil(int keyCode, Condition condition) throws InterruptedException {
      for (int i = 0; !condition.met(); ++i) {
         if (i == 60) {
            throw new AssertionError("never reached");
         }
         press(keyCode);
      }
   }

   /** Closes the message boxes and sees a scene event out; both take the scene's input. */
   static void closeBoxes() throws InterruptedException {
      pressUntil(Canvas.KEY_NUM5, () -> !Popup.isOpen() && !Effects.isActive());
      frames(2);
   }

   static void type(int... keyCodes) throws InterruptedException {
      for (int code : keyCodes) {
         press(code);
      }
   }
}
