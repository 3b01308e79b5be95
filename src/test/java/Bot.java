/*
 * Drives the game like a player by reading the canvas's actor arrays through Phone and pressing
 * one key per pass. It picks the living enemy nearest the hero in x, closes the vertical gap
 * first, then the horizontal one, turns to face the enemy and strikes. clearStage chains this with
 * a wait for the end screen.
 */
import java.util.function.BooleanSupplier;

/** A player that walks to the nearest enemy and hits it, until done or the time is up. */
class Bot {
  static void fight(Phone p, BooleanSupplier done, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      // Outside state 23, the battle state that toBattle waits for, the bot only sleeps, so
      // overlays and end screens are left to the caller.
      if (p.state() != 23) {
        Thread.sleep(30);
        continue;
      }
      int[] type = (int[]) p.get("actorTypes");
      int[] x = (int[]) p.get("unitX");
      int[] y = (int[]) p.get("unitY");
      int[] hp = (int[]) p.get("actorHealth");
      int target = -1;
      // Slot 0 is the hero, so the scan starts at 1; because the comparison is strict, a tie keeps
      // the lower slot.
      for (int i = 1; i < 37; i++) {
        boolean enemy = type[i] >= 31 && type[i] <= 43 || type[i] == 20 || type[i] == 21;
        if (enemy && hp[i] > 0 && (target < 0 || Math.abs(x[i] - x[0]) < Math.abs(x[target] - x[0]))) {
          target = i;
        }
      }
      int facing = p.num("actorFacing", 0);
      boolean near = target >= 0 && Math.abs(x[target] - x[0]) < 30 && Math.abs(y[target] - y[0]) < 8;
      // '1' is pressed once an enemy is within 30 by 8 and the hero's second stat has reached 400.
      if (near && p.num("heroStats", 1) >= 400) {
        p.press('1');
      } else if (p.num("actorState", 0) == 52) {
        p.press(Phone.DOWN);
      } else if (target < 0) {
        p.press(Phone.RIGHT);
      } else if (y[target] - y[0] > 3) {
        p.press(Phone.DOWN);
      } else if (y[0] - y[target] > 3) {
        p.press(Phone.UP);
      } else if (Math.abs(x[target] - x[0]) > 26) {
        p.press(x[target] > x[0] ? Phone.RIGHT : Phone.LEFT);
      } else if ((x[target] > x[0]) != (facing == 1)) {
        p.press(x[target] > x[0] ? Phone.RIGHT : Phone.LEFT);
      } else {
        p.press(Phone.FIRE);
      }
    }
  }

  /** Fights through the stage to its 恭喜过关 screen. */
  static void clearStage(Phone p, long ms) throws Exception {
    fight(p, () -> p.state() >= 26, ms);
    p.waitFor(() -> p.state() == 27);
  }
}
