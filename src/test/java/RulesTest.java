/*
 * Checks the game's rules in two ways. Most tests stop the loop with Phone.freeze, set private
 * arrays and fields by reflection, and call one private method at a time (countKill,
 * applyHitDamage, applyItem, saveProgress, update), so every step can be checked. The rest play
 * through keys with the loop running, where state returns, hit-stops or music depend on it.
 * frozenAt and kill are the shared setup for the frozen tests.
 */
import com.nokia.mid.sound.Sound;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the jobs rest on, run one step at a time on a stopped game, or played where they need the loop. */
class RulesTest {
  /** A game on the title, its loop stopped, with stage {@code stage} set up. */
  static Phone frozenAt(int stage) throws Exception {
    Phone p = Phone.start(true);
    // Once the loop is frozen, only the test's own calls change the game, so each read reflects
    // exactly those steps.
    p.freeze();
    ((int[]) p.get("campaignProgress"))[0] = stage;
    // resetStage sets up whichever stage campaignProgress[0] names.
    p.call("resetStage");
    return p;
  }

  /** Slot 5 holds an enemy of this type that has just finished dying. */
  static void kill(Phone p, int type) throws Exception {
    ((int[]) p.get("actorTypes"))[5] = type;
    // Runs the game's kill bookkeeping for slot 5, as that enemy's death would.
    p.call("countKill", 5);
  }

  @Test
  void sectionsAdvanceOnTheirKillTargetAndStagesEndOnTheLastOrTheirBoss() throws Exception {
    Phone p = frozenAt(0);
    // Starting from 2, two type-31 kills give 3 and then 4; 4 is the first section's target, so
    // the section advances and the count restarts at 0.
    p.set("sectionKills", 2);
    kill(p, 31);
    assertEquals(0, p.num("section"), "3 of 4");
    kill(p, 31);
    assertEquals(1, p.num("section"), "4 of 4 opens section 1");
    assertEquals(0, p.num("sectionKills"));
    // 17 * 12 + 21 * 12 = 456.
    assertEquals(17 * 12 + 21 * 12, p.num("sectionEndX"), "up to the end of section 1");
    // Type 20 is treated as a boss: killing it leaves sectionKills at 0.
    kill(p, 20);
    assertEquals(0, p.num("sectionKills"), "a boss is no kill");
    // On stage 0, section 4 with 7 kills needs just one more to complete the stage.
    p.set("section", 4);
    p.set("sectionKills", 7);
    kill(p, 40);
    assertTrue((Boolean) p.get("missionCompleted"), "the last section of an even stage ends it");

    // On stage 1, the same last-section kill leaves missionCompleted false.
    p = frozenAt(1);
    p.set("section", 4);
    p.set("sectionKills", 3);
    kill(p, 35);
    assertFalse((Boolean) p.get("missionCompleted"), "the second stage ends only with its boss");

    // On stage 5, section 2 stays put however many kills it has.
    p = frozenAt(5);
    p.set("section", 2);
    p.set("sectionKills", 3);
    kill(p, 40);
    assertEquals(2, p.num("section"), "a boss section of the last stage ignores kills");
  }

  @Test
  void theSecondStageEndsWhenItsBossDies() throws Exception {
    Phone.saveVeteran(1);
    Phone p = Phone.start(false);
    p.toSavedBattle();
    // Here the bot stops only when the end screen comes, which must be because the boss in slot 35
    // has died in section 4.
    Bot.clearStage(p, 120000);
    assertTrue((Boolean) p.get("missionCompleted"));
    assertEquals(4, p.num("section"));
    assertEquals(0, p.num("actorTypes", 35), "the boss is gone");
  }

