/*
 * Entry point of the MIDlet: the constructor stores the single instance, then builds the canvas
 * and shows it. startApp copies the descriptor's name, version and vendor into the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
  GameCanvas canvas;

  static GameMIDlet instance;

  public GameMIDlet()
  {
    instance = this;
    canvas = new GameCanvas(instance);
    Display.getDisplay(this).setCurrent(canvas);
  }


  public void startApp()
  {
     canvas.appName = getAppProperty("MIDlet-Name");
     canvas.appVersion = getAppProperty("MIDlet-Version");
     canvas.appVendor = getAppProperty("MIDlet-Vendor");

  }

  public void pauseApp() { }

  public void destroyApp(boolean unconditional) { }

  /**
   * Reached through the static instance set in the constructor; destroys and notifies before
   * clearing it.
   */
  public static void quit()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }

}
