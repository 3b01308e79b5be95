import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The game running in MicroEmulator, headless, and the keys and screen of the phone. */
class Phone {
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
  static MIDlet midlet;
  /** The game that the phone runs now. */
  static BattleCanvas running;
  BattleCanvas game;

  /** Starts the emulator and the real Midlet once. */
  static void boot() throws Exception {
    if (midlet == null) {
      System.setProperty("java.awt.headless", "true");
      Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader",
          "system", "--resizableDevice", "128", "128", "Midlet"}));
      t.setDaemon(true);
      t.start();
      for (int i = 0; i < 600 && (running == null || get(running, "thread") == null); i++) {
        Thread.sleep(50);
        midlet = MIDletBridge.getCurrentMIDlet();
        running = midlet instanceof Midlet ? (BattleCanvas) get(midlet, "canvas") : null;
      }
      assertTrue(running != null && get(running, "thread") != null, "the Midlet started its game");
    }
  }

  /** A fresh game, as the Midlet starts it, on the stored data or on none; the logo is up. */
  static Phone launch(boolean freshData) throws Exception {
    boot();
    Phone p = new Phone();
    ((Thread) get(running, "thread")).interrupt();
    if (freshData) {
      try {
        RecordStore.deleteRecordStore("dynastywarrior");
      } catch (Exception e) {
      }
    }
    p.game = running = new BattleCanvas();
    p.game.start((Midlet) midlet);
    p.waitFor(() -> p.state() == 1);
    return p;
  }

  /** A fresh game past the logo (any key), on the title screen. */
  static Phone start(boolean freshData) throws Exception {
    Phone p = launch(freshData);
    p.press('1');
    p.waitFor(() -> p.state() == 3);
    return p;
  }

  /** From the title, 开始 and 战役模式, through the story and the stage dialog into the battle. */
  void toBattle() throws Exception {
    press(RIGHT_SOFT, FIRE);
    while (state() == 19) {
      press(FIRE);
    }
    press(FIRE);
    waitFor(() -> state() == 22);
    while (state() == 22) {
      press(FIRE);
    }
    waitFor(() -> state() == 23);
  }

  static Object get(Object o, String field) {
    try {
      Field f = o.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f.get(o);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  Object get(String field) {
    return get(game, field);
  }

  void set(String field, Object value) throws Exception {
    Field f = BattleCanvas.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(game, value);
  }

  /** Stops the game loop, so that a test can run the game's rules one step at a time. */
  void freeze() throws Exception {
    Thread t = (Thread) get("thread");
    t.interrupt();
    t.join(5000);
  }

  int num(String field) {
    return ((Number) get(field)).intValue();
  }

  int num(String field, int index) {
    return ((int[]) get(field))[index];
  }

  int state() {
    return num("state");
  }

  Object call(String method, Object... args) throws Exception {
    for (Method m : BattleCanvas.class.getDeclaredMethods()) {
      if (m.getName().equals(method) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(game, args);
      }
    }
    throw new NoSuchMethodException(method);
  }

  void press(int... keys) throws InterruptedException {
    for (int k : keys) {
      game.keyPressed(k);
      Thread.sleep(40);
    }
  }

  void waitFor(BooleanSupplier done) throws InterruptedException {
    waitFor(done, 15000);
  }

  void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out in state " + state());
      Thread.sleep(20);
    }
  }

  /** The screen as the emulator shows it, a moment after now. */
  int[] screen() throws Exception {
    Thread.sleep(250);
    MutableImage img = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    int[] rgb = new int[img.getWidth() * img.getHeight()];
    img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
    return rgb;
  }

  static int count(int[] screen, int rgb) {
    int n = 0;
    for (int p : screen) {
      if ((p & 0xFFFFFF) == rgb) {
        n++;
      }
    }
    return n;
  }

  /** Word n of the save record. */
  static int saved(int word) throws Exception {
    RecordStore rs = RecordStore.openRecordStore("dynastywarrior", false);
    byte[] r = rs.getRecord(1);
    rs.closeRecordStore();
    return ((r[word * 4] & 255) << 24) | ((r[word * 4 + 1] & 255) << 16) | ((r[word * 4 + 2] & 255) << 8) | (r[word * 4 + 3] & 255);
  }

  /** A save of a hero at level 9 with skills 1 to 5 at 10, on the given stage. */
  static void saveVeteran(int stage) throws Exception {
    save(2, 9, 3, stage, 12, 10, 13, 10, 14, 10, 15, 10, 16, 10);
  }

  /** From the title of a saved game: 开始, 战役模式, the stage screen and its dialog, into the battle. */
  void toSavedBattle() throws Exception {
    press(RIGHT_SOFT, FIRE, FIRE);
    waitFor(() -> state() == 22);
    while (state() == 22) {
      press(FIRE);
    }
  }

  /** Writes a save record, as an earlier game would have left it, before the game starts. */
  static void save(int... wordValuePairs) throws Exception {
    boot();
    byte[] r = new byte[128];
    int[] words = new int[32];
    words[0] = 1000; words[1] = 1000; words[2] = 1; words[9] = 5; words[10] = 1; words[22] = 4;
    words[27] = 1; words[28] = 1; words[29] = 1; words[31] = 1;
    for (int i = 0; i < wordValuePairs.length; i += 2) {
      words[wordValuePairs[i]] = wordValuePairs[i + 1];
    }
    for (int i = 0; i < 32; i++) {
      for (int b = 0; b < 4; b++) {
        r[i * 4 + b] = (byte) (words[i] >> (24 - 8 * b));
      }
    }
    try {
      RecordStore.deleteRecordStore("dynastywarrior");
    } catch (Exception e) {
    }
    RecordStore rs = RecordStore.openRecordStore("dynastywarrior", true);
    rs.addRecord(r, 0, r.length);
    rs.closeRecordStore();
  }
}