  @Test
  void experienceThresholdsRaiseTheLevel() throws Exception {
    Phone p = frozenAt(0);
    // stats holds {level, experience, experience needed, points}.
    int[] stats = (int[]) p.get("playerStats");
    assertEquals(100, stats[2], "level 1 needs 100");
    // From 96, a type-31 kill gives 3: 99 keeps level 1, and the next kill reaches 102, passing
    // 100, so level 2 carries 2 over, needs 200 and has 2 points.
    stats[1] = 96;
    kill(p, 31);
    assertEquals(1, stats[0], "99 is not enough");
    kill(p, 31);
    assertArrayEquals(new int[] {2, 2, 200, 2}, stats, "level 2, 2 carried over, 200 needed, 2 points");
    // setupLevel recomputes the requirement for level 8, which is 1850.
    stats[0] = 8;
    p.call("setupLevel");
    assertEquals(1850, stats[2]);
    // A type-40 kill gives 15: 1855 passes 1850 and carries 5 into level 9, the last, whose 9999
    // cap marks the end; points go from 2 to 7.
    stats[1] = 1840;
    kill(p, 40);
    assertArrayEquals(new int[] {9, 5, 9999, 7}, stats, "level 9 is the last");
    assertEquals(p.num("heroStats", 0), p.num("actorHealth", 0), "a level-up heals");
    // 9990 + 15 passes 9999: the level stays at 9, experience resets to 0, and 5 more points make
    // 12.
    stats[1] = 9990;
    kill(p, 40);
    assertArrayEquals(new int[] {9, 0, 9999, 12}, stats, "level 9 keeps its level and gets 5 points");
  }

  @Test
  void hitsHurtTheHeroUntilDeathThenTheContinuePrompt() throws Exception {
    Phone p = frozenAt(0);
    p.set("state", 23);
    int[] type = (int[]) p.get("actorTypes"), hp = (int[]) p.get("actorHealth"), height = (int[]) p.get("actorHeight");
    type[5] = 32;
    // Slot 5 strikes the hero: a type-32 hit takes 1000 to 980.
    p.call("applyHitDamage", 5);
    assertEquals(980, hp[0], "a pikeman 32 hits for 20");
    p.call("applyHitDamage", 5);
    // That hit lifts actorHeight[0] off zero, which blocks the next hit; setting it back to 0 lets
    // the next one land.
    assertEquals(980, hp[0], "no second hit while knocked off the ground");
    height[0] = 0;
    ((int[]) p.get("campaignProgress"))[1] = 5;
    type[5] = 43;
    p.call("applyHitDamage", 5);
    assertEquals(845, hp[0], "90 plus half for five loops");
    height[0] = 0;
    // A 30-health hero takes the hit down to exactly 0 and falls into state 82.
    hp[0] = 30;
    p.call("applyHitDamage", 5);
    assertEquals(0, hp[0]);
    assertEquals(82, p.num("actorState", 0), "the hero falls");
    // Up to 25 update steps play out the fall until the game moves to state 28 by itself.
    for (int i = 0; i < 25 && p.state() == 23; i++) {
      p.call("update");
    }
    assertEquals(28, p.state());
    // Keys go straight to keyPressed, so they act even while the loop is stopped.
    p.press(Phone.FIRE);
    assertEquals(29, p.state(), "继续？");
    p.press(Phone.RIGHT_SOFT);
    assertEquals(3, p.state(), "否 goes to the title");
  }

  @Test
  void skillPointsBuyLevelsUpToTheLimit() throws Exception {
    Phone p = frozenAt(0);
    p.set("state", 10);
    int[] stats = (int[]) p.get("playerStats"), skills = (int[]) p.get("skillLevels");
    p.call("applyItem", 8);
    assertTrue((Boolean) p.get("hintShown"), "no points: a hint, nothing bought");
    assertEquals(0, skills[3]);
    stats[3] = 2;
    skills[3] = 10;
    p.call("applyItem", 8);
    assertEquals(2, stats[3], "a skill at 10 costs nothing and stays");
    p.set("skillMenuIndex", (byte) 3);
    ((int[]) p.get("actorHealth"))[0] = 500;
    p.call("applyItem", 8);
    assertEquals(1, stats[3]);
    assertEquals(1, skills[1]);
    assertEquals(1200, p.num("heroStats", 0), "skill 1 adds 200 to the most health");
    assertEquals(600, p.num("actorHealth", 0), "and heals 100");
  }

  @Test
  void overlaysAndHitStopsReturnWhereTheyCameFrom() throws Exception {
    Phone p = Phone.start(true);
    p.toBattle();
    // '*' opens status (6) straight from the battle; two RIGHT_SOFT presses clear its hint and
    // close it.
    p.press('*');
    assertEquals(6, p.state());
    p.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    p.waitFor(() -> p.state() == 23);
    p.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
    assertEquals(5, p.state());
    p.press(Phone.RIGHT_SOFT);
    assertEquals(100, p.state(), "help goes back to the battle menu");
    // The options screen, opened from the battle menu, also returns there.
    p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
    assertEquals(100, p.state(), "so do the options");
    p.press(Phone.UP, Phone.FIRE);

    // These presses must reach a training session (13), in which '1' starts the hit-stop,
    // actorState 70.
    p.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
    assertEquals(13, p.state());
    p.waitFor(() -> p.num("actorTimer", 0) < 3);
    p.press('1');
    p.waitFor(() -> p.num("actorState", 0) == 70);
    p.waitFor(() -> p.num("actorState", 0) != 70);
    assertEquals(13, p.state(), "the hit-stop returns to training");
    // The four closes go from training to its screen (14), past its hint, to the start menu (12)
    // and back to the title.
    p.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
    assertEquals(3, p.state(), "返回 from the start menu goes back to the title");
  }

