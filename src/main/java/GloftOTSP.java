/*
 * MIDlet entry point that builds and starts one Game on the first startApp and resumes it on every
 * start. It pauses the game with the MIDlet and releases and shuts it down on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftOTSP extends MIDlet {
  public static GloftOTSP instance;
  
  public static Game game;
  
  public GloftOTSP() {
    instance = this;
  }
  
  public void startApp() {
    if (game == null) {
      game = new Game(this, Display.getDisplay(this));
      game.start();
    } 
    game.resume();
  }
  
  public void pauseApp() {
    game.pause();
  }
  
  public void destroyApp(boolean unconditional) {
    if (game != null) {
      Game.release();
      // Exit code 16 adds an exitApp call between release and shutdown.
      if (Game.exitCode == 16)
        Game.exitApp(); 
      Game.shutdown();
    } 
  }
}
