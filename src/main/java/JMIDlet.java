/*
 * Entry point: the first start builds the game canvas, every start shows it, and destroy stops the
 * game if it was built.
 */
import javax.microedition.midlet.MIDlet;

/** The start class: creates the game canvas and shows it. */
public class JMIDlet extends MIDlet {
   static JMIDlet instance;
   private GameState game;

   public JMIDlet() {
      instance = this;
   }

   protected void startApp() {
      // A resume after a pause keeps the same game.
      if (this.game == null) {
         this.game = new GameState(this, null);
      }
      javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.game);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      if (this.game != null) {
         this.game.onStop();
      }
   }
}