  @Test
  void saveLoadAndResetRoundTrip() throws Exception {
    Phone p = frozenAt(0);
    int[] stats = (int[]) p.get("playerStats"), skills = (int[]) p.get("skillLevels"), opts = (int[]) p.get("optionValues");
    stats[0] = 4; stats[1] = 77; stats[3] = 6;
    skills[3] = 2; skills[5] = 1;
    opts[0] = 1; opts[1] = 0; opts[2] = 0;
    ((int[]) p.get("campaignProgress"))[0] = 3;
    ((int[]) p.get("campaignProgress"))[1] = 2;
    ((int[]) p.get("killCounts"))[2] = 123;
    // A sectionKills of -4 is there to check that saveProgress stores 0 instead.
    p.set("sectionKills", -4);
    p.set("bestCombo", (byte) 42);
    p.set("trainingHintDue", false);
    p.call("saveProgress");
    assertEquals(0, Phone.saved(22), "a negative kill count is stored as 0");

    // q is a second canvas loaded from p's record; its need of 550, against p's 100, is worked out
    // from level 4 rather than copied.
    Phone q = Phone.start(false);
    assertArrayEquals(new int[] {4, 77, 550, 6}, (int[]) q.get("playerStats"));
    assertEquals(2, q.num("skillLevels", 3));
    assertEquals(1, q.num("skillLevels", 5));
    assertArrayEquals(new int[] {1, 0, 0}, (int[]) q.get("optionValues"));
    assertEquals(3, q.num("stage"), "the saved stage is resumed");
    assertEquals(2, q.num("campaignProgress", 1));
    assertEquals(123, q.num("killCounts", 2));
    assertEquals(42, q.num("bestCombo"));
    assertFalse((Boolean) q.get("trainingHintDue"));
    // skillHintDue is true after the load even though p never set it.
    assertTrue((Boolean) q.get("skillHintDue"));

    // Resetting through the options rewrites the record: words 0 to 7 go back to these defaults,
    // word 22 to 4, and the stage to 0.
    q.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.LEFT_SOFT);
    int[] defaults = {1000, 1000, 1, 0, 0, 0, 0, 0};
    for (int w = 0; w < defaults.length; w++) {
      assertEquals(defaults[w], Phone.saved(w), "word " + w + " after a reset");
    }
    assertEquals(4, Phone.saved(22), "the first section's target");
    assertEquals(0, q.num("stage"));
  }

  @Test
  void optionsSetTheSpeedAndTheSound() throws Exception {
    Phone p = Phone.start(true);
    p.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    // Six LEFT presses stop at the slowest delay, 170 ms; five '#' presses stop at the fastest, 20
    // ms.
    p.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.RIGHT_SOFT);
    assertEquals(170, p.num("frameDelay"), "slowest");
    p.press(Phone.FIRE, '#', '#', '#', '#', '#', Phone.RIGHT_SOFT);
    assertEquals(20, p.num("frameDelay"), "fastest");
    p.press(Phone.RIGHT_SOFT);
    p.toBattle();
    Sound music = ((Sound[]) p.get("sounds"))[3];
    assertEquals(0, music.getState(), "battle music plays");
    assertEquals(3, p.num("curPlayingSoundChannel"));

    // Turning the sound off during the battle stops the music that is playing.
    p.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    assertEquals(0, p.num("optionValues", 1), "sound off");
    assertNotEquals(0, music.getState(), "the music stops");
    p.press(Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
    p.waitFor(() -> p.state() == 3);
    p.toBattle();
    // The pause gives the battle time to start music; with the sound off, none starts, and no
    // channel is set, which shows as -1.
    Thread.sleep(300);
    assertNotEquals(0, music.getState(), "no music with the sound off");
    assertEquals(-1, p.num("curPlayingSoundChannel"));
  }
}
