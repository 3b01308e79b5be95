import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import static org.junit.jupiter.api.Assertions.*;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
class ExitTest {
  @Test
  void exitEndsTheMidlet() throws Exception {
    Phone p = Phone.start(true);
    p.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
    Thread.sleep(1000);
    assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet(), "the emulator is back at its launcher");
  }
}
