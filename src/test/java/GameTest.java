/*
 * Plays the game end to end through Phone, pressing keys 40 ms apart on a fresh canvas that either
 * deletes the save record or keeps it. Each test then checks private canvas fields by name, words
 * of the save record, or colour counts on the 128-pixel-wide emulator screen. Tests that begin
 * from a save write it with Phone.save or saveVeteran before calling Phone.start(false). Long
 * fights are handed to Bot with a time limit.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** One test a job, played through keys as a player would. */
class GameTest {
  /**
   * The values are Phone's emulator key codes, with keypad digits standing in for the directions.
   */
  static final int LEFT_SOFT = Phone.LEFT_SOFT, RIGHT_SOFT = Phone.RIGHT_SOFT, UP = Phone.UP, DOWN = Phone.DOWN,
      LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE;

  @Test
  void startShowsLogoLoadingBarThenTitle() throws Exception {
    Phone p = Phone.launch(true);
    // 122 * 92 / 2 = 5612, so the grey logo must fill more than half of a 122 by 92 area.
    assertTrue(Phone.count(p.screen(), 0xA0A0A0) > 122 * 92 / 2, "logo");
    // launch returns in state 1; state 2 must follow within 6 s, and then the title (state 3)
    // within the default 15 s.
    p.waitFor(() -> p.state() == 2, 6000);
    p.waitFor(() -> p.state() == 3);
    assertEquals(29, p.num("loadingStep"), "the loading bar filled up");
    int[] title = p.screen();
    assertTrue(Phone.count(title, 0xC08040) > 1000, "title picture");
    assertTrue(Phone.count(title, 0xFFFFFF) > 20, "soft key labels and frames");
    assertEquals(0, p.num("leftKey"), "菜单");
    assertEquals(2, p.num("rightKey"), "开始");
  }

  @Test
  void mainMenuMovesWrapsAndGoesBack() throws Exception {
    Phone p = Phone.start(true);
    p.press(LEFT_SOFT);
    assertEquals(4, p.state());
    // From index 0, UP wraps to 5, the last of six entries; two DOWN presses then go 5 to 0 to 1.
    p.press(UP);
    assertEquals(5, p.num("mainMenuIndex"), "UP from the top wraps to 退出");
    p.press(DOWN, DOWN);
    assertEquals(1, p.num("mainMenuIndex"));
    p.press(RIGHT_SOFT);
    assertEquals(3, p.state());
  }

  @Test
  void helpPagesTurnWithinTheirFourPages() throws Exception {
    Phone p = Phone.start(true);
    p.press(LEFT_SOFT, DOWN, FIRE);
    assertEquals(5, p.state());
    // Starting from page 0, these presses must leave the view on page 3, the last of four, however
    // many of them turn a page; LEFT then steps back by one.
    p.press(RIGHT, '#', RIGHT, RIGHT);
    assertEquals(3, p.num("helpPage"));
    p.press(LEFT);
    assertEquals(2, p.num("helpPage"));
    p.press(RIGHT_SOFT);
    assertEquals(4, p.state());
  }

  @Test
  void statusShowsItsHintOnceThenCloses() throws Exception {
    Phone p = Phone.start(true);
    p.press(LEFT_SOFT, DOWN, DOWN, FIRE);
    assertEquals(6, p.state());
    // The first close stays in state 6 and sets hintShown; because the flag stays set, the
    // reopened screen closes with a single press.
    p.press(RIGHT_SOFT);
    assertEquals(6, p.state(), "first close shows the hint");
    assertTrue((Boolean) p.get("hintShown"));
    p.press(RIGHT_SOFT);
    assertEquals(4, p.state());
    p.press(FIRE, RIGHT_SOFT);
    assertEquals(4, p.state(), "no hint the second time");
  }

  @Test
  void optionsChangeSpeedAndResetAsksFirst() throws Exception {
    Phone p = Phone.start(true);
    p.press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
    assertEquals(7, p.state());
    // One LEFT sets frameDelay to 50 and saves word 9 as 4, one below the 5 that a reset restores
    // later in this test.
    p.press(LEFT, RIGHT_SOFT);
    assertEquals(4, p.state());
    assertEquals(50, p.num("frameDelay"));
    assertEquals(4, Phone.saved(9));
    // FIRE reopens the options, and UP then FIRE selects the reset, which asks before acting.
    p.press(FIRE, UP, FIRE);
    assertEquals(9, p.state(), "reset asks");
    p.press(RIGHT_SOFT);
    assertEquals(7, p.state(), "否 goes back to the options");
    // Declining leaves the saved speed word as it was.
    assertEquals(4, Phone.saved(9));
    p.press(UP, FIRE, LEFT_SOFT);
    assertEquals(3, p.state(), "是 resets and shows the title");
    assertEquals(5, Phone.saved(9));
  }

