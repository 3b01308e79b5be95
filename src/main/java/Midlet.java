/*
 * Creates one BattleCanvas and starts it on every startApp; pausing and destroying do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
  private BattleCanvas canvas = new BattleCanvas();

  protected void startApp() {
    canvas.start(this);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