  @Test
  void aboutOpensAndCloses() throws Exception {
    Phone p = Phone.start(true);
    // From index 0, UP twice wraps to 5 and then 4, the entry before 退出.
    p.press(LEFT_SOFT, UP, UP, FIRE);
    assertEquals(8, p.state());
    p.press(FIRE);
    assertEquals(4, p.state());
  }

  @Test
  void campaignStartReachesTheBattle() throws Exception {
    Phone p = Phone.start(true);
    p.press(RIGHT_SOFT);
    // RIGHT_SOFT opens the start menu (12), and FIRE on its first entry begins a campaign; with no
    // save, the story (19) comes first, and FIRE pages through it to the stage dialog (20).
    assertEquals(12, p.state());
    p.press(FIRE);
    assertEquals(19, p.state(), "a new game opens with the story");
    while (p.state() == 19) {
      p.press(FIRE);
    }
    assertEquals(20, p.state());
    p.press(FIRE);
    p.waitFor(() -> p.state() == 22);
    int[] s = p.screen();
    assertTrue(Phone.count(s, 0x30A030) > 200, "the hero");
    assertTrue(Phone.count(s, 0xF25D00) > 200, "a pikeman, recoloured orange");
    assertTrue(Phone.count(s, 0x806020) > 500, "the ground tiles");
    // The hero's front-colour x is compared with its body-colour x to tell which way the sprite is
    // drawn, and the pikeman must show the reverse.
    int[] hero = extent(s, 0x30A030, 0x105010), pikeman = extent(s, 0xF25D00, 0xAD2901);
    assertTrue(hero[1] > hero[0], "the hero faces right, as drawn");
    assertTrue(pikeman[1] < pikeman[0], "the pikeman faces the hero, drawn mirrored");
    while (p.state() == 22) {
      p.press(FIRE);
    }
    p.waitFor(() -> p.state() == 23);
    // actorTypes[0] is the hero's slot, with type 10 at the start.
    assertEquals(10, p.num("actorTypes", 0));
    // The hero walks right until x reaches 85; the view then has 3 s to bring it within 69 of
    // scrollX, and that can only happen once scrollX is above 0.
    while (p.num("unitX", 0) < 85) {
      p.press(RIGHT);
    }
    p.waitFor(() -> p.num("unitX", 0) - p.num("scrollX") <= 69, 3000);
    assertTrue(p.num("scrollX") > 0, "the view follows the hero off the stage's left end");
  }

  /** The rightmost x of the body colour and of the front colour, where each row's first is seen. */
  static int[] extent(int[] s, int body, int front) {
    // r[0] gets the body colour's column and r[1] the front colour's; each is set just once, at
    // that colour's first pixel in row-major order, and stays -1 if the colour is absent.
    int[] r = {-1, -1};
    for (int i = 0; i < s.length; i++) {
      // The mask drops alpha, and i % 128 is the column on the 128-pixel-wide screen.
      int c = s[i] & 0xFFFFFF, x = i % 128;
      if (c == body && r[0] < 0) {
        r[0] = x;
      } else if (c == front && r[1] < 0) {
        r[1] = x;
      }
    }
    return r;
  }

  @Test
  void trainingStartsAMoveAndLeaves() throws Exception {
    Phone p = Phone.start(true);
    // DOWN selects the second start-menu entry, which opens training's screen (14); FIRE enters
    // the session (13) with the dummy, type 31, in slot 39.
    p.press(RIGHT_SOFT, DOWN, FIRE);
    assertEquals(14, p.state());
    p.press(FIRE);
    assertEquals(13, p.state());
    assertEquals(31, p.num("actorTypes", 39), "the dummy");
    // FIRE is pressed only after the hero's timer falls below 3, at which point it must start the
    // strike state 51.
    p.waitFor(() -> p.num("actorTimer", 0) < 3);
    p.press(FIRE);
    assertEquals(51, p.num("actorState", 0), "the hero strikes");
    p.press(RIGHT_SOFT);
    assertEquals(14, p.state());
    p.press(RIGHT_SOFT);
    assertTrue((Boolean) p.get("hintShown"), "the training hint, once");
    p.press(RIGHT_SOFT);
    assertEquals(12, p.state());
    // Phone.save writes word 29 as 1, but in a fresh game that has shown the training hint it is
    // stored as 0.
    assertEquals(0, Phone.saved(29));
  }

  @Test
  void theHeroHitsAndKnocksDownAnEnemy() throws Exception {
    Phone p = Phone.start(true);
    p.toBattle();
    // The bot fights until killCounts[2] rises, for at most 30 s; the kill must also have given
    // experience.
    Bot.fight(p, () -> p.num("killCounts", 2) > 0, 30000);
    assertTrue(p.num("killCounts", 2) > 0, "a kill is counted");
    assertTrue(p.num("playerStats", 1) > 0, "experience");
  }

  @Test
  void aLevelUpGivesPointsToSpendOnSkills() throws Exception {
    Phone.save(21, 99);
    Phone p = Phone.start(false);
    p.toBattle();
    Bot.fight(p, () -> p.num("playerStats", 0) > 1, 30000);
    assertEquals(2, p.num("playerStats", 0));
    assertEquals(2, p.num("playerStats", 3), "points");
    p.waitFor(() -> p.state() == 23);
    // Each '#' takes 40 ms, so the loop allows about 4 s for the hero to get up and for '#' to
    // leave state 23.
    for (int i = 0; i < 100 && p.state() == 23; i++) {
      p.press('#'); // ignored while the hero is down
    }
    assertEquals(11, p.state());
    // FIRE on the skill screen (11) opens the list (10), and a second FIRE buys a level:
    // skillLevels[3] goes to 1 and points drop from 2 to 1.
    p.press(FIRE);
    assertEquals(10, p.state());
    p.press(FIRE);
    assertEquals(1, p.num("skillLevels", 3));
    assertEquals(1, p.num("playerStats", 3));
    p.waitFor(() -> p.state() == 13);
    assertEquals(1, p.num("trainingMove"), "the new move is trained at once");
    // Leaving training returns to the list, not the skill screen, because one point is still
    // unspent.
    p.press(RIGHT_SOFT, RIGHT_SOFT);
    assertEquals(10, p.state(), "a point is left to spend");
    p.press(RIGHT_SOFT);
    assertEquals(11, p.state());
    assertEquals(1, Phone.saved(14), "the skill is saved");
    assertEquals(1, Phone.saved(17), "the sum of the skill levels");
  }

  @Test
  void theBattleMenuResumesOrQuits() throws Exception {
    Phone p = Phone.start(true);
    p.toBattle();
    // The battle menu is state 100; FIRE on its first entry resumes, while UP wraps to the last
    // entry, which quits to the title.
    p.press(LEFT_SOFT);
    assertEquals(100, p.state());
    p.press(FIRE);
    assertEquals(23, p.state());
    p.press(LEFT_SOFT, UP, FIRE);
    assertEquals(3, p.state());
  }

  @Test
  void clearingTheFirstStageOpensTheNext() throws Exception {
    // A level-9 hero with skills at 10 on stage 0 gets up to 150 s to clear the stage.
    Phone.saveVeteran(0);
    Phone p = Phone.start(false);
    p.toBattle();
    Bot.clearStage(p, 150000);
    int yellow = 0;
    for (int c : p.screen()) {
      // A pixel counts as yellow when red is above 0xC0, green above 0xB0 and blue below 0x60, a
      // band of colours rather than one exact value.
      if ((c >> 16 & 255) > 0xC0 && (c >> 8 & 255) > 0xB0 && (c & 255) < 0x60) {
        yellow++;
      }
    }
    assertTrue(yellow > 30, "恭喜过关, in yellow");
    assertEquals(1, Phone.saved(3), "the next stage is saved");
    // FIRE is pressed only after displayValues[0] passes 5, and it leads to stage 1's dialog.
    p.waitFor(() -> p.num("displayValues", 0) > 5);
    p.press(FIRE);
    assertEquals(20, p.state());
    assertEquals(1, p.num("stage"));
  }

  @Test
  void deathOffersToContinueTheStage() throws Exception {
    // A default hero on stage 4 is left with no input until the game enters state 28, within 2
    // min.
    Phone.save(3, 4);
    Phone p = Phone.start(false);
    p.toSavedBattle();
    p.waitFor(() -> p.state() == 28, 120000);
    assertEquals(0, p.num("actorHealth", 0));
    p.press(FIRE);
    assertEquals(29, p.state());
    p.press(LEFT_SOFT);
    assertEquals(20, p.state());
    assertEquals(4, p.num("stage"));
  }

  @Test
  void clearingTheLastStageShowsTheEnding() throws Exception {
    // Clearing the last stage, stage 5, counts one loop in word 26; the ending then shows as a
    // dialog with stage 999 and closes to the title.
    Phone.saveVeteran(5);
    Phone p = Phone.start(false);
    p.toSavedBattle();
    Bot.clearStage(p, 240000);
    assertEquals(1, Phone.saved(26), "one loop done");
    p.waitFor(() -> p.num("displayValues", 0) > 5);
    p.press(FIRE);
    assertEquals(20, p.state());
    assertEquals(999, p.num("stage"));
    assertTrue(p.num("dialogLines") > 0, "the ending text");
    p.press(RIGHT_SOFT);
    assertEquals(3, p.state());
  }

  @Test
  void progressIsKeptAcrossARestart() throws Exception {
    Phone p = Phone.start(true);
    // Three LEFT presses on the speed option and a close, then FIRE, DOWN, FIRE to turn the sound
    // off; the restart keeps the record, so the options reload as 2 and 0.
    p.press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE, LEFT, LEFT, LEFT, RIGHT_SOFT);
    p.press(FIRE, DOWN, FIRE);
    p.press(RIGHT_SOFT);
    p = Phone.start(false);
    assertEquals(2, p.num("optionValues", 0));
    assertEquals(0, p.num("optionValues", 1), "sound off");
  }
}
